/*
 * Provides a second settings profile that picks separate flash and no-flash correction matrices
 * based on the camera settings. It scores best matches through the engine's Delta94 routine using
 * three fixed constants. Each correction method picks a matrix by illuminant, then by manufacturer
 * substring and model suffix from Build. It keeps the illuminant's generic matrix when no rule
 * matches or corrections are switched off, then hands that matrix and the Lab triple to a
 * BabyPrism engine held by each instance. Reference files are accepted on two name markers only.
 */
package com.fendador.ucpsdk;

import android.os.Build;

import com.fendador.mobilesdks.BabyPrism;
import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;
import com.fendador.xritecolorclasses.CEObserverType;

class SettingsDefaultVersion2 extends UserSettings{

    /**
     * One engine per instance, created by the initializer block; this class relies on the implicit
     * default constructor.
     */
    BabyPrism mBabyPrism;

    {
        mBabyPrism = new BabyPrism();
    }

    @Override
    public boolean canAccessLabValues() {
        return false;
    }

    @Override
    public double[] getCorrectionForCamera(String type) {
        return null;
    }

    /**
     * Empty array here and null from getCorrectionForCamera, so callers must tolerate both.
     */
    @Override
    public double[] getCorrectionForFlash(String type) {
        return new double[0];
    }

    @Override
    public double[] averageLabValues(CEIlluminantType whichIlluminant, CEObserverType whichObserver, double[] labValuesToAverage) {
        // Integer division gives one weight per Lab triple; for example, 12 values give 4 weights.
        // labValuesToAverage must be non-null, since its length is read here.
        double weights[] = new double[labValuesToAverage.length / 3];
        double labReturned[];
        int i;
        if (labValuesToAverage != null) {
            // Exactly 3 triples select the fixed weights; any other count, such as 1, 2 or 4, uses
            // the equal weights below.
            if (weights.length == 3) {
                // If there are 3 sample values, a special weighting algorithm is used.
                weights = new double[] { 0.40332, 0.228033, 0.3686 };
            } else {
                // If there are not 3 sample values, each is weighted the same
                // to get a simple average.
                for (i = 0; i < weights.length; i++) {
                    // For example, 2 triples give 1.0f/2 = 0.5 each; the division is done in float
                    // and then widened to double.
                    weights[i] = (double) (1.0f / (float) weights.length);
                }
            }
        }
        // The illuminant and observer arguments are not passed to the engine.
        labReturned = mBabyPrism.computeWeightedAverageOfLabColors(labValuesToAverage, weights);
        return labReturned;
    }

    @Override
    public double[] correctLabValues(CEIlluminantType whichIlluminant, CEObserverType whichObserver, CELabColor labToCorrect, CameraSettings settings, boolean noFlashCorrectionsPlease) throws UcpException {
        // settings must be non-null, because its flash mode and camera position are read. Only
        // torch mode with the back or front camera selects the flash matrices; torch with any
        // other position, or any mode other than torch, goes to the no-flash matrices.
        if( settings.mFlashMode == FlashMode.TORCH &&
                ( settings.mCameraPosition == CameraPosition.BACK_CAMERA || settings.mCameraPosition == CameraPosition.FRONT_CAMERA ))
        {
            // Neither path receives the observer argument.
            return getCorrectedMeasurementsWithFlash(whichIlluminant, labToCorrect, noFlashCorrectionsPlease);
        }
        return getCorrectedMeasurementsWithoutFlash(whichIlluminant, labToCorrect, noFlashCorrectionsPlease);
    }

    @Override
    public boolean isAuthorizedForUseOfReferenceFile(String fileName) {
        // Checks only two markers, so a name carrying only "V-" is refused here but accepted by
        // SettingsDemo. Names are uppercased first, so "test" matches in any case.
        String[] foobar = {"XRT","TEST"};
        for (String item : foobar) {
            if ( fileName.toUpperCase().contains(item) ) {
                return true;
            }
        }
        return false;
    }


