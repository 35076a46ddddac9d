package com.fendador.ucpsdk;

/**
 * Only reference-name acceptance differs from SettingsDefaultVersion2; matching is by substring.
 */
class SettingsBoots extends SettingsDefaultVersion2 {
	@Override
	public boolean isAuthorizedForUseOfReferenceFile(String referenceName) {
		// A reference name is accepted when its upper-cased form contains any of these markers
		// anywhere; a null name throws.
		String[] authorizedFiles = {"BTS", "TEST", "XRT"};
		for (String authFile : authorizedFiles){
			// Lower case counts too: "bts_card" is upper-cased before the check.
			if (referenceName.toUpperCase().contains(authFile))
				return true;
		}

		return false;
	}
}
