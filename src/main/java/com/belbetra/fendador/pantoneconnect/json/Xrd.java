/*
 * Top-level device record posted under "xrd": fixed name "Color Card", a serial number, and the
 * device state.
 */
package com.belbetra.fendador.pantoneconnect.json;

public class Xrd {
    private static final String COLOR_CARD =  "Color Card";
    public String deviceName;
    public String deviceSerialNumber;
    public DeviceState deviceState;

    private Xrd() {}

    public Xrd(DeviceState devState, String deviceSerial) {
        deviceName = COLOR_CARD;
        deviceSerialNumber = deviceSerial;
        deviceState = devState;
    }
}
