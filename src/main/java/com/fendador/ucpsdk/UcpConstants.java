package com.fendador.ucpsdk;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats of the date and time columns that UcpLog writes.
 */
class UcpConstants {
    /**
     * Locale.ENGLISH keeps Western digits whatever the device locale.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
}
