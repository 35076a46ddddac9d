/*
 * Provides one fixed profile of user settings. Lab values are reported as not accessible, and
 * reference files are accepted when their names carry certain markers. Measurements are averaged,
 * corrected and matched by passing fixed parameters to a BabyPrism engine held by each instance.
 * Correction chooses a matrix first by illuminant and then by the manufacturer and model read from
 * Build. It keeps the illuminant's generic matrix when no device rule matches or when corrections
 * are switched off. Both the flash and no-flash paths end in the no-flash method, so camera
 * settings never change this profile's result.
 */
package com.fendador.ucpsdk;

import android.os.Build;

import com.fendador.mobilesdks.BabyPrism;
import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;
import com.fendador.xritecolorclasses.CEObserverType;

class SettingsDefaultVersion1 extends UserSettings {

    /**
     * The engine that does all averaging, correction and matching. The initializer block below
     * creates it, so it is set whichever constructor runs.
     */
    BabyPrism mBabyPrism;

    /**
     * Package-private constructor with an empty body; Java runs the instance initializer that
     * fills mBabyPrism before this body.
     */
    SettingsDefaultVersion1 () {}

    {
        mBabyPrism = new BabyPrism();
    }

    @Override
    public boolean canAccessLabValues() {
        return false;
    }

    @Override
    public double[] getCorrectionForFlash(String type) {
        // Returns an empty array here, while getCorrectionForCamera returns null, so callers must
        // handle both forms of "no correction".
        return new double[0];
    }

    @Override
    public double[] getCorrectionForCamera(String type) {
        return null;
    }

    @Override
    public boolean isAuthorizedForUseOfReferenceFile(String fileName) {
        // The file name is uppercased before it is checked against these uppercase markers, so
        // matching ignores case, and a marker anywhere in the name is enough. For example,
        // "demo_xrt.csv" becomes "DEMO_XRT.CSV" and matches XRT. fileName must not be null.
        String[] foobar = {"XRT","TEST", "V-"};
        for (String item : foobar) {
            if ( fileName.toUpperCase().contains(item) ) {
                return true;
            }
        }
        return false;
    }

    //
    // Interface with color science engine.
    //
    @Override
    public double[] averageLabValues(CEIlluminantType whichIlluminant, CEObserverType whichObserver, double[] labValuesToAverage) {
        // Makes one weight per Lab triple by integer division: 9 values give 3 weights, and 7
        // values give 2, leaving the extra value unweighted. labValuesToAverage must be non-null,
        // since its length is read here.
        double weights[] = new double[labValuesToAverage.length / 3];
        double labReturned[];
        int i;
        if (labValuesToAverage != null) {
            if (weights.length == 3) {
                // If there are 3 sample values, a special weighting algorithm is used.
                weights = new double[] { 0.40332, 0.228033, 0.3686 };
            } else {
                // If there are not 3 sample values, each is weighted the same
                // to get a simple average.
                for (i = 0; i < weights.length; i++) {
                    // Equal weights are computed in float and then widened to double; for example,
                    // 4 triples give 1.0f/4 = 0.25 each. With no triples the loop does nothing and
                    // an empty weight array is passed on.
                    weights[i] = (double) (1.0f / (float) weights.length);
                }
            }
        }
        // The engine receives the flat L, a, b array and the weights; the illuminant and observer
        // arguments are not used.
        labReturned = mBabyPrism.computeWeightedAverageOfLabColors(labValuesToAverage, weights);
        return labReturned;
    }

    @Override
    public double[] correctLabValues(CEIlluminantType whichIlluminant, CEObserverType whichObserver, CELabColor labToCorrect, CameraSettings settings, boolean noFlashCorrectionsPlease) throws UcpException {
        // Ignores the observer and camera settings and always takes the no-flash path, passing
        // along the flag that turns device-specific matrices off.
        return getCorrectedMeasurementsWithoutFlash(whichIlluminant, labToCorrect, noFlashCorrectionsPlease);
    }

