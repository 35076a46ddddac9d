/*
 * Behaves as SettingsDefaultVersion2, except that reference file names containing "V-" are also
 * authorized, alongside XRT and TEST.
 */
package com.fendador.ucpsdk;

class SettingsDemo extends SettingsDefaultVersion2{

    @Override
    public boolean isAuthorizedForUseOfReferenceFile(String fileName) {
        String[] foobar = {"XRT","TEST", "V-"};
        for (String item : foobar) {
            if ( fileName.toUpperCase().contains(item) ) {
                return true;
            }
        }
        return false;
    }
}
