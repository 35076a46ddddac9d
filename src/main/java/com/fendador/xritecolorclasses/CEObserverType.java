/*
 * Lists the two observer types as Serializable enum constants.
 */
package com.fendador.xritecolorclasses;

import java.io.Serializable;

public enum CEObserverType  implements Serializable {
    TWO, TEN
}