    @Override
    public double[] computeBestMatches(double[] labSample, CEIlluminantType[] whichIlluminant, CEObserverType[] whichObserver, int numberOfResultsToReturn, double[] defaultCopTolerance) {
        // The array only groups the constants; they are passed to the engine as three separate
        // arguments in array order.
        double logisticConstants[] = new double []{ 2.0,1.0,1.0 };

        // BabyPrism engine uses DeltaE94 algorithm for best matches.
        double bestMatches[] = mBabyPrism.computeBestMatchesUsingLabsDelta94(
                labSample,  // single measurement in L*AB to match
                whichIlluminant,
                whichObserver,
                numberOfResultsToReturn, // number of results possible
                defaultCopTolerance,
                logisticConstants[0],
                logisticConstants[1],
                logisticConstants[2]
        );
        // The engine's array is returned as it comes; the count and tolerance arguments are
        // forwarded unchecked.
        return bestMatches;
    }

    @Override
    protected double[] getCorrectedMeasurementsWithFlash(CEIlluminantType type, CELabColor labToCorrect, boolean noCorrectionsPlease)
    {
        // camera specific return values
        double correctedColor[] = new double[3];

        // Lowercased so the lowercase substring tests below match however the device reports its
        // names.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();


        // Passed unchanged to the engine with whichever matrix is chosen below.
        int opermutationMatrix[] = { 0, 4, 21, 1 };

        double correctionMatrix[] = new double[] { 0.953183,0.073582,0.108649,0.039092,0.929824,0.042991,-0.020072,-0.009691,0.737592,0.005429,0.000544,-0.006076,0.971861,-0.021219,0.007287,0.024297,0.827239,0.092786,0.077679,0.182187,0.917913};


        // Only D65 and A have cases; any other illuminant keeps the initial matrix above. Inside
        // each case the generic matrix is set first, then the first matching manufacturer
        // substring in the else-if chain replaces it, unless noCorrectionsPlease is true.
        switch (type){
            case D65: // D65 Flash
                correctionMatrix = new double[] { 0.953183,0.073582,0.108649,0.039092,0.929824,0.042991,-0.020072,-0.009691,0.737592,0.005429,0.000544,-0.006076,0.971861,-0.021219,0.007287,0.024297,0.827239,0.092786,0.077679,0.182187,0.917913};

                if( manufacturer.contains("samsung") && !noCorrectionsPlease )
                {
                    // Models whose lowercase name ends with "g" take the first branch and all
                    // other models take the second.
                    if ( model.endsWith("g") )
                    {
                        correctionMatrix = new double[] { 0.966814,0.080897,0.08898,0.032789,0.914394,-0.016917,-0.026868,0.013865,0.821581,0.003505,-0.001356,0.003306,0.992127,-0.007926,-0.003003,0.053392,0.824893,0.146492,-0.006146,0.140153,0.913523};
                    }
                    else
                    {
                        correctionMatrix = new double[] { 0.966814,0.080897,0.08898,0.032789,0.914394,-0.016917,-0.026868,0.013865,0.821581,0.003505,-0.001356,0.003306,0.992127,-0.007926,-0.003003,0.053392,0.824893,0.146492,-0.006146,0.140153,0.913523};
                    }
                }
                else if( manufacturer.contains("htc") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.999689,0.014201,-0.004033,-0.001775,0.98936,0.019053,-0.024371,-0.002714,0.932372,0.002506,-0.002403,0.001219,0.999403,-0.00917,0.002855,-0.043723,0.902923,0.08683,0.024399,0.092962,0.935713};
                }
                else if( manufacturer.contains("xiaomi") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 1.00899,0.113162,0.031405,-0.004206,0.888221,0.08523,-0.0832,-0.061778,0.764665,0.011897,0.009875,0.003339,1.007101,-0.019442,-0.017365,-0.00075,0.849612,0.169818,-0.025682,0.161626,0.95391};
                }
                else if( manufacturer.contains("lge") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.971343,0.013947,-0.00817,0.031188,1.001788,0.050936,-0.032037,-0.043045,0.874087,0.002793,0.003332,0.005691,0.999692,-0.016342,0.003997,-0.003834,0.838127,0.091718,0.002431,0.162154,0.929302};
                }

                break;
            case A:  // Incandescent
                correctionMatrix = new double[] { 0.938006,0.004007,0.003155,0.030242,0.979648,0.060209,-0.001329,-0.00166,0.871209,0.010283,0.006187,-0.001434,0.978451,0.011479,0.035247,-0.003169,0.871402,0.044868,0.068832,0.07083,0.855125};

                if( manufacturer.contains("samsung") && !noCorrectionsPlease )
                {
                    if ( model.endsWith("g") )
                    {
                        correctionMatrix = new double[] { 0.964357,0.120638,0.042241,0.058041,0.894811,0.154401,-0.091678,-0.064719,0.651304,0.006805,0.001427,-0.00983,1.0069,0.000838,-0.020544,0.00699,0.950997,-0.025495,-0.02621,0.035277,1.082996};
                    }
                    else
                    {
                        correctionMatrix = new double[] { 0.964357,0.120638,0.042241,0.058041,0.894811,0.154401,-0.091678,-0.064719,0.651304,0.006805,0.001427,-0.00983,1.0069,0.000838,-0.020544,0.00699,0.950997,-0.025495,-0.02621,0.035277,1.082996};
                    }
                }
                else if( manufacturer.contains("htc") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 1.002738,0.014698,0.006223,-0.00264,0.993127,-0.001444,-0.048731,-0.028882,0.927482,0.006395,0.000879,0.004021,1.003939,-0.003643,0.001298,-0.044518,1.013795,0.064149,0.020707,-0.002127,0.942194};
                }
                else if( manufacturer.contains("xiaomi") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 1.024767,0.103973,0.125092,-0.004611,0.93151,-0.016292,-0.183012,-0.184453,0.730747,0.02274,0.018507,0.005102,1.026599,-0.006933,-0.01043,-0.000468,0.910552,0.135762,-0.088372,0.095802,0.922277};
                }
                else if( manufacturer.contains("lge") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 1.001653,0.037524,0.046751,0.002697,0.983991,-0.002518,-0.021433,-0.034646,0.864704,-0.001064,-0.00156,0.0039,1.000928,0.004806,-0.001161,-0.013307,0.89847,0.033808,0.006489,0.069206,0.977862};
                }
                break;
        }

        // The Lab components are copied into a fresh L, a, b array, which is what the engine call
        // receives.
        correctedColor[0] = labToCorrect.getL();
        correctedColor[1] = labToCorrect.getA();
        correctedColor[2] = labToCorrect.getB();


        // The observer is fixed to TEN for the engine call, whatever the caller chose.
        CEObserverType woker = CEObserverType.TEN;


        // The engine receives the illuminant, the fixed observer, the Lab triple, the permutation
        // array and the chosen matrix, and its array is returned directly.
        double returned[] = mBabyPrism.applyCameraCorrectionMatrix( type, woker, 1,  correctedColor, null, opermutationMatrix, correctionMatrix);


        return returned;
    }

    /**
     * Uses the same selection scheme as the flash method, but with its own generic and device
     * matrices for each illuminant. This path is reached for every camera setup other than torch
     * with a back or front camera.
     */
    @Override
    protected double[] getCorrectedMeasurementsWithoutFlash(CEIlluminantType type, CELabColor labToCorrect, boolean noCorrectionsPlease) {
        // camera specific return values
        double correctedColor[] = new double[3];

        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();


        int opermutationMatrix[] = { 0, 4, 21, 1 };

        double correctionMatrix[] = new double[] { 0.927359,0.031332,0.056134,0.065256,0.950141,0.111562,-0.068163,-0.027507,0.675622,0.01256,0.01012,0.001303,0.980908,-0.020063,-0.004906,0.042057,0.802797,0.091912,0.030127,0.199609,0.966196};


        // Each illuminant case replaces the default matrix, and a manufacturer rule may replace it
        // again. With noCorrectionsPlease true, a listed manufacturer under A still gets the
        // generic A matrix.
        switch (type){
            // Camera specific values per illuminant and device
            case D65:
                correctionMatrix = new double[] { 0.927359,0.031332,0.056134,0.065256,0.950141,0.111562,-0.068163,-0.027507,0.675622,0.01256,0.01012,0.001303,0.980908,-0.020063,-0.004906,0.042057,0.802797,0.091912,0.030127,0.199609,0.966196};

                if( manufacturer.contains("samsung") && !noCorrectionsPlease )
                {
                    // Models whose lowercase name ends with "g" take the first branch and all
                    // other models take the second.
                    if ( model.endsWith("g") )
                    {
                        correctionMatrix = new double[] { 0.946374,0.049437,0.070115,0.038564,0.926371,-0.004481,-0.109885,-0.08291,0.747766,0.019876,0.018539,0.016699,1.006721,-0.019781,-0.017761,0.013632,0.857692,0.12685,-0.030606,0.155547,0.986061};
                    }
                    else
                    {
                        correctionMatrix = new double[] { 0.946374,0.049437,0.070115,0.038564,0.926371,-0.004481,-0.109885,-0.08291,0.747766,0.019876,0.018539,0.016699,1.006721,-0.019781,-0.017761,0.013632,0.857692,0.12685,-0.030606,0.155547,0.986061};
                    }
                }
                else if( manufacturer.contains("htc") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.987445,0.0429,0.044844,0.01116,0.958193,0.041109,-0.08879,-0.044955,0.775821,0.013706,0.005643,0.008186,0.999895,-0.008504,-0.014313,-0.016211,0.875951,0.14717,0.009234,0.103515,0.959257};
                }
                else if( manufacturer.contains("xiaomi") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.908575,0.099893,0.175721,0.105598,0.909543,-0.016962,-0.161837,-0.147853,0.661066,0.021906,0.020156,0.003495,1.015504,-0.038341,-0.03072,0.000248,0.930721,0.209784,-0.055123,0.175877,0.975144};
                }
                else if( manufacturer.contains("lge") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.905554,0.07397,0.021121,0.08981,0.906577,0.00231,-0.191303,-0.161645,0.783802,0.029168,0.027636,0.025786,1.009212,-0.017415,0.009875,0.043876,0.926051,0.164023,-0.064441,0.10133,0.866501};
                }

                break;
            case A:// Incandescent
                correctionMatrix = new double[] { 0.857527,-0.065539,0.068881,0.000967,0.98604,0.028813,0.03842,-0.030197,0.731285,0.041701,0.033687,0.009143,0.998309,-0.014024,0.003458,0.004366,0.815248,0.089234,-0.005262,0.195408,0.916152};

                if( manufacturer.contains("samsung") && !noCorrectionsPlease )
                {
                    if ( model.endsWith("g") )
                    {
                        correctionMatrix = new double[] { 0.957035,0.068069,0.152592,0.078971,0.977771,-0.036917,-0.066401,-0.055425,0.781822,-0.002195,-0.008199,-0.010116,1.009426,0.006974,-0.00918,0.004992,0.888781,0.031099,-0.038568,0.0697,1.004912};
                    }
                    else
                    {
                        correctionMatrix = new double[] { 0.957035,0.068069,0.152592,0.078971,0.977771,-0.036917,-0.066401,-0.055425,0.781822,-0.002195,-0.008199,-0.010116,1.009426,0.006974,-0.00918,0.004992,0.888781,0.031099,-0.038568,0.0697,1.004912};
                    }
                }
                else if( manufacturer.contains("htc") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.993104,0.002259,0.005822,0.011907,1.011063,0.002591,-0.047536,-0.036128,0.903732,0.006439,0.003057,0.01142,1.001734,-0.004179,0.004778,-0.029364,0.965023,0.121062,0.014906,0.039665,0.885505};
                }
                else if( manufacturer.contains("xiaomi") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.9893,0.053889,0.062343,0.012318,0.95268,-0.010852,-0.057129,-0.064474,0.833853,0.006254,0.007457,0.007587,1.009193,-0.004778,-0.010818,-0.001417,0.898478,0.107568,-0.026071,0.096682,0.944238};
                }
                else if( manufacturer.contains("lge") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.988658,0.018938,0.017272,-0.004759,0.97496,0.01069,-0.022893,-0.031679,0.880922,0.003579,0.004605,0.008515,0.99238,0.004702,-0.001348,0.050452,0.859551,0.096348,-0.024559,0.102501,0.925372};
                }
                break;
        }




        // The Lab components are copied into a fresh L, a, b array for the engine.
        correctedColor[0] = labToCorrect.getL();
        correctedColor[1] = labToCorrect.getA();
        correctedColor[2] = labToCorrect.getB();


        CEObserverType woker = CEObserverType.TEN;


        // The argument layout matches the flash path, so for the same input only the chosen matrix
        // differs between the two results.
        double returned[] = mBabyPrism.applyCameraCorrectionMatrix( type, woker, 1,  correctedColor, null, opermutationMatrix, correctionMatrix);


        return returned;
    }
}
