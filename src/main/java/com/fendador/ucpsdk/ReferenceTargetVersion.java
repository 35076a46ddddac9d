package com.fendador.ucpsdk;

/**
 * Generation of a reference target (card) file; the number is the third field from the end of
 * the file name.
 */
enum ReferenceTargetVersion {
    /**
     * Header VERSION 1, 2 and 3 map to these in order; other numbers are rejected.
     */
    VERSION_1,
    VERSION_2_UCP,
    VERSION_3_COLOR_EYE
}
