package com.fendador.imageclasses;

public final class R {
    private R() { }
}
