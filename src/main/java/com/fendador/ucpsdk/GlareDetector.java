package com.fendador.ucpsdk;

/**
 * Implements glare detection specific to the Color Cloud
 * device.
 *
 */
class GlareDetector {

    /**
     * Patch information to check for glare
     */
    PatchInformation mPatchInfo;
    private final int BLACK_PATCH_THRESHOLD = 100;

    /**
     * The private constructor ensures every detector is built with patch information.
     */
    private GlareDetector() {

    }

    /**
     * Constructor
     *
     * @param patchInfo The patch information.
     */
    public GlareDetector(PatchInformation patchInfo) {
        mPatchInfo = patchInfo;
    }

    /**
     * Checks the glare histogram values of the card. If any of them shows
     * too much green, glare is deemed to be found.
     *
     * @return false if no glare is found
     * @exception UcpException is thrown if glare is found
     */
    public boolean glareFoundOnCard() throws UcpException {
        // Only the green bucket is checked, and it must exceed 100 to count as glare. An empty
        // histogram list reports no glare. Glare is signalled by the exception, never by a true
        // return.
        for (RgbHistogramBucket histogram : mPatchInfo.glareHistogramValues) {

            // glare found
            if (histogram.getGreenBucket() > BLACK_PATCH_THRESHOLD) {
                throw new UcpException(
                        "Glare was detected in the glossy patches around the measurement window.",
                        UcpExceptionType.GLARE_DETECTED,
                        Thread.currentThread().getStackTrace());
            }

        }

        // no glare found
        return false;
    }
}
