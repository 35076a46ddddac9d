/*
 * Wraps a UcpException for SDK users, keeping its message and stack trace and translating its type
 * into the smaller public CEExceptionType set. The constructors are package-private, so only this
 * package creates instances, as CEFactory does when it reports ucp failures to its listener. The
 * message is kept in its own field and not passed to the superclass, so getMessage() returns null
 * and callers should use getExceptionMessage().
 */
package com.fendador.coloreyesdk;

import com.fendador.ucpsdk.UcpExceptionType;

@SuppressWarnings("WeakerAccess")
public class CEException extends Exception {
    CEExceptionType mExceptionType;
    String mExceptionMessage;

    /**
     * Leaves the type and message null.
     */
    CEException() { }

    CEException(final String exceptionMessage, final UcpExceptionType exceptionType, final StackTraceElement stackTraceElement[]){
        // Puts the ucp exception's trace in place of the one captured here, so the report points
        // to where the ucp failure happened; a null array makes setStackTrace throw.
        setStackTrace(stackTraceElement);
        mExceptionMessage = exceptionMessage;
        // exceptionType must not be null, because switching on a null enum throws
        // NullPointerException.
        mExceptionType = convert(exceptionType);
    }

    public CEExceptionType getExceptionType() { return mExceptionType; }
    public String getExceptionMessage() { return mExceptionMessage; }

    private CEExceptionType convert(final UcpExceptionType ucpExceptionType) {
                // Many ucp types fold into one public type. For example,
                // CAMERA_SETTINGS_DONT_MATCH, NOT_ENOUGH_RAW_DATA_PROVIDED and
                // INVALID_CAMERA_SETTINGS_FOR_PAIR all become CAMERA_ISSUE.
                switch (ucpExceptionType){
                    case CAMERA_SETTINGS_DONT_MATCH: return CEExceptionType.CAMERA_ISSUE;
                    case UNSUPPORTED_DEVICE: return CEExceptionType.DEVICE_DOES_NOT_SUPPORT_RAW_FORMAT;
                    case INVALID_TARGET_REFERENCE_FILE: return CEExceptionType.INVALID_TARGET_REFERENCE_FILE_CONTENT;
                    case INVALID_TARGET_REFERENCE_FILE_VERSION: return CEExceptionType.INVALID_TARGET_REFERENCE_FILE_CONTENT;
                    case NO_VALID_LICENSE_KEY_PROVIDED: return CEExceptionType.LICENSE_KEY_ISSUE;
                    case TARGET_REFERENCE_FILE_NOT_FOUND: return CEExceptionType.TARGET_REFERENCE_FILE_NOT_FOUND;
                    case VENDOR_DATABASE_FILE_NOT_FOUND: return CEExceptionType.VENDOR_DATABASE_FILE_NOT_FOUND;
                    case VENDOR_DATABASE_CORRUPT: return CEExceptionType.INVALID_VENDOR_DATABASE_FILE_CONTENT;
                    case NOT_ENOUGH_RAW_DATA_PROVIDED: return CEExceptionType.CAMERA_ISSUE;
                    case INVALID_CAMERA_SETTINGS_FOR_PAIR: return CEExceptionType.CAMERA_ISSUE;
                    case DEVICE_NOT_SUPPORTED: return CEExceptionType.DEVICE_NOT_SUPPORTED;
                    case VENDOR_COLORS_NOT_FOUND: return CEExceptionType.COLOR_NOT_FOUND_IN_SEARCH;
                    case GLARE_DETECTED: return CEExceptionType.GLARE_DETECTED;
                    case VENDOR_REFERENCE_NOT_ENOUGH_VALUES: return CEExceptionType.INVALID_VENDOR_DATABASE_FILE_CONTENT;
                    case NO_ACCESS_ALLOWED_TO_TARGET: return CEExceptionType.INVALID_TARGET_REFERENCE_FILE_CONTENT;
                    case AVERAGE_LAB_VALUES_COULDNT_BE_COMPUTED: return CEExceptionType.ERROR_EXTRACTING_COLOR;
                    case UCP_LOG_INVALID_KEY: return CEExceptionType.LOG_ACCESS_DENIED;
                    // Two of these mappings give warning types instead of errors, yet they still
                    // arrive through onError as exceptions.
                    case DARK_ENVIRONMENT_DETECTED: return CEExceptionType.LOW_LIGHT_WARNING;
                    case CLOUD_CONNECTION_ISSUE: return CEExceptionType.CLOUD_CONNECTION_WARNING;
                    case CLOUD_NEEDED_FOR_INITIAL_SUPPORT: return CEExceptionType.DEVICE_NEEDS_INTERNET_CONNECTION;
                    case TARGET_REFERENCE_DATA_CORRUPT: return CEExceptionType.INVALID_TARGET_REFERENCE_FILE_CONTENT;
                    case TARGET_REFERENCE_FILE_NO_DATA_FOUND: return CEExceptionType.TARGET_REFERENCE_FILE_NOT_FOUND;

                    default:
                        // Every other ucp type is reported as a generic internal error.
                        return CEExceptionType.GENERIC_INTERNAL_ERROR;
                }
    }
}
