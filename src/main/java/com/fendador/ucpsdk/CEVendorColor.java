package com.fendador.ucpsdk;

import com.fendador.mobilesdks.BabyPrism;
import com.fendador.xritecolorclasses.CEColorSpace;
import com.fendador.xritecolorclasses.CEIlluminantType;
import com.fendador.xritecolorclasses.CELabColor;
import com.fendador.xritecolorclasses.CERgbColor;
import com.fendador.xritecolorclasses.CESpectralColor;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class contains the vendor's custom reference data.
 */
public class CEVendorColor implements Serializable {
    /**
     * These are set through addParameters. getParameters returns the live map.
     */
    private HashMap<String, String> mParameters = new HashMap<String, String>();
    /**
     * The value -1 means no delta has been set yet.
     */
    private double mDeltaWithTarget = -1;
    String mColorName;
    private CERgbColor mRgbColor;
    private byte[] mSpectrals, mLabs;
    private double mNumberOfLabs;
    /**
     * The converter, correction tables, spectral count and measurement type are static and shared
     * by every vendor color.
     */
    static transient BabyPrism mBabyPrism = new BabyPrism();
    static double [] mCorrDoubles;
    static int [] mCorrInts;
    static int mNumberOfSpectrals = 36;
    static String mMeasurementType;
    private String mDescription;
    
    public CEVendorColor(String colorName, CESpectralColor spectrals) {
        mColorName = colorName;
        // A color built from spectrals has no Lab bytes. A color built from Lab values has no
        // spectral bytes.
        mSpectrals = Encryption.getInstance().encryptSpectrals(spectrals.getCoordinates());
    }
    
    public CEVendorColor(String colorName, ArrayList<CELabColor> labColors) {
        mColorName = colorName;
        mLabs = Encryption.getInstance().encryptLabs(labColors);
        mNumberOfLabs = labColors.size();
    }
    
    
    /**
     * Get the name of the vendor color
     * @return {@link String}
     */
    public String getColorName() {
        return mColorName;
    }
    
    /** 
     * Set the description of this color.
     * 
     * @param description The description text
     */
    public void setDescription(String description) {
        mDescription = description;
    }
    
    /**
     * Add a list of parameter name, value pairs to this color.
     * 
     * @param parameters A list of parameters names and values to add to the color.
     */
    public void addParameters(HashMap<String, String> parameters) {
        mParameters.putAll(parameters);
    }
    
    /**
     * Get the color parameters, a list of color name, value pairs.
     * 
     * @return {@link HashMap} Parameter name, value pairs. 
     */
    public HashMap<String, String> getParameters() {
        return mParameters;
    }
    
    /**
     * Get the color's description.
     * @return {@link String}
     */
    public String getDescription() {
        return mDescription;
    }
    
    /**
     * Convenience method for obtaining one of the representations of a color measurement, the 
     * estimated RGB values.
     * 
     * @return {@link CERgbColor} The estimated RGB values
     */
    public CERgbColor getEstimatedRgbColorValue() {
        // Unlike CEExtractedColor, Lab data has priority over spectral data here.
        if (mRgbColor == null && mLabs != null)
            mRgbColor = assignEstimatedRgbColorValue(getProtectedLabColorValue(CEIlluminantType.D65));
        else if (mRgbColor == null && mSpectrals != null)
            mRgbColor = assignEstimatedRgbColorValue(getProtectedSpectralColorValue());
        return mRgbColor;
    }
    
    /**
     * Convenience method for setting the estimated RGB value.
     *
     * @param rgbColor The RGB value representation 
     */
    public void setEstimatedRgbColorValue(CERgbColor rgbColor) {
            mRgbColor = rgbColor;
    }
    
    
    /**
     * Get Spectral Values
     *
     * @return {@link CESpectralColor} The spectral values or null if user does not have permission
     */
    public CESpectralColor getSpectralColorValue() {
        UserSettings userSettings = UserSettingsFactory.getInstance().getSettings();
        if(userSettings == null || !userSettings.canAccessLabValues())
            return null;
        
        return getProtectedSpectralColorValue();
    }
    
    /** 
     * Get the android color (ARGB format)
     * @return Android Color    
     */
    public int getAndroidColor(){
        // Throws if neither Lab nor spectral data is present, because the RGB value would be null.
        return (getEstimatedRgbColorValue().getAndroidColor());
    }
    
    /** 
     * Get the distance between this color and the target color.
     * @return double     
     */
    public double getDeltaWithTarget() {
        // The unset value is -1.
        return mDeltaWithTarget;
    }
    
    void setDeltaDistance(double deltaWithTarget) {
        this.mDeltaWithTarget = deltaWithTarget;
    }
    
    private CERgbColor assignEstimatedRgbColorValue(CELabColor color) {
        double[] tempLab = new double[3];
        tempLab[0] = color.getL();
        tempLab[1] = color.getA();
        tempLab[2] = color.getB();
        if(mBabyPrism == null)
            mBabyPrism = new BabyPrism();
        
        // Lab values are converted to sRGB, as on the spectral path below.
        return new CERgbColor(mBabyPrism.getRgbsFromLab(CEColorSpace.SRGB, tempLab));
    }
    
    private CERgbColor assignEstimatedRgbColorValue(CESpectralColor color){
        if(mBabyPrism == null)
            mBabyPrism = new BabyPrism();
        
        // Short 6- or 8-value inputs need the static correction tables to be set before this call,
        // or a NullPointerException is thrown.
        if(color.getCoordinates().length == 6 || color.getCoordinates().length == 8) {
            double[] spect = mBabyPrism.jniComputeIntermediateColors(color.getCoordinates(),
                    color.getCoordinates().length, mCorrInts.length, mCorrInts, mCorrDoubles.length, mCorrDoubles);
            
            // L, a and b are taken from indices 1, 3 and 5 of the result
            double[] tempLab = new double[3];
            // Reads indices 1, 3 and 5, so the native result must hold at least 6 values.
            tempLab[0] = spect[1];
            tempLab[1] = spect[3];
            tempLab[2] = spect[5];
    
            return new CERgbColor(mBabyPrism.getRgbsFromLab(CEColorSpace.SRGB, tempLab));
        }
        else {
            return new CERgbColor(mBabyPrism.jniGetEstimatedRgbFromSpectrals(color.getCoordinates()));
        }
    }
    
    CESpectralColor getProtectedSpectralColorValue(){ 
        // A colour built from Lab values has no spectral bytes.
        if (mSpectrals == null)
            return null;
        ByteBuffer temp = ByteBuffer.wrap(mSpectrals); 
        return new CESpectralColor(Encryption.getInstance().decryptSpectrals(temp, 1)); 
    }
    
    CELabColor getProtectedLabColorValue(CEIlluminantType illuminant){
        switch(illuminant){
            // The same index order as CEExtractedColor: D65, A, D50.
            case D65: {return getLabColorValues().get(0);}
            case A: {return getLabColorValues().get(1);}
            case D50: {return getLabColorValues().get(2);}
        
        }
        return null;
    }
    
    ArrayList<CELabColor> getLabColorValues(){
        return Encryption.getInstance().decryptLabs(mLabs, mNumberOfLabs);
    }
}
