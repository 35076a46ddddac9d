package com.fendador.mobilesdks;

public final class R
{
    private R()
    {
    }
}
