// Stand-in for the BabyPrism-v2.2.0 native library (colour science of the SDK), which is not in
// the repository and can't be had. stubs/native/babyprism.c is a thin JNI layer that hands each
// native method of com.fendador.mobilesdks.BabyPrism that the Java code calls to the static method
// of the same name here. Everything is computed from the inputs:
// - spectra are 36 reflectances, 380-730 nm in 10 nm steps, turned into XYZ with the CIE 1931
//   observer (the multi-lobe Gaussian fit of Wyman, Sloan and Shirley, 2013) under D65, A
//   (Planck, 2856 K) or D50; Lab uses the white of the same illuminant;
// - Lab D65 turns into sRGB or Adobe RGB (1998), 0-255;
// - rankings are [index, deltaE, index, deltaE, ...], nearest first;
// - the patch calculations fit the card's measured patch colours (affine, least squares) to the
//   reference values of the same patches and apply the fit to the sample patch.
// The file-encryption key is no real key: files in the maker's version-1 scheme fail to decrypt.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class BabyPrismStandIn {
    static final int NUMBER_OF_WAVELENGTHS = 36;
    static final int D65 = 0, A = 1, D50 = 2; // the order of CEIlluminantType

    private static final double[] D65_SPD = {49.98, 54.65, 82.75, 91.49, 93.43, 86.68, 104.86, 117.01, 117.81, 114.86,
            115.92, 108.81, 109.35, 107.80, 104.79, 107.69, 104.41, 104.05, 100.00, 96.33, 95.79, 88.69, 90.01, 89.60,
            87.70, 83.29, 83.70, 80.03, 80.21, 82.28, 78.28, 69.72, 71.61, 74.35, 61.60, 69.89};
    private static final double[] D50_SPD = {24.49, 29.87, 49.31, 56.51, 60.03, 57.82, 74.82, 87.25, 90.61, 91.37,
            95.11, 91.96, 95.72, 96.61, 97.13, 102.10, 100.75, 102.32, 100.00, 97.74, 98.92, 93.50, 97.69, 99.27,
            99.04, 95.72, 98.86, 95.67, 98.19, 103.00, 99.13, 87.38, 91.60, 92.89, 76.85, 86.51};
    private static final double[][] SPD = {D65_SPD, planck(2856), D50_SPD};
    private static final double[][] CMF = cmf();
    private static final double[][] WHITE = {xyz(ones(), 0, D65), xyz(ones(), 0, A), xyz(ones(), 0, D50)};

    private static final double[][] XYZ_TO_SRGB = {{3.2404542, -1.5371385, -0.4985314}, {-0.9692660, 1.8760108, 0.0415560}, {0.0556434, -0.2040259, 1.0572252}};
    private static final double[][] XYZ_TO_ADOBE_RGB = {{2.0413690, -0.5649464, -0.3446944}, {-0.9692660, 1.8760108, 0.0415560}, {0.0134474, -0.1183897, 1.0154096}};
    private static final double[][] BRADFORD = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};

    private BabyPrismStandIn() {
    }

    // ---- colour science ------------------------------------------------------------------

    private static double[] ones() {
        double[] r = new double[NUMBER_OF_WAVELENGTHS];
        java.util.Arrays.fill(r, 1);
        return r;
    }

    private static double[] planck(double kelvin) {
        double[] spd = new double[NUMBER_OF_WAVELENGTHS];
        double at560 = planckAt(560e-9, kelvin);
        for (int i = 0; i < spd.length; i++) {
            spd[i] = 100 * planckAt((380 + 10 * i) * 1e-9, kelvin) / at560;
        }
        return spd;
    }

    private static double planckAt(double metres, double kelvin) {
        return 1 / (Math.pow(metres, 5) * (Math.exp(1.4388e-2 / (metres * kelvin)) - 1));
    }

    private static double lobe(double nm, double mean, double below, double above) {
        double t = (nm - mean) / (nm < mean ? below : above);
        return Math.exp(-0.5 * t * t);
    }

    private static double[][] cmf() {
        double[][] c = new double[3][NUMBER_OF_WAVELENGTHS];
        for (int i = 0; i < NUMBER_OF_WAVELENGTHS; i++) {
            double nm = 380 + 10 * i;
            c[0][i] = 1.056 * lobe(nm, 599.8, 37.9, 31.0) + 0.362 * lobe(nm, 442.0, 16.0, 26.7) - 0.065 * lobe(nm, 501.1, 20.4, 26.2);
            c[1][i] = 0.821 * lobe(nm, 568.8, 46.9, 40.5) + 0.286 * lobe(nm, 530.9, 16.3, 31.1);
            c[2][i] = 1.217 * lobe(nm, 437.0, 11.8, 36.0) + 0.681 * lobe(nm, 459.0, 26.0, 13.8);
        }
        return c;
    }

    /** XYZ (white Y = 100) of the 36 reflectances from offset on, under an illuminant. */
    static double[] xyz(double[] reflectance, int offset, int illuminant) {
        double[] spd = SPD[illuminant];
        double k = 0;
        double[] result = new double[3];
        for (int i = 0; i < NUMBER_OF_WAVELENGTHS; i++) {
            k += spd[i] * CMF[1][i];
            for (int c = 0; c < 3; c++) {
                result[c] += spd[i] * CMF[c][i] * reflectance[offset + i];
            }
        }
        for (int c = 0; c < 3; c++) {
            result[c] *= 100 / k;
        }
        return result;
    }

    static double[] white(int illuminant) {
        return WHITE[illuminant < 0 || illuminant > 2 ? D65 : illuminant];
    }

    private static double f(double t) {
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    private static double fInverse(double t) {
        return t * t * t > 216.0 / 24389 ? t * t * t : (116 * t - 16) * 27 / 24389;
    }

    static double[] lab(double[] xyz, double[] white) {
        double fx = f(xyz[0] / white[0]), fy = f(xyz[1] / white[1]), fz = f(xyz[2] / white[2]);
        return new double[]{116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    static double[] xyzFromLab(double[] lab, int offset, double[] white) {
        double fy = (lab[offset] + 16) / 116;
        double fx = fy + lab[offset + 1] / 500;
        double fz = fy - lab[offset + 2] / 200;
        return new double[]{white[0] * fInverse(fx), white[1] * fInverse(fy), white[2] * fInverse(fz)};
    }

    static double[] multiply(double[][] m, double[] v) {
        return new double[]{m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
    }

    /** Chromatic adaptation (Bradford) of an XYZ from one white to another. */
    static double[] adapt(double[] xyz, double[] from, double[] to) {
        double[] coneFrom = multiply(BRADFORD, from), coneTo = multiply(BRADFORD, to), cone = multiply(BRADFORD, xyz);
        for (int i = 0; i < 3; i++) {
            cone[i] *= coneTo[i] / coneFrom[i];
        }
        return multiply(inverse(BRADFORD), cone);
    }

    static double[][] inverse(double[][] m) {
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double[][] minor = new double[2][2];
                for (int a = 0, ma = 0; a < 3; a++) {
                    if (a == j) continue;
                    for (int b = 0, mb = 0; b < 3; b++) {
                        if (b == i) continue;
                        minor[ma][mb++] = m[a][b];
                    }
                    ma++;
                }
                r[i][j] = ((i + j) % 2 == 0 ? 1 : -1) * (minor[0][0] * minor[1][1] - minor[0][1] * minor[1][0]) / det;
            }
        }
        return r;
    }

    private static double[] rgbFromLabD65(double[] labs, double[][] matrix, boolean srgbCurve) {
        double[] rgb = new double[labs.length / 3 * 3];
        for (int p = 0; p + 2 < labs.length; p += 3) {
            double[] linear = multiply(matrix, xyzFromLab(labs, p, white(D65)));
            for (int c = 0; c < 3; c++) {
                double v = Math.max(0, Math.min(1, linear[c] / 100));
                v = srgbCurve ? (v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055) : Math.pow(v, 1 / 2.19921875);
                rgb[p + c] = 255 * v;
            }
        }
        return rgb;
    }

    static double deltaE76(double[] a, int i, double[] b, int j) {
        return Math.sqrt(sq(a[i] - b[j]) + sq(a[i + 1] - b[j + 1]) + sq(a[i + 2] - b[j + 2]));
    }

    static double deltaE94(double[] a, int i, double[] b, int j, double kL, double kC, double kH) {
        double c1 = Math.hypot(a[i + 1], a[i + 2]), c2 = Math.hypot(b[j + 1], b[j + 2]);
        double dL = a[i] - b[j], dC = c1 - c2;
        double dH2 = Math.max(0, sq(a[i + 1] - b[j + 1]) + sq(a[i + 2] - b[j + 2]) - dC * dC);
        double sC = 1 + 0.045 * c1, sH = 1 + 0.015 * c1;
        return Math.sqrt(sq(dL / kL) + sq(dC / (kC * sC)) + dH2 / sq(kH * sH));
    }

    private static double sq(double v) {
        return v * v;
    }

    /** [index, distance, ...] of the given distances, nearest first. */
    static double[] ranking(double[] distances) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < distances.length; i++) {
            order.add(i);
        }
        order.sort((x, y) -> Double.compare(distances[x], distances[y]));
        double[] result = new double[distances.length * 2];
        for (int i = 0; i < order.size(); i++) {
            result[2 * i] = order.get(i);
            result[2 * i + 1] = distances[order.get(i)];
        }
        return result;
    }

    // ---- keys ----------------------------------------------------------------------------

    public static String jniGetMemoryEncryptionKey() {
        return "stand-in memory key";
    }

    public static String jniGetFileEncryptionKey() {
        return "stand-in: not the maker's file key";
    }

    // ---- conversions ---------------------------------------------------------------------

    public static double[] jniGetAndroidColorFromLabD65(double[] lab) {
        return rgbFromLabD65(lab, XYZ_TO_SRGB, true);
    }

    public static double[] jniGetAdobeRgbFromD65Lab(double[] lab) {
        return rgbFromLabD65(lab, XYZ_TO_ADOBE_RGB, false);
    }

    public static double[] jniGetEstimatedRgbFromSpectrals(double[] spectrals) {
        return jniGetAndroidColorFromLabD65(lab(xyz(spectrals, 0, D65), white(D65)));
    }

    public static double[] jniGetEstimatedRgbFromDeviceSpectrals(double[] spectrals) {
        return jniGetEstimatedRgbFromSpectrals(spectrals);
    }

    /**
     * XYZ (white Y = 100) under D65 of a colour's values: 36 reflectances, or the readings of a
     * XAMS sensor, which the correction matrix (3 rows of one factor per reading) turns into XYZ;
     * without one, the first three readings are X, Y and Z.
     */
    static double[] xyzD65(double[] values, int count, double[] correction) {
        if (count == NUMBER_OF_WAVELENGTHS) {
            return xyz(values, 0, D65);
        }
        if (correction != null && correction.length == 3 * count) {
            double[] result = new double[3];
            for (int c = 0; c < 3; c++) {
                for (int i = 0; i < count; i++) {
                    result[c] += correction[c * count + i] * values[i];
                }
            }
            return result;
        }
        return new double[]{values[0], values[1], values[2]};
    }

    /** [X, L, Y, a, Z, b] under D65 and then under A, with X, Y and Z from 0 to 1. */
    public static double[] jniComputeIntermediateColors(double[] values, int count, int intsLength, int[] ints, int doublesLength, double[] doubles) {
        double[] d65 = xyzD65(values, count, doubles);
        double[] a = count == NUMBER_OF_WAVELENGTHS ? xyz(values, 0, A) : adapt(d65, white(D65), white(A));
        double[] result = new double[12];
        double[][] sets = {d65, a};
        for (int s = 0; s < 2; s++) {
            double[] lab = lab(sets[s], white(s == 0 ? D65 : A));
            for (int c = 0; c < 3; c++) {
                result[6 * s + 2 * c] = sets[s][c] / 100;
                result[6 * s + 2 * c + 1] = lab[c];
            }
        }
        return result;
    }

    /**
     * [X, Y, Z, L, a, b] under D65 and then under A of the first colour's values; a 3x3 correction
     * matrix (9 doubles, row by row) is applied to its XYZ first.
     */
    public static double[] jniComputeCorrectedColors(double[] values, int count, int intsLength, int[] ints, int doublesLength, double[] doubles) {
        double[] d65 = xyzD65(values, count, null);
        if (doubles != null && doubles.length == 9) {
            d65 = multiply(new double[][]{{doubles[0], doubles[1], doubles[2]}, {doubles[3], doubles[4], doubles[5]}, {doubles[6], doubles[7], doubles[8]}}, d65);
        }
        double[] a = adapt(d65, white(D65), white(A));
        double[] result = new double[12];
        System.arraycopy(d65, 0, result, 0, 3);
        System.arraycopy(lab(d65, white(D65)), 0, result, 3, 3);
        System.arraycopy(a, 0, result, 6, 3);
        System.arraycopy(lab(a, white(A)), 0, result, 9, 3);
        return result;
    }

    // ---- rankings ------------------------------------------------------------------------

    /** Ranks the reference spectra (36 values each) by their D65 deltaE to the sample spectrum. */
    public static double[] jniComputeBestSpectralMatch(double[] sample, double[] references, int colorsToFind, int[] ints, double[] doubles) {
        double[] sampleLab = lab(xyz(sample, 0, D65), white(D65));
        double[] distances = new double[references.length / NUMBER_OF_WAVELENGTHS];
        for (int i = 0; i < distances.length; i++) {
            distances[i] = deltaE76(sampleLab, 0, lab(xyz(references, i * NUMBER_OF_WAVELENGTHS, D65), white(D65)), 0);
        }
        return ranking(distances);
    }

    /** Ranks XAMS sensor readings by the D65 deltaE of their intermediate colours. */
    public static double[] jniComputeXamsSensorMatch(double[] sample, int referenceCount, double[] references, int count,
                                                     int intsLength, int[] ints, int doublesLength, double[] doubles) {
        double[] sampleLab = lab(xyzD65(sample, count, doubles), white(D65));
        double[] distances = new double[referenceCount];
        for (int i = 0; i < referenceCount; i++) {
            double[] reference = java.util.Arrays.copyOfRange(references, i * count, (i + 1) * count);
            distances[i] = deltaE76(sampleLab, 0, lab(xyzD65(reference, count, doubles), white(D65)), 0);
        }
        return ranking(distances);
    }

    /** Ranks colours (one Lab per illuminant each) by their mean deltaE94 to the sample's Labs. */
    public static double[] jniComputeBestMatchesUsingLabsDelta94(double[] labs, int[] illuminants, int[] observers, int count,
                                                                double[] matchList, double kL, double kC, double kH) {
        int perColor = illuminants.length * 3;
        double[] distances = new double[count];
        for (int i = 0; i < count; i++) {
            for (int s = 0; s < illuminants.length; s++) {
                distances[i] += deltaE94(labs, 3 * s, matchList, i * perColor + 3 * s, kL, kC, kH) / illuminants.length;
            }
        }
        return ranking(distances);
    }

    /** Ranks colours (one Lab per illuminant each) by their mean deltaE76 to the sample's Labs. */
    public static double[] jniComputeBestMatchToLabsUsingCorrectionParameters(double[] labs, int[] illuminants, int[] observers, int count,
                                                                             double[] matchList, int[] filters, double[] weights) {
        int perColor = illuminants.length * 3;
        double[] distances = new double[count];
        for (int i = 0; i < count; i++) {
            for (int s = 0; s < illuminants.length; s++) {
                distances[i] += deltaE76(labs, 3 * s, matchList, i * perColor + 3 * s) / illuminants.length;
            }
        }
        return ranking(distances);
    }

    // ---- averages and corrections --------------------------------------------------------

    /** The weighted mean of the Labs (weights are normalised to sum to 1). */
    public static double[] jniComputeWeightedAverageOfLabColors(double[] labs, double[] weights) {
        double[] mean = new double[3];
        double total = 0;
        for (int i = 0; i < weights.length && 3 * i + 2 < labs.length; i++) {
            total += weights[i];
            for (int c = 0; c < 3; c++) {
                mean[c] += weights[i] * labs[3 * i + c];
            }
        }
        for (int c = 0; c < 3; c++) {
            mean[c] = total == 0 ? 0 : mean[c] / total;
        }
        return mean;
    }

    /**
     * Corrects each Lab (under the given illuminant) in XYZ: a 3x3 matrix, an offset and a second
     * 3x3 matrix (21 doubles) are applied in turn; other matrices leave the colours as they are.
     */
    public static double[] jniApplyCameraCorrectionMatrix(int illuminant, int observer, int count, double[] labs,
                                                          double[] matrix, int[] filters, double[] weights) {
        double[] corrected = new double[3 * count];
        double[] white = white(illuminant);
        for (int i = 0; i < count; i++) {
            double[] xyz = xyzFromLab(labs, 3 * i, white);
            if (weights != null && weights.length == 21) {
                double[] first = multiply(rows(weights, 0), xyz);
                for (int c = 0; c < 3; c++) {
                    first[c] += 100 * weights[9 + c];
                }
                xyz = multiply(rows(weights, 12), first);
            }
            System.arraycopy(lab(xyz, white), 0, corrected, 3 * i, 3);
        }
        return corrected;
    }

    private static double[][] rows(double[] values, int offset) {
        return new double[][]{{values[offset], values[offset + 1], values[offset + 2]},
                {values[offset + 3], values[offset + 4], values[offset + 5]},
                {values[offset + 6], values[offset + 7], values[offset + 8]}};
    }

    // ---- patch calculations --------------------------------------------------------------

    /**
     * One picture: the card's patches (measured RGB at rgbLocations) are fitted to the reference
     * patches at the same locations, and the fit is applied to the mean of the sample patches.
     * Returns Lab under D65, A and D50 and the sample's estimated 36 reflectances.
     */
    public static double[] jniGetLabValuesFromPatches(double[] referenceSpectra, double[] referenceLocations, double[] rgb,
                                                      double[] rgbLocations, int numberOfSets, int sampleCount, double[] sampleRgb,
                                                      double[] sampleXs, double[] sampleYs, int prelinearization) {
        return fitAndApply(referenceSpectra, referenceLocations, linear(rgb, prelinearization), rgbLocations, numberOfSets,
                mean(linear(sampleRgb, prelinearization), sampleCount));
    }

    /**
     * Torch on and off: the torch's own light (torch-on minus torch-off, per patch) is fitted, so
     * the ambient light drops out. The arguments are in the order the SDK passes them.
     */
    public static double[] jniGetLabValuePairFromPatches(double[] referenceSpectra, double[] referenceLocations, double[] flashCalibration,
                                                         double[] flashRgb, double[] rgbLocations, int numberOfSets, int flashSampleCount,
                                                         double[] flashSampleRgb, double[] flashXs, double[] flashYs, double[] noFlashRgb,
                                                         double[] noFlashRgbLocations, int noFlashNumberOfSets, int noFlashSampleCount,
                                                         double[] noFlashSampleRgb, double[] noFlashXs, double[] noFlashYs,
                                                         double[] supplementalReflectance, int flashIdentifier, String materialName,
                                                         boolean chromaticAdaptation, double[] blackOffsets, double[] rgbGains,
                                                         double[] spectralSensitivity, double[] partialDatabase, double[] toSpectral,
                                                         String lut, String calibration, String cameraData, String lightData) {
        double[] torch = difference(flashRgb, noFlashRgb);
        double[] sample = difference(mean(flashSampleRgb, flashSampleCount), mean(noFlashSampleRgb, noFlashSampleCount));
        return fitAndApply(referenceSpectra, referenceLocations, torch, rgbLocations, numberOfSets, sample);
    }

    /** Camera values 0-255 made linear (sRGB curve) unless the prelinearization is NONE (0). */
    static double[] linear(double[] rgb, int prelinearization) {
        double[] result = new double[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            double v = rgb[i] / 255;
            result[i] = prelinearization == 0 ? v : (v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
        }
        return result;
    }

    private static double[] mean(double[] rgb, int count) {
        double[] m = new double[3];
        int n = Math.max(1, Math.min(count, rgb.length / 3));
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                m[c] += rgb[3 * i + c] / n;
            }
        }
        return m;
    }

    private static double[] difference(double[] a, double[] b) {
        double[] d = new double[Math.min(a.length, b.length)];
        for (int i = 0; i < d.length; i++) {
            d[i] = Math.max(0, a[i] - b[i]);
        }
        return d;
    }

    /**
     * Least squares of [r, g, b, 1] -> reflectance per wavelength over the patches that have both
     * a measured colour and a reference at the same location, applied to the sample.
     */
    static double[] fitAndApply(double[] referenceSpectra, double[] referenceLocations, double[] rgb, double[] rgbLocations,
                                int numberOfSets, double[] sample) {
        List<double[]> inputs = new ArrayList<>();
        List<Integer> references = new ArrayList<>();
        for (int j = 0; j < numberOfSets; j++) {
            for (int i = 0; 3 * i + 2 < rgb.length && 2 * i + 1 < rgbLocations.length; i++) {
                if (rgbLocations[2 * i] == referenceLocations[2 * j] && rgbLocations[2 * i + 1] == referenceLocations[2 * j + 1]) {
                    inputs.add(new double[]{rgb[3 * i], rgb[3 * i + 1], rgb[3 * i + 2], 1});
                    references.add(j);
                    break;
                }
            }
        }
        if (inputs.size() < 4) {
            return null;
        }
        double[][] normal = new double[4][4];
        for (double[] x : inputs) {
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 4; c++) {
                    normal[r][c] += x[r] * x[c];
                }
            }
        }
        for (int r = 0; r < 4; r++) {
            normal[r][r] += 1e-9;
        }
        double[] spectrum = new double[NUMBER_OF_WAVELENGTHS];
        double[] input = {sample[0], sample[1], sample[2], 1};
        for (int w = 0; w < NUMBER_OF_WAVELENGTHS; w++) {
            double[] right = new double[4];
            for (int k = 0; k < inputs.size(); k++) {
                double target = referenceSpectra[references.get(k) * NUMBER_OF_WAVELENGTHS + w];
                for (int r = 0; r < 4; r++) {
                    right[r] += inputs.get(k)[r] * target;
                }
            }
            double[] coefficients = solve(normal, right);
            for (int r = 0; r < 4; r++) {
                spectrum[w] += coefficients[r] * input[r];
            }
            spectrum[w] = Math.max(0, spectrum[w]);
        }
        double[] result = new double[9 + NUMBER_OF_WAVELENGTHS];
        for (int s = 0; s < 3; s++) {
            System.arraycopy(lab(xyz(spectrum, 0, s), white(s)), 0, result, 3 * s, 3);
        }
        System.arraycopy(spectrum, 0, result, 9, NUMBER_OF_WAVELENGTHS);
        return result;
    }

    /** Gaussian elimination with partial pivoting. */
    static double[] solve(double[][] matrix, double[] right) {
        int n = right.length;
        double[][] m = new double[n][n + 1];
        for (int r = 0; r < n; r++) {
            System.arraycopy(matrix[r], 0, m[r], 0, n);
            m[r][n] = right[r];
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
            }
            double[] swap = m[col];
            m[col] = m[pivot];
            m[pivot] = swap;
            for (int r = 0; r < n; r++) {
                if (r != col && m[col][col] != 0) {
                    double factor = m[r][col] / m[col][col];
                    for (int c = col; c <= n; c++) {
                        m[r][c] -= factor * m[col][c];
                    }
                }
            }
        }
        double[] x = new double[n];
        for (int r = 0; r < n; r++) {
            x[r] = m[r][r] == 0 ? 0 : m[r][n] / m[r][r];
        }
        return x;
    }
}
