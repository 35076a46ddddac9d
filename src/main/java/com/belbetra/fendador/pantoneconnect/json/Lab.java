/*
 * JSON model of one CIELAB color; the fields L, a and b are serialized under those names.
 */
package com.belbetra.fendador.pantoneconnect.json;

public class Lab {
    public double L;
    public double a;
    public double b;

    private Lab() {}

    public Lab(final double l, final double a, final double b) {
        L = l;
        this.a = a;
        this.b = b;
    }
}
