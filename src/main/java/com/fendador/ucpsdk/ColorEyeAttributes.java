/*
 * Attributes tagging a measurement as a ColorEye type, built only through genericType;
 * ColorCodeFinder clears the UcpLog when it receives one of these.
 */
package com.fendador.ucpsdk;

public class ColorEyeAttributes extends Attributes {

    private static final String KEY_MEASUREMENT_TYPE = "ColorEye_Measurement";
    private static final String NAME_GENERIC = "Measurement_ColorEye_Generic";

    public static ColorEyeAttributes genericType() {
        ColorEyeAttributes attributes = new ColorEyeAttributes();
        attributes.add(KEY_MEASUREMENT_TYPE, NAME_GENERIC);
        return attributes;
    }

    private ColorEyeAttributes() {
        super();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ColorEyeAttributes) {
            ColorEyeAttributes attribute = (ColorEyeAttributes)obj;
            // Equal when the measurement type names match ignoring case; other object types fall
            // back to the superclass equals.
            if (getName(KEY_MEASUREMENT_TYPE).equalsIgnoreCase
                    (attribute.getName(KEY_MEASUREMENT_TYPE))) {
                return true;
            } else {
                return false;
            }
        } else {
            return super.equals(obj);
        }
    }
}
