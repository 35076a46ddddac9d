package com.fendador.ucpsdk;

/**
 * SettingsColorEye with access to the Lab values.
 */
class SettingsColorEyeLabAccess extends SettingsColorEye {
	@Override
	public boolean isAuthorizedForUseOfReferenceFile(String referenceName) {
		// A reference name is accepted when its upper-cased form contains any of these markers
		// anywhere; a null name throws.
		String[] authorizedFiles = {"CE"};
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
