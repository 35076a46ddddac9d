package com.fendador.ucpsdk;

/**
 * A rectangle given by its edges, in the same short coordinates as MacPoint.
 */
class MacRect {
    /**
     * Edges are shorts, so each lies in -32768..32767.
     */
    public short left;
    public short top;
    public short right;
    public short bottom;
}
