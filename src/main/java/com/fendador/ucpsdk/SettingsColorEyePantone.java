package com.fendador.ucpsdk;

/**
 * Adds "PAN" to the "CE" marker and, unlike SettingsColorEye, opens the Lab values.
 */
class SettingsColorEyePantone extends SettingsColorEye {
	@Override
	public boolean isAuthorizedForUseOfReferenceFile(String referenceName) {
		// A reference name is accepted when its upper-cased form contains any of these markers
		// anywhere; a null name throws.
		String[] authorizedFiles = {"CE", "PAN"};
		for (String authFile : authorizedFiles){
			if (referenceName.toUpperCase().contains(authFile))
				return true;
		}

		return false;
	}

	@Override
	public boolean canAccessLabValues() {
		return true;
	}
}
