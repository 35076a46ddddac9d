package com.fendador.coloreyesdk;

@SuppressWarnings("unused")
public enum CEExceptionType {
    TARGET_REFERENCE_FILE_NOT_FOUND,             // The target reference file was not found.
    INVALID_TARGET_REFERENCE_FILE_CONTENT,       // The file was found but cannot be parsed.
    VENDOR_DATABASE_FILE_NOT_FOUND,              // The supplied vendor dB file could not be found.
    INVALID_VENDOR_DATABASE_FILE_CONTENT,        // The vendor dB file was found but cannot be parsed.
    DEVICE_NOT_SUPPORTED,                        // The device is not supported.
    DEVICE_DOES_NOT_SUPPORT_RAW_FORMAT,          // The device does not support shooting in RAW format.
    DEVICE_NEEDS_INTERNET_CONNECTION,            // The device needs an internet connection for initial support.
    ERROR_EXTRACTING_COLOR,                      // Unable to extract a color from given data.
    CAMERA_ISSUE,                                // Issue has occurred with the device camera.
    COLOR_NOT_FOUND_IN_SEARCH,                   // Color could not be found in matching.
    LICENSE_KEY_ISSUE,                           // Invalid key, expired, or does not support given key.
    GLARE_DETECTED,                              // Glare is detected in the image(s),
    LOG_ACCESS_DENIED,                           // An invalid key was given for logging purposes.

    // Following are listed as exceptions by the ucp but are warnings.
    LOW_LIGHT_WARNING,                           // DARK_ENVIRONMENT_DETECTED
    CLOUD_CONNECTION_WARNING,                    // CLOUD_CONNECTION_ISSUE

   // Catch all internal error.
    GENERIC_INTERNAL_ERROR                      // Internal lib error or not applicable for given scenario.
}
