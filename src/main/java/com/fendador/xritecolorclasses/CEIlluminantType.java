/*
 * Lists the illuminants a color can carry; LAB colors default to D65.
 */
package com.fendador.xritecolorclasses;

import java.io.Serializable;

public enum CEIlluminantType  implements Serializable {
    D65, A, D50
}
