package com.fendador.ucpsdk;

/**
 * Only reference-name acceptance differs from SettingsDefaultVersion2; matching is by substring.
 */
class SettingsCosmo extends SettingsDefaultVersion2 {
	@Override
	public boolean isAuthorizedForUseOfReferenceFile(String referenceName) {
		// A reference name is accepted when its upper-cased form contains any of these markers
		// anywhere; a null name throws.
		String[] authorizedFiles = {"CSM", "TEST", "XRT"};
		for (String authFile : authorizedFiles){
			// Upper-cased first, so "csm" or "test" in lower case also passes.
			if (referenceName.toUpperCase().contains(authFile))
				return true;
		}

		return false;
	}
}