    @Override
    protected double[] getCorrectedMeasurementsWithFlash(CEIlluminantType type, CELabColor labToCorrect, boolean noCorrectionsPlease){
        // In this profile, flash measurements get exactly the same correction as no-flash ones.
        return getCorrectedMeasurementsWithoutFlash(type, labToCorrect, noCorrectionsPlease);
    }

    @Override
    protected double[] getCorrectedMeasurementsWithoutFlash(CEIlluminantType type, CELabColor labToCorrect, boolean noCorrectionsPlease){

        // camera specific return values
        double correctedColor[] = new double[3];

        // Lowercased so the lowercase substring tests below match however the device reports its
        // names.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();


        // Passed unchanged to the engine together with whichever matrix is chosen below.
        int opermutationMatrix[] = { 0, 4, 21, 1 };

        // default to D65
        double correctionMatrix[] = new double[] { 1.017165,0.062897,0.04136,-0.025474,0.940118,0.035101,-0.187133,-0.149015,0.788049,0.031808,0.024858,0.012753,1.000403,-0.004409,-0.000556,0.088345,0.7703,0.036634,-0.061582,0.157368,0.980054};

        // Only D65 and A have cases; any other illuminant keeps the initial matrix above. Each
        // case first sets its generic matrix, then the else-if chain lets the first matching
        // manufacturer substring replace it, but only when noCorrectionsPlease is false.
        switch (type){
            // Camera specific values per illuminant and device
            case D65:
                correctionMatrix = new double[] { 1.017165,0.062897,0.04136,-0.025474,0.940118,0.035101,-0.187133,-0.149015,0.788049,0.031808,0.024858,0.012753,1.000403,-0.004409,-0.000556,0.088345,0.7703,0.036634,-0.061582,0.157368,0.980054};

                if( manufacturer.contains("samsung") && !noCorrectionsPlease )
                {
                    // Within that manufacturer, models whose lowercase name ends in "g" get a
                    // different matrix from all other models.
                    if ( model.endsWith("g") )
                    {
                        correctionMatrix = new double[] { 0.986528,0.016469,-0.058316,0.063567,1.046094,0.122667,-0.147477,-0.12391,0.800948,0.021459,0.014302,0.015768,0.997302,-0.007194,-0.001035,0.068175,0.91302,0.071601,-0.037793,0.076498,0.960659};
                    }
                    else
                    {
                        correctionMatrix = new double[] { 0.977704,0.091607,-0.034557,0.076491,0.965101,0.070022,-0.141015,-0.114433,0.816595,0.015554,0.010411,0.017369,0.983295,0.010569,0.014874,0.090567,0.781093,0.066079,-0.017917,0.112312,0.904249};
                    }
                }
                else if( manufacturer.contains("htc") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.959688,0.135263,0.035227,0.091402,0.895455,0.047366,-0.181753,-0.132402,0.726734,0.022953,0.019149,0.020457,1.013868,-0.003821,-0.000766,0.025468,0.904148,0.146412,-0.061425,0.076575,0.912009};
                }
                else if( manufacturer.contains("motorola") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 0.867385,0.08346,-0.160032,0.121604,0.870909,0.174725,-0.057822,0.008511,0.868095,0.022222,0.018403,0.019108,0.971756,-0.008807,-0.000409,0.0657,0.928308,0.083839,0.048509,0.075331,0.943417};
                }
                else if( manufacturer.contains("lge") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 1.020117,0.016803,0.078131,0.013342,1.051623,0.064117,-0.198789,-0.186782,0.654918,0.026526,0.018491,0.013568,1.00561,0.008664,-0.019722,0.049639,0.780035,0.132886,-0.053927,0.118614,0.976467};
                }

                break;
            case A:
                correctionMatrix = new double[] { 0.96063,0.076434,0.129144,0.036044,0.924206,-0.075736,-0.265076,-0.228653,0.770318,0.0423,0.035163,0.016229,1.013717,0.006034,-0.00814,0.029661,0.925049,0.060803,-0.06302,0.042119,0.973248};

                if( manufacturer.contains("samsung") && !noCorrectionsPlease )
                {
                    if ( model.endsWith("g") )
                    {
                        correctionMatrix = new double[] { 1.059597,0.049992,0.030281,-0.010841,1.011601,-0.002541,-0.128464,-0.120744,0.867449,0.018494,0.013688,0.014225,0.998652,0.012036,-0.004982,0.051185,0.929174,0.095521,-0.04318,0.021174,0.935353};
                    }
                    else
                    {
                        correctionMatrix = new double[] { 0.954824,0.082845,0.027734,0.107395,0.975468,0.060826,-0.207674,-0.186917,0.703792,0.023788,0.019094,0.016998,1.009796,0.01998,-0.006615,0.048175,0.877544,0.03355,-0.074632,0.043589,0.98961};
                    }
                }
                else if( manufacturer.contains("htc") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 1.074247,0.079254,0.052736,-0.039284,0.983137,0.075797,-0.186497,-0.188704,0.68274,0.02595,0.020177,0.012812,1.018599,0.000326,-0.018525,0.012939,0.900589,0.104233,-0.068614,0.078495,0.967255};
                }
                else if( manufacturer.contains("motorola") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 1.021834,0.062908,0.064501,0.038309,1.014311,0.053738,-0.111245,-0.119002,0.724278,0.008475,0.004721,0.005734,1.010376,0.009796,-0.018573,-0.006556,0.837289,0.085145,-0.02526,0.107508,0.983926};
                }
                else if( manufacturer.contains("lge") && !noCorrectionsPlease )
                {
                    correctionMatrix = new double[] { 1.012311,0.021706,-0.063484,0.007222,1.017022,0.129396,-0.094733,-0.092503,0.827665,0.014173,0.011628,0.013243,0.995433,0.003116,-0.005433,-0.00347,0.907668,0.062794,0.016651,0.062514,0.962637};
                }
                break;
        }




        // The Lab components are copied into a fresh array in L, a, b order for the engine.
        correctedColor[0] = labToCorrect.getL();
        correctedColor[1] = labToCorrect.getA();
        correctedColor[2] = labToCorrect.getB();


        // The engine call always uses the TEN observer, whatever observer the caller asked for.
        CEObserverType woker = CEObserverType.TEN;


        // Passes the illuminant, the fixed observer, the copied Lab triple, the permutation array
        // and the chosen matrix, and returns the engine's array directly.
        double returned[] = mBabyPrism.applyCameraCorrectionMatrix( type, woker, 1,  correctedColor, null, opermutationMatrix, correctionMatrix);


        return returned;
    }


    @Override
    public double[] computeBestMatches(double labSample[], CEIlluminantType whichIlluminant[], CEObserverType whichObserver[], int numberOfResultsToReturn, double defaultCopTolerance[]) {

        // Fixed matching parameters; this int array and the 45-value array below go to the engine
        // unchanged on every call.
        int cieMeans[] = new int[]{ 2 , 5 , 45 , 1 , 2 };

        double cieAdditionalTransforms[] = {  1.008061,1.003513,1.003399,0.999288,0.000157,0.000906,-0.000659,1.000161,0.000819,-0.000678,0.002083,1.001442,-0.000176,-0.000083,-0.000420,0.999128,-0.000879,0.012227,
                0.229169,1.005811,0.003289,0.003737,0.002037,1.0034970,0.998770,0.000404,0.001616,-0.001543,0.998865,0.002111,-0.001910,0.001045,1.003392,-0.000425,-0.004493,0.000458,
                0.998552,-0.001863,0.003115,0.017986,1.000975,0.003211,0.003630,0.001753,1.003531 };

        // numberOfResultsToReturn and the tolerance array are forwarded without any check here,
        // and the engine's array is returned as it comes.
        double bestMatches[] = mBabyPrism.computeBestMatchToLabsUsingCorrectionParameters(
                labSample,  // single measurement in L*AB to match
                whichIlluminant,
                whichObserver,
                numberOfResultsToReturn, // number of results possible
                defaultCopTolerance,
                cieMeans,
                cieAdditionalTransforms

        );
        return bestMatches;
    }

}
