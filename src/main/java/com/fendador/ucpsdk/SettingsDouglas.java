/*
 * Narrows which reference files are authorized, and replaces the parent's best-match and
 * Lab-correction math with fixed correction tables unless the reference target manager reports
 * VERSION_2_UCP. On the version-2 path, both computeBestMatches and correctLabValues hand the call
 * straight to SettingsDefaultVersion2 with the same arguments. Otherwise computeBestMatches passes
 * a fixed parameter array to mBabyPrism. correctLabValues first picks a 21-value table by
 * illuminant, manufacturer and model, then calls mBabyPrism.applyCameraCorrectionMatrix.
 */
package com.fendador.ucpsdk;

import android.os.Build;

import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;
import com.fendador.xritecolorclasses.CEObserverType;

class SettingsDouglas extends SettingsDefaultVersion2{
	@Override
	public boolean isAuthorizedForUseOfReferenceFile(String referenceName) {
		// Matching is a case-insensitive substring test: "ref_v-3" uppercases to "REF_V-3", which
		// contains "V-", so it is authorized. A null name throws NullPointerException at
		// toUpperCase.
		String[] authorizedFiles = {"DOU", "TEST", "XRT", "V-"};
		for (String authFile : authorizedFiles){
			if (referenceName.toUpperCase().contains(authFile))
				return true;
		}

		return false;
	}

	@Override
	public double[] computeBestMatches(double[] rgbArray, CEIlluminantType[] unknowns, CEObserverType[] unknowns1, int indicesLength, double[] labArray) {
		// VERSION_1 is the fallback: if the manager throws, the stack trace is printed and the
		// fixed-table path below runs instead of the parent's.
		ReferenceTargetVersion referenceTargetVersion = ReferenceTargetVersion.VERSION_1;
		try {
			referenceTargetVersion = ReferenceTargetManager.getInstance().getReferenceTargetVersion();
		} catch (UcpException e) {
			e.printStackTrace();
		}
		if(referenceTargetVersion == ReferenceTargetVersion.VERSION_2_UCP){
			return super.computeBestMatches(rgbArray, unknowns, unknowns1, indicesLength, labArray);
		}
		// The index array and the 45 parameters are passed as they are to mBabyPrism; this class
		// does not read them itself.
		int[] indices = new int[]{2,5,45,1,2};
		double[] parms = new double[]{ 1.008061,1.003513,1.003399,0.999288,0.000157,0.000906,-0.000659,1.000161,0.000819,-0.000678,0.002083,1.001442,-0.000176,-0.000083,-0.000420,0.999128,-0.000879,0.012227,0.229169,1.005811,0.003289,0.003737,0.002037,1.003497,0.998770,0.000404,0.001616,-0.001543,0.998865,0.002111,-0.001910,0.001045,1.003392,-0.000425,-0.004493,0.000458,0.998552,-0.001863,0.003115,0.017986,1.000975,0.003211,0.003630,0.001753,1.003531 };

		return mBabyPrism.computeBestMatchToLabsUsingCorrectionParameters(rgbArray, unknowns, unknowns1, indicesLength, labArray, indices, parms);
	}

