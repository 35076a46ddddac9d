package com.fendador.ucpsdk;

/**
 * This class is for your convenience and shows the attributes given to a
 * CC Cosmetic database.
 *
 */
public class CosmeticAttributes extends com.fendador.ucpsdk.Attributes {

    private static final String NAME_FORE_HEAD = "Measurement_Location_Forehead";
    private static final String NAME_JAWLINE = "Measurement_Location_Jawline";
    private static final String NAME_CHEEK = "Measurement_Location_Cheek";

    private static final String KEY_MEASUREMENT_LOCATION = "Cosmetic_Measurement_Location";

    /**
     * Instances come only from the factories below, and each one holds exactly one measurement
     * location entry.
     */
    private CosmeticAttributes() {}

    /**
     * Returns a forehead filter for the color database
     *
     * @return CosmeticAttribute the cosmetic attribute of the return forehead
     * measurement location
     */
    public static CosmeticAttributes foreheadLocation() {
        CosmeticAttributes attributes = new CosmeticAttributes();
        attributes.add(KEY_MEASUREMENT_LOCATION, NAME_FORE_HEAD);
        return attributes;
    }

    /**
     * Returns a jawline filter for the color database
     *
     * @return CosmeticAttribute the cosmetic attribute of the return jawline
     * measurement location
     */
    public static CosmeticAttributes jawlineLocation() {
        CosmeticAttributes attributes = new CosmeticAttributes();
        attributes.add(KEY_MEASUREMENT_LOCATION, NAME_JAWLINE);
        return attributes;
    }

    /**
     * Returns a cheek filter for the color database
     *
     * @return CosmeticAttribute the cosmetic attribute of the return cheek
     * measurement location
     */
    public static CosmeticAttributes cheekLocation() {
        CosmeticAttributes attributes = new CosmeticAttributes();
        attributes.add(KEY_MEASUREMENT_LOCATION, NAME_CHEEK);
        return attributes;
    }

    /**
     * @see Attributes#equals(Object other)
     */
    @Override
    public boolean equals(Object other) {
        // Between two CosmeticAttributes, only the measurement location decides equality. Any
        // other entries are ignored.
        if (other instanceof CosmeticAttributes) {
            // If this is a comparison between CosmeticAttributes, we only care
            // about the
            // measurement location.
            String thisMeasurementLocation = this.getName(KEY_MEASUREMENT_LOCATION);
            String otherMeasurementLocation = ((CosmeticAttributes) other)
                    .getName(KEY_MEASUREMENT_LOCATION);

            // Location names match ignoring case, so "measurement_location_cheek" equals the cheek
            // filter. Every factory sets this key, so this side is always set for instances made
            // here.
            if (thisMeasurementLocation.equalsIgnoreCase(otherMeasurementLocation)) {
                return true;
            } else {
                return false;
            }
        }

        // anything other than another CosmeticAttributes is handled by
        // the superclass
        return super.equals(other);
    }

}
