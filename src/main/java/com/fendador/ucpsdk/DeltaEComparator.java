package com.fendador.ucpsdk;

import java.util.Comparator;

/**
 * This is an internal class used to produce a list of
 * vendor colors sorted by their delta E value.
 *
 */
class DeltaEComparator implements Comparator<CEVendorColor> {
    /**
     * Compares the deltaE of the two CEVendorColor objects.
     * @param object1 A CEVendorColor object to be compared
     * @param object2 A CEVendorColor object to be compared
     * @return 0 if object1's deltaE value is = object2's, 1 if it is >, else -1
     */
    @Override
    public int compare(CEVendorColor object1, CEVendorColor object2) {

        // Check if color 1's delta E is greater then color 2's
        if (object1.getDeltaWithTarget() > object2.getDeltaWithTarget()) {
            // if so it is sorted after the second color
            return 1;

            // Check if color 1's delta E is equal to color 2's
        } else if (object1.getDeltaWithTarget() == object2.getDeltaWithTarget()) {
            // these colors are equal
            return 0;

            // Color 1's delta E is less than color 2's
        } else {
            // color 1 is sorted before color 2
            return -1;
        }

    }
}
