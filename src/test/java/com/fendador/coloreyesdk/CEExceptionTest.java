package com.fendador.coloreyesdk;

import static org.junit.Assert.assertEquals;

import com.fendador.ucpsdk.UcpExceptionType;

import org.junit.Test;

public class CEExceptionTest {
    private static CEExceptionType mapped(UcpExceptionType type) {
        // An empty stack trace is accepted; only the type passed in decides the result.
        return new CEException("message", type, new StackTraceElement[0]).getExceptionType();
    }

    @Test
    public void ucpExceptionTypesMapToTheTypesCallersHandle() {
        // Names differ between the two enums: no data is reported to callers as not found, corrupt
        // data as invalid content.
        assertEquals(CEExceptionType.LICENSE_KEY_ISSUE, mapped(UcpExceptionType.NO_VALID_LICENSE_KEY_PROVIDED));
        assertEquals(CEExceptionType.TARGET_REFERENCE_FILE_NOT_FOUND, mapped(UcpExceptionType.TARGET_REFERENCE_FILE_NO_DATA_FOUND));
        assertEquals(CEExceptionType.INVALID_TARGET_REFERENCE_FILE_CONTENT, mapped(UcpExceptionType.TARGET_REFERENCE_DATA_CORRUPT));
        assertEquals(CEExceptionType.LOW_LIGHT_WARNING, mapped(UcpExceptionType.DARK_ENVIRONMENT_DETECTED));
        assertEquals(CEExceptionType.DEVICE_NEEDS_INTERNET_CONNECTION, mapped(UcpExceptionType.CLOUD_NEEDED_FOR_INITIAL_SUPPORT));
        // types without a mapping of their own
        assertEquals(CEExceptionType.GENERIC_INTERNAL_ERROR, mapped(UcpExceptionType.INVALID_CROP_MARKS));
    }
}
