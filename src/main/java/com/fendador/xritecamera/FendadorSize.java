package com.fendador.xritecamera;

/**
 * Our own width and height pair, used the same way on all android versions.
 */
public class FendadorSize {

    /**
     * Plain mutable pair with no range checks.
     */
    public int width;
    public int height;

    FendadorSize() {

    }

    public FendadorSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
