/*
 * Stores one color measurement in encrypted form: original and corrected Lab values per illuminant
 * and/or spectral values, each held as bytes from the Encryption singleton, plus a cached
 * estimated RGB. Constructors encrypt their inputs and compute the RGB at once, and the getters
 * decrypt again on every call. The public Lab and spectral getters first check UserSettings and
 * return null without permission, while the package-level getProtected methods skip that check. In
 * the original Lab list, index 0 holds D65, 1 holds A and 2 holds D50.
 */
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

public class CEExtractedColor implements Serializable {
    /**
     * Transient, so it is null after deserialization; both RGB helpers recreate it before use.
     */
    transient private BabyPrism mBabyPrism = new BabyPrism();
    private Attributes mAttribute = ColorEyeAttributes.genericType();
    /**
     * Defaults to flash off and back camera until setCameraSettings replaces it;
     * CameraSettings.getCameraSettingsFromMeasurements compares these values across measurements.
     */
    private CameraSettings mCameraSettings = new CameraSettings(FlashMode.OFF, CameraPosition.BACK_CAMERA);
    /**
     * Passed to XamsConverter when a six- or eight-value spectral color is turned into RGB; in the
     * spectral constructor it is still empty at that point.
     */
    protected HashMap<String, String> mParameters = new HashMap<String, String>();

    private byte[] mLabValuesBytes,mLabValuesBytesCorrected,mSpectralValueBytes;
    /**
     * Entry counts handed to decryptLabs together with the bytes, so each list is rebuilt with its
     * original length.
     */
    private double mNumberOfOriginalIlluminants, mNumberOfCorrectedIlluminants; 
    /**
     * Cached estimated RGB, set by the constructors and by addLabColorValue, and otherwise filled
     * lazily by getEstimatedRgbColorValue.
     */
    private CERgbColor mRgbColor;
    
    
    private CEExtractedColor() {
        return;
    }

    public CEExtractedColor(CESpectralColor spectralColor) {
        // Only the spectral bytes are stored here, and the RGB comes from the spectral path.
        mSpectralValueBytes = Encryption.getInstance().encryptSpectrals(spectralColor.getCoordinates());
        mRgbColor = assignEstimatedRgbColorValue(spectralColor);
    }
    
    public CEExtractedColor(ArrayList<CELabColor> labValues, ArrayList<CELabColor> correctedLabValues) {
        mLabValuesBytes = Encryption.getInstance().encryptLabs(labValues);
        mLabValuesBytesCorrected = Encryption.getInstance().encryptLabs(correctedLabValues);
        // For example, three original and two corrected Lab values give counts 3 and 2.
        mNumberOfOriginalIlluminants = labValues.size();
        mNumberOfCorrectedIlluminants = correctedLabValues.size();
        
        //This only deals with D65 of the corrected lab values
        mRgbColor = assignEstimatedRgbColorValue(correctedLabValues.get(0));
    }
    
    /**
     * Stores both Lab lists and the spectra, but the cached RGB still comes from the corrected D65
     * Lab value, not from the spectra.
     */
    public CEExtractedColor(ArrayList<CELabColor> labValues, ArrayList<CELabColor> correctedLabValues, CESpectralColor spectralColor) {
        mLabValuesBytes = Encryption.getInstance().encryptLabs(labValues);
        mLabValuesBytesCorrected = Encryption.getInstance().encryptLabs(correctedLabValues);
        mSpectralValueBytes = Encryption.getInstance().encryptSpectrals(spectralColor.getCoordinates());
        mNumberOfOriginalIlluminants = labValues.size();
        mNumberOfCorrectedIlluminants = correctedLabValues.size();
        
        //This only deals with D65 of the corrected lab values
        mRgbColor = assignEstimatedRgbColorValue(correctedLabValues.get(0));
    }
    
    /**
     * Add a list of parameter name, value pairs to this color.
     * 
     * @param parameters A list of parameters names and values to add to the color.
     */
    public void addParameters(HashMap<String, String> parameters) {
        // Keys that are already present are overwritten by the new values.
        mParameters.putAll(parameters);
    }
    
    
    /**
     * Convenience method for obtaining one of the representations of a color measurement, the 
     * estimated RGB values.
     * 
     * @return {@link CERgbColor} The estimated RGB values
     */
    public CERgbColor getEstimatedRgbColorValue() {
        // When no RGB is cached, spectral bytes take priority over Lab bytes; with neither set,
        // null is returned.
        if (mRgbColor == null && mSpectralValueBytes != null)
            mRgbColor = assignEstimatedRgbColorValue(getProtectedSpectralColorValue());
        else if (mRgbColor == null && mLabValuesBytes != null) {
            mRgbColor = assignEstimatedRgbColorValue(getProtectedCorrectedLabColorValue(CEIlluminantType.D65));
        }
            
        return mRgbColor;
    }
    