	@Override
	public double[] correctLabValues(CEIlluminantType illuminant, CEObserverType observer, CELabColor targetLab, CameraSettings cameraSettings, boolean useDefault) throws UcpException {
		double[] labArray = new double[3];
		double[] correctionParms;

		// Lowercasing both strings makes the manufacturer and model tests below case-insensitive.
		String deviceManufacturer = Build.MANUFACTURER.toLowerCase();
		String deviceModel = Build.MODEL.toLowerCase();


		// Unlike computeBestMatches, a failing version lookup here is not caught, so the
		// UcpException reaches the caller.
		if(ReferenceTargetManager.getInstance().getReferenceTargetVersion() == ReferenceTargetVersion.VERSION_2_UCP){
			return super.correctLabValues(illuminant, observer, targetLab, cameraSettings, useDefault);
		}
		// Passed with whichever correction table is chosen below; each of those tables holds 21
		// values.
		int[] correctionParmsIndices = new int[]{0, 4, 21, 1};

		switch (illuminant) {
			// Any illuminant other than A and D65 gets the same table as the D65 base, with no
			// manufacturer-specific override.
			default:
				correctionParms = new double[]{
						1.017165,0.062897,0.041360,-0.025474,0.940118,0.035101,-0.187133,-0.149015,0.788049,
						0.031808,0.024858,0.012753,1.000403,-0.004409,-0.000556,0.088345,0.770300,0.036634,
						-0.061582,0.157368,0.980054
				};
				break;
			case A:
				correctionParms = new double[]{
						0.960630,0.076434,0.129144,0.036044,0.924206,-0.075736,-0.265076,-0.228653,0.770318,
						0.042300,0.035163,0.016229,1.013717,0.006034,-0.008140,0.029661,0.925049,0.060803,
						-0.063020,0.042119,0.973248
				};
				// Device overrides apply only when useDefault is false and are tested in order, so
				// the first manufacturer substring found wins. An unlisted manufacturer keeps the
				// base table above.
				if (deviceManufacturer.contains("samsung") && !useDefault) {
					correctionParms	= new double[]{
							0.954824,0.082845,0.027734,0.107395,0.975468,0.060826,-0.207674,-0.186917,0.703792,
							0.023788,0.019094,0.016998,1.009796,0.019980,-0.006615,0.048175,0.877544,0.033550,
							-0.074632,0.043589,0.989610
					};

					// A Samsung model whose lowercased name ends in "g" replaces the Samsung table
					// a second time; the other manufacturers have no model-level split.
					if(deviceModel.endsWith("g")){
						correctionParms	= new double[]{
							1.059597,0.049992,0.030281,-0.010841,1.011601,-0.002541,-0.128464,-0.120744,0.867449,
							0.018494,0.013688,0.014225,0.998652,0.012036,-0.004982,0.051185,0.929174,0.095521,
							-0.043180,0.021174,0.935353
						};
					}
				} else if (deviceManufacturer.contains("htc") && !useDefault) {
					correctionParms	= new double[]{
							1.074247,0.079254,0.052736,-0.039284,0.983137,0.075797,-0.186497,-0.188704,0.682740,
							0.025950,0.020177,0.012812,1.018599,0.000326,-0.018525,0.012939,0.900589,0.104233,
							-0.068614,0.078495,0.967255
					};
				} else if (deviceManufacturer.contains("motorola") && !useDefault) {
					correctionParms	= new double[]{
							1.021834,0.062908,0.064501,0.038309,1.014311,0.053738,-0.111245,-0.119002,0.724278,
							0.008475,0.004721,0.005734,1.010376,0.009796,-0.018573,-0.006556,0.837289,0.085145,
							-0.025260,0.107508,0.983926
					};
				} else if (deviceManufacturer.contains("lge") && !useDefault) {
					correctionParms	= new double[]{
							1.012311,0.021706,-0.063484,0.007222,1.017022,0.129396,-0.094733,-0.092503,0.827665,
							0.014173,0.011628,0.013243,0.995433,0.003116,-0.005433,-0.003470,0.907668,0.062794,
							0.016651,0.062514,0.962637
					};
				}
				break;
			case D65:
				correctionParms = new double[]{
						1.017165,0.062897,0.041360,-0.025474,0.940118,0.035101,-0.187133,-0.149015,0.788049,
						0.031808,0.024858,0.012753,1.000403,-0.004409,-0.000556,0.088345,0.770300,0.036634,
						-0.061582,0.157368,0.980054
				};
				// Same manufacturer and model rules as the A branch, with D65-specific tables.
				if (deviceManufacturer.contains("samsung") && !useDefault) {
					correctionParms	= new double[]{
							0.977704,0.091607,-0.034557,0.076491,0.965101,0.070022,-0.141015,-0.114433,0.816595,
							0.015554,0.010411,0.017369,0.983295,0.010569,0.014874,0.090567,0.781093,0.066079,
							-0.017917,0.112312,0.904249
					};

					if(deviceModel.endsWith("g")){
						correctionParms	= new double[]{
							0.986528,0.016469,-0.058316,0.063567,1.046094,0.122667,-0.147477,-0.123910,0.800948,
							0.021459,0.014302,0.015768,0.997302,-0.007194,-0.001035,0.068175,0.913020,0.071601,
							-0.037793,0.076498,0.960659
						};
					}
				} else if (deviceManufacturer.contains("htc") && !useDefault) {
					correctionParms	= new double[]{
							0.959688,0.135263,0.035227,0.091402,0.895455,0.047366,-0.181753,-0.132402,0.726734,
							0.022953,0.019149,0.020457,1.013868,-0.003821,-0.000766,0.025468,0.904148,0.146412,
							-0.061425,0.076575,0.912009
					};
				} else if (deviceManufacturer.contains("motorola") && !useDefault) {
					correctionParms	= new double[]{
							0.867385,0.083460,-0.160032,0.121604,0.870909,0.174725,-0.057822,0.008511,0.868095,
							0.022222,0.018403,0.019108,0.971756,-0.008807,-0.000409,0.065700,0.928308,0.083839,
							0.048509,0.075331,0.943417
					};
				} else if (deviceManufacturer.contains("lge") && !useDefault) {
					correctionParms	= new double[]{
							1.020117,0.016803,0.078131,0.013342,1.051623,0.064117,-0.198789,-0.186782,0.654918,
							0.026526,0.018491,0.013568,1.005610,0.008664,-0.019722,0.049639,0.780035,0.132886,
							-0.053927,0.118614,0.976467
					};
				}
				break;
		}

		// The target colour is unpacked into an L, a, b array, the form
		// applyCameraCorrectionMatrix takes.
		labArray[0] = targetLab.getL();
		labArray[1] = targetLab.getA();
		labArray[2] = targetLab.getB();


		// The observer is fixed to TEN here. The observer argument, like cameraSettings, is only
		// used on the version-2 path. The result is whatever array mBabyPrism returns.
		double[] labCorrVals = mBabyPrism.applyCameraCorrectionMatrix(illuminant, CEObserverType.TEN, 1,
			labArray, null, correctionParmsIndices, correctionParms);

		return labCorrVals;
	}
}
