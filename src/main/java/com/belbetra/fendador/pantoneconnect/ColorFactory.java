package com.belbetra.fendador.pantoneconnect;

import com.fendador.ucpsdk.CEExtractedColor;

/**
 * Singleton holder for the last extracted CEExtractedColor object.
 */
public class ColorFactory {
    private CEExtractedColor mExtractedColor;
    private static ColorFactory mFactory;

    private ColorFactory() {
    }

    /**
     * Lazily created and not synchronized, so first use is expected on one thread.
     */
    public static ColorFactory getInstance() {
        if (mFactory == null) {
            mFactory = new ColorFactory();
        }

        return mFactory;
    }

    public CEExtractedColor getExtractedColor() {
        return mExtractedColor;
    }

    /**
     * Overwrites the previous color; only the last extraction is kept.
     */
    public void setExtractedColor(CEExtractedColor extractedColor) {
        mExtractedColor = extractedColor;
    }
}
