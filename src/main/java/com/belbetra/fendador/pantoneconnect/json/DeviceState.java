package com.belbetra.fendador.pantoneconnect.json;

/**
 * Payload for the device-status upload; Gson serializes the public fields by name, so renaming
 * them changes the JSON keys.
 */
public class DeviceState {
    private static final String CALIBRATED_STATUS = "calibrated";
    public String status;
    public Measurement[] measurements;

    private DeviceState() {}

    public DeviceState(final Measurement[] measurements) {
        this.measurements = measurements;
        // Status is always set to the calibrated value by this constructor.
        status = CALIBRATED_STATUS;
    }
}
