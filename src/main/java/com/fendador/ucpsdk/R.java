package com.fendador.ucpsdk;

public final class R {
private R() {}
}