    /**
     * Get Original Lab Values
     * 
     * @return {@link CELabColor} The Lab values or null if user does not have permission
     */
    public CELabColor getLabColorValue(CEIlluminantType illuminant) {
        // A missing settings object is handled the same way as denied access.
        UserSettings userSettings = UserSettingsFactory.getInstance().getSettings();
        if(userSettings == null || !userSettings.canAccessLabValues())
            return null;
        
        return getProtectedOriginalLabColorValue(illuminant);
    }
    
    /**
     * Get Corrected Lab Values
     * 
     * @return {@link CELabColor} The Lab values or null if user does not have permission
     */
    public CELabColor getCorrectedLabColorValue(CEIlluminantType illuminant) {
        UserSettings userSettings = UserSettingsFactory.getInstance().getSettings();
        if(userSettings == null || !userSettings.canAccessLabValues())
            return null;
        
        return getProtectedCorrectedLabColorValue(illuminant);
    }
    
    
    /**
     * Get Spectral Values
     *
     * @return {@link CESpectralColor} The spectral values or null if user does not have permission
     */
    public CESpectralColor getSpectralColorValue() {
        UserSettings userSettings = UserSettingsFactory.getInstance().getSettings();
        // Spectral access is gated by the same Lab permission flag.
        if(userSettings == null || !userSettings.canAccessLabValues())
            return null;
        
        return getProtectedSpectralColorValue();
    }
    
    //Internal use 
    void setAttribute(Attributes attrib){
        mAttribute = attrib;
    }
    
    Attributes getAttribute(){
        return mAttribute;
    }
    
    void setCameraSettings(CameraSettings camSet){
        mCameraSettings = camSet;
    }
    
    CameraSettings getCameraSettings(){
        return mCameraSettings;
    }
    
    /**
     * Decrypts the current list, appends to it and encrypts it again, so the stored bytes and the
     * count stay in step.
     */
    void addLabColorValue(CELabColor labValue) {
    	ArrayList<CELabColor> labValueArray = getOriginalLabColorValues();
        labValueArray.add(labValue);

        mLabValuesBytes = Encryption.getInstance().encryptLabs(labValueArray);
        mNumberOfOriginalIlluminants = labValueArray.size();

        // The cached RGB is replaced with one from the appended value, not from D65.
        mRgbColor = assignEstimatedRgbColorValue(labValue);
    }
    
    /**
     * Packs L, a and b into an array and converts it to sRGB through BabyPrism.
     */
    private CERgbColor assignEstimatedRgbColorValue(CELabColor color){
        double[] temp = new double[3];
        temp[0] = color.getL();
        temp[1] = color.getA();
        temp[2] = color.getB();
        if(mBabyPrism == null)
            mBabyPrism = new BabyPrism();
        return new CERgbColor(mBabyPrism.getRgbsFromLab(CEColorSpace.SRGB, temp));

    }
    
    private CERgbColor assignEstimatedRgbColorValue(CESpectralColor color){
        // Vectors of six or eight coordinates go to XamsConverter with mParameters; any other
        // length goes through BabyPrism's device-spectral routine.
        if(color.getCoordinates().length == 6 || color.getCoordinates().length == 8)
        {
            return XamsConverter.retrieveRgbFromLab(mParameters, color);
        }
        else{
            if(mBabyPrism == null)
                mBabyPrism = new BabyPrism();
            
            return new CERgbColor(mBabyPrism.jniGetEstimatedRgbFromDeviceSpectrals(color.getCoordinates()));
        }
        
   }
    
    CESpectralColor getProtectedSpectralColorValue() {
        
        ByteBuffer temp = ByteBuffer.wrap(mSpectralValueBytes); 
        
        return new CESpectralColor(Encryption.getInstance().decryptSpectrals(temp, 1));       
  }
    
    CELabColor getProtectedOriginalLabColorValue(CEIlluminantType illuminant){
        // Requesting A or D50 needs two or three entries in the list, or get throws
        // IndexOutOfBoundsException; other illuminants fall through to null.
        switch(illuminant){
            case D65: {return getOriginalLabColorValues().get(0);}
            case A: {return getOriginalLabColorValues().get(1);}
            case D50: {return getOriginalLabColorValues().get(2);}
        }
        
        return null;
    }
    
    CELabColor getProtectedCorrectedLabColorValue(CEIlluminantType illuminant){
        switch(illuminant){
            case D65: {return getCorrectedLabColorValues().get(0);}
            case A: {return getCorrectedLabColorValues().get(1);}
            // The corrected list has no D50 entry, so D50 returns null here.
            case D50: {return null;}
        }
        
        return null;
    }
    
    ArrayList<CELabColor> getOriginalLabColorValues(){
        return Encryption.getInstance().decryptLabs(mLabValuesBytes, mNumberOfOriginalIlluminants);
    }
    
    ArrayList<CELabColor> getCorrectedLabColorValues(){
        return Encryption.getInstance().decryptLabs(mLabValuesBytesCorrected, mNumberOfCorrectedIlluminants);
    }


}
