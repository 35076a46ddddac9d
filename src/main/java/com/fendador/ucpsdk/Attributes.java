package com.fendador.ucpsdk;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A string-to-string map of attribute keys to display names. Subclasses provide the sets of keys.
 */
public abstract class Attributes implements Serializable {
	private HashMap<String, String> mAttributes = new HashMap<String, String>(); 
	Attributes() {
		return;
	}
	/**
	 * Add new name of key value pair for the string mapping
	 * @param key - the string value specifying the attribute to use
	 * @param name - the string value for name of the attribute corresponding to key
	 * @return - true if an existing name for the key was replaced
	 */
	public boolean add(String key, String name) {
		// HashMap.put returns the previous value, so the result is false for a new key. It is also
		// false when the key was previously mapped to null.
		return(mAttributes.put(key, name) != null);
	}
	
	
	/**
	 * Get attribute by name
	 * @param key - the string value specifying the attribute to use
	 * @return - the string containing the attribute corresponding to key
	 */
	public String getName(String key){
		// Returns null for a key that was never added.
		return(mAttributes.get(key));
	}
}
