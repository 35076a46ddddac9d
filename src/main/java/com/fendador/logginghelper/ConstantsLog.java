/*
 * Holds the tag shared by this package's Android log messages.
 */
package com.fendador.logginghelper;

public class ConstantsLog {
    public static final String LOG_TAG = "Logger";
}
