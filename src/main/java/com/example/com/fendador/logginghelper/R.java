package com.example.com.fendador.logginghelper;

/**
 * The main (generated) R class
 */
public final class R {
    private R() {
    }
}
