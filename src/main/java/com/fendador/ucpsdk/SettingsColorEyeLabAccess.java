package com.fendador.ucpsdk;

/**
 * SettingsColorEye with access to the Lab values.
 */
class SettingsColorEyeLabAccess extends SettingsColorEye {
	/**
	 * Only Lab access differs; reference names still need "CE".
	 */
	@Override
	public boolean canAccessLabValues() {
		return true;
	}
}
