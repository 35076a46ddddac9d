package com.fendador.ucpsdk;

/**
 * Extends SettingsColorEye so that test reference files are authorized for use,
 * while Lab values stay inaccessible.
 */
 public class SettingsDemoColorEye extends SettingsColorEye {

    @Override
      public boolean isAuthorizedForUseOfReferenceFile(String fileName) {
        // "TST" is accepted alongside "TEST" and "XRT". The check is case-insensitive because the
        // name is uppercased first.
        String[] foobar = {"TST","TEST","XRT"};
        for (String item : foobar) {
            if (fileName.toUpperCase().contains(item)) {
                return true;
            }
        }
        return false;
    }

     @Override
     public boolean canAccessLabValues() {
         return false;
     }

 }
