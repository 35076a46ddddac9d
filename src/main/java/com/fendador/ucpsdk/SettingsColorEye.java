package com.fendador.ucpsdk;

/**
 * Settings of the color-eye cards: Lab values stay inaccessible, as in SettingsDefaultVersion2.
 */
class SettingsColorEye extends SettingsDefaultVersion2 {
	@Override
	public boolean isAuthorizedForUseOfReferenceFile(String referenceName) {
		// A reference name is accepted when its upper-cased form contains any of these markers
		// anywhere; a null name throws.
		String[] authorizedFiles = {"CE"};
		for (String authFile : authorizedFiles){
			// Any name with "ce" in any case passes, e.g. "price_card" becomes "PRICE_CARD".
			if (referenceName.toUpperCase().contains(authFile))
				return true;
		}

		return false;
	}

}
