/*
 * Holds calibration arrays, cloud file details, user tokens and the last cloud error for one
 * device, shared through a lazily created single instance. storeCloudDeviceData writes the version
 * and the six calibration arrays to a private app file as tagged records, each a UTF key followed
 * by its payload. getPreviouslyStoredCloudData reads them into a fresh object and loadStoredData
 * reads them into the shared one; both pass each key through handleDataType. Tokens, user id and
 * the file name, URL and id live only in memory.
 */
package com.fendador.ucpsdk;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CloudDeviceData {

    public static final String DATA_TAG = "data";
    private static final String LOG_TAG = CloudDeviceData.class.getSimpleName();

    public static final String ACCESS_TOKEN = "access_token";
    public static final String ID = "id";
    public static final String REFRESH_TOKEN = "refresh_token";
    /**
     * Overwritten as a whole on each store, since openFileOutput in MODE_PRIVATE truncates an
     * existing file; both load methods read this same name.
     */
    private static final String CLOUD_DATA_FILE_NAME = "cloud_data.txt";
    /**
     * Created on the first getInstance call. Because the constructor is private, other objects
     * come only from getPreviouslyStoredCloudData, whose result is a separate copy.
     */
    private static CloudDeviceData mInstance;
    /**
     * This key, the other array keys and VERSION are also the record tags in the stored file, so
     * changing one of their values stops older files from loading that field.
     */
    public static final String FLOAT_PARAMS = "floatParams";
    public static final String INT_PARAMS = "intParams";
    public static final String BLACK_OFFSET = "blackOffset";
    public static final String RGB_GAINS = "RGBGains";
    public static final String SPECTRAL_SENSITIVITY = "spectralSensitivity";
    public static final String FLASH_CALIBRATION = "flashMeasurement";
    public static final String USER = "user";
    public static final String EXPIRATION = "expire_in";
    public static final String VERSION = "version";

    /**
     * Device specific
     */
    public double mSpectralSensitivity[];
    public double mFlashCalibration[];
    public double mBlackOffsets[];
    public double mRgbGains[];
    public int mCorrectionInts[];
    public double mCorrectionFloats[];

    /**
     * User specific
     */
    public String mAccessToken;
    public String mDeviceName;
    public String mRefreshToken;
    public String mUserId;
    public int mExpirationTime;

    /**
     * File id information
     */

    public int mFileVersion = -1;
    public String mFileName;
    public String mFileUrl;
    public String mFileId;
    public Context mContext;

    /**
     * Holds onto the most recent error for the cloud server
     */
    public UcpException mException;

    /**
     * Returns the same object on every call after the first, so data set by the assign methods and
     * by loadStoredData is seen by every caller.
     */
    public static CloudDeviceData getInstance(){
        if(mInstance == null){
            mInstance = new CloudDeviceData();
        }
        return mInstance;
    }

    private CloudDeviceData() {
    }

    /**
     * Use when the originating cloud data came bundled together
     **/
    public void assignCloudData(double spectralSensitivity[], double flashCalibration[], double blackOffsets[],
                                double rgbGains[], int intParams[], double floatParams[]){
        // The arrays are kept by reference, not copied, so later changes by the caller show up
        // here and in the next store.
        mSpectralSensitivity = spectralSensitivity;
        mFlashCalibration = flashCalibration;
        mBlackOffsets = blackOffsets;
        mRgbGains = rgbGains;
        mCorrectionInts = intParams;
        mCorrectionFloats = floatParams;
    }

    public void assignCloudFileInformation(String fileName,String dataUrl,String id,int version){
        this.mFileName = fileName;
        this.mFileUrl = dataUrl;
        this.mFileId = id;
        this.mFileVersion = version;
    }

    /**
     * storeCloudDeviceData writes none of these values, so they are lost when the process ends
     * unless set again.
     */
    public void assignUserInformation(String accessToken, String refreshToken, String userId, int expirationTime){
       this.mAccessToken = accessToken;
       this.mRefreshToken = refreshToken;
       this.mUserId = userId;
       this.mExpirationTime = expirationTime;
    }

    /**
     * Builds a new object from the stored file and leaves both this object and the shared instance
     * unchanged.
     */
    public CloudDeviceData getPreviouslyStoredCloudData(Context context) {
        CloudDeviceData data = new CloudDeviceData();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(CLOUD_DATA_FILE_NAME);
            DataInputStream input = new DataInputStream(fis);
            // Reads tagged records until the stream reports no bytes left. A file with no records
            // yields an object with only defaults, such as version -1.
            while (input.available() > 0) {
                String key = input.readUTF();
                handleDataType(key, data, input);
            }
            fis.close();
        } catch (final Exception e) {
            // Any failure, including a missing file, a truncated record or a negative stored
            // length, discards what was read so far and returns null.
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
        return data;
    }

    public void storeCloudDeviceData(Context context) {
        try (FileOutputStream fos = context.openFileOutput(CLOUD_DATA_FILE_NAME, Context.MODE_PRIVATE)) {
            DataOutputStream output = new DataOutputStream(fos);
            // -1 is the field's initial value and 0 is also skipped. For either, no VERSION record
            // is written and a later load keeps -1.
            if (mFileVersion != -1 && mFileVersion != 0) {
                output.writeUTF(VERSION);
                output.writeInt(mFileVersion);
            }
            if (mSpectralSensitivity != null) {
                output.writeUTF(SPECTRAL_SENSITIVITY);
                writeDoubles(output, mSpectralSensitivity);
            }
            if (mFlashCalibration != null) {
                output.writeUTF(FLASH_CALIBRATION);
                writeDoubles(output, mFlashCalibration);
            }
            if (mBlackOffsets != null) {
                output.writeUTF(BLACK_OFFSET);
                writeDoubles(output, mBlackOffsets);
            }

            if (mRgbGains != null) {
                output.writeUTF(RGB_GAINS);
                writeDoubles(output, mRgbGains);
            }
            if (mCorrectionFloats != null) {
                output.writeUTF(FLOAT_PARAMS);
                writeDoubles(output, mCorrectionFloats);
            }
            if (mCorrectionInts != null) {
                output.writeUTF(INT_PARAMS);
                writeInts(output, mCorrectionInts);
            }
            // On a write error the stream is still closed, but the file may be left truncated. The
            // next load then stops at the truncated record, and getPreviouslyStoredCloudData
            // returns null.
            fos.close();
        } catch (Exception e) {
            // The error is only printed; callers get no sign that the store failed.
            e.printStackTrace();
        }
    }

    /**
     * While this is non-null, extractColorFromFlashPairImagery throws it before doing any work;
     * passing null clears it.
     */
    public void setUcpException(UcpException ucpException) {
        mException = ucpException;
    }

    public UcpException getUcpException() {
        return mException;
    }

    /**
     * Fills the shared instance from getInstance, not necessarily this object, and swallows every
     * exception. Fields read before a failure keep their new values and the rest keep their old
     * ones.
     */
    public void loadStoredData(Context context) {
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(CLOUD_DATA_FILE_NAME);
            DataInputStream input = new DataInputStream(fis);
            while (input.available() > 0) {
                String str = input.readUTF();
                handleDataType(str, mInstance, input);
            }
            fis.close();
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Simple case statement to handle various data types
     *
     * @param str
     * @param data
     * @param input
     * @throws IOException
     */
    private void handleDataType(String str, CloudDeviceData data, DataInputStream input) throws
            IOException {
        // Each case reads exactly the payload that storeCloudDeviceData writes after that key, so
        // the stream stays aligned for the next readUTF.
        switch (str) {
            case VERSION:
                data.mFileVersion = input.readInt();
                break;
            case BLACK_OFFSET:
                data.mBlackOffsets = readDoubles(input);
                break;
            case RGB_GAINS:
                data.mRgbGains = readDoubles(input);
                break;
            case SPECTRAL_SENSITIVITY:
                data.mSpectralSensitivity = readDoubles(input);
                break;
            case FLASH_CALIBRATION:
                data.mFlashCalibration = readDoubles(input);
                break;
            case FLOAT_PARAMS:
                data.mCorrectionFloats = readDoubles(input);
                break;
            case INT_PARAMS:
                data.mCorrectionInts = readInts(input);
                break;
            default:
                break;
        }
    }

    /**
     * Writes a 4-byte count, then 8 bytes per value. Three RGB gains, after the key "RGBGains"
     * (2-byte length plus 8 bytes), take 10 + 4 + 24 = 38 bytes.
     */
    private void writeDoubles(DataOutputStream output, double doubles[]) throws IOException {
        output.writeInt(doubles.length);
        for (int i = 0; i < doubles.length; i++) {
            output.writeDouble(doubles[i]);
        }
    }

    private double[] readDoubles(DataInputStream input) throws IOException {
        // The count comes from the file. A negative value throws NegativeArraySizeException, and
        // too few following bytes throw EOFException.
        int length = input.readInt();
        double doubles[] = new double[length];
        for (int i = 0; i < doubles.length; i++) {
            doubles[i] = input.readDouble();
        }
        return doubles;
    }


    private void writeInts(DataOutputStream output, int ints[]) throws IOException {
        output.writeInt(ints.length);
        for (int i = 0; i < ints.length; i++) {
            output.writeInt(ints[i]);
        }
    }

    private int[] readInts(DataInputStream input) throws IOException {
        int length = input.readInt();
        int ints[] = new int[length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = input.readInt();
        }
        return ints;
    }

}
