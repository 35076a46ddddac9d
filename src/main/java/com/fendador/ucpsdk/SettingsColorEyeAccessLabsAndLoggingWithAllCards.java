package com.fendador.ucpsdk;

/**
 * SettingsColorEye with access to the Lab values and every reference card.
 */
class SettingsColorEyeAccessLabsAndLoggingWithAllCards extends SettingsColorEye {
	@Override
	public boolean isAuthorizedForUseOfReferenceFile(String referenceName) {
		// Every name, null included, is accepted; no markers are checked.
		return true;
	}

	@Override
	public boolean canAccessLabValues() {
		return true;
	}
}
