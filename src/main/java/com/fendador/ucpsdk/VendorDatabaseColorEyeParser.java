/*
 * Reads a tab-separated ColorEye vendor database into a list of CEVendorColor objects, one per
 * data row. parse reads header lines and passes each to initializeHeaderWithInput until a line
 * that is exactly "#". The next line must be exactly "BEGIN_DATA", and each later line goes to
 * handleDataEntryLine until "END_DATA". Header lines fill state on this instance (version,
 * parameter key names) and static fields on CEVendorColor (correction matrices, measurement type),
 * so the whole header is read before any row. Each row yields a name, 36 spectral values and one
 * value per KEY_NAMES entry.
 */
package com.fendador.ucpsdk;

import com.fendador.xritecolorclasses.CESpectralColor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class VendorDatabaseColorEyeParser
{
    /*package*/ static final String COLOR_EYE_DB_FILE_TYPE = "COLOREYE.DATABASE";

    private static final String HEADER_END_SEQUENCE = "#";
    private static final String DATA_BEGIN_SEQUENCE = "BEGIN_DATA";
    private static final String DATA_END_SEQUENCE = "END_DATA";

    private static final String DB_KEY_VERSION = "VERSION";
    private static final String DB_KEY_NAMES = "KEY_NAMES";
    private static final String DB_KEY_CORRECTION_MATRIX_INTS = "CORRECTION_MATRIX_INTS";
    private static final String DB_KEY_CORRECTION_MATRIX_FLOATS = "CORRECTION_MATRIX_FLOATS";
    private static final String DB_KEY_MEASUREMENT_TYPE = "MEASUREMENT_TYPE";

    private static final String LINE_DELIMITER = "\t";

    /**
     * Row layout: token 0 is the name and tokens 1 to 36 are the spectral values, so parameters
     * start at token 37.
     */
    private static int NUMBER_OF_SPECTRALS = 36;
    private static int PARAMETER_INDEX = 37;

    private int mVersion;
    private double[] mSpectralValues = new double[NUMBER_OF_SPECTRALS];
    private String mKey;
    private String[] mParameterKeys;
    private HashMap<String, String> mParameters = new HashMap<String, String>();
    private CEVendorColor mVendorColor;
    private CESpectralColor mSpectralColorValue;
    /**
     * Returned by parse, so a second parse on the same instance appends to the same list.
     */
    private ArrayList<CEVendorColor> mVendorColorList = new ArrayList<CEVendorColor>();
    private String[] mLineTokenizer;


    private int mParameterIndex;

    public ArrayList<CEVendorColor> parse(BufferedReader bufferedReader) throws IOException, UcpException
    {
        String currentLine;

        while (true) {
            currentLine = bufferedReader.readLine();

            // A file that ends before its end marker is truncated.
            if (currentLine == null) {
                throw new UcpException("The vendor database was corrupted.", UcpExceptionType.VENDOR_DATABASE_CORRUPT, Thread.currentThread().getStackTrace());
            }

            // Only an exact match ends the header. "# " with a trailing space reaches
            // initializeHeaderWithInput as an unknown key and throws.
            if (currentLine.equals(HEADER_END_SEQUENCE)) {
                break;
            }

            initializeHeaderWithInput(currentLine);
        }

        // With the constant on the left, a null from readLine at end of file fails equals and
        // gives UcpException instead of a NullPointerException.
        if (!DATA_BEGIN_SEQUENCE.equals(bufferedReader.readLine())) {
            throw new UcpException("The vendor database was corrupted.", UcpExceptionType.VENDOR_DATABASE_CORRUPT, Thread.currentThread().getStackTrace());
        }

        while (true) {
            currentLine = bufferedReader.readLine();

            // A file that ends before its end marker is truncated.
            if (currentLine == null) {
                throw new UcpException("The vendor database was corrupted.", UcpExceptionType.VENDOR_DATABASE_CORRUPT, Thread.currentThread().getStackTrace());
            }

            if (currentLine.equals(DATA_END_SEQUENCE)) {
                break;
            }

            handleDataEntryLine(currentLine);
        }

        return mVendorColorList;
    }


    private void initializeHeaderWithInput(String input) throws UcpException{
        // Without a limit, split drops trailing empty tokens, so "MEASUREMENT_TYPE\t" yields one
        // token and reading index 1 throws ArrayIndexOutOfBoundsException.
        mLineTokenizer = input.split(LINE_DELIMITER);
        mKey = mLineTokenizer[0];

        switch(conversionKey(mKey)){

            case VERSION:
                mVersion = Integer.parseInt(mLineTokenizer[1]);
                break;

            case KEY_NAMES:
                // "KEY_NAMES\tGloss\tBase" stores ["Gloss", "Base"], and their order fixes which
                // row columns they read.
                mParameterKeys = Arrays.copyOfRange(mLineTokenizer, 1, mLineTokenizer.length);
                break;

            case CORRECTION_MATRIX_INTS:
                // The matrices live in static CEVendorColor fields shared by every color.
                // "CORRECTION_MATRIX_INTS\t4\t7" sets them to {4, 7}, and a repeated header key
                // replaces the earlier array.
                CEVendorColor.mCorrInts = new int[mLineTokenizer.length - 1];
                for(int i = 1; i < mLineTokenizer.length; i++){
                    CEVendorColor.mCorrInts[i - 1] = Integer.parseInt(mLineTokenizer[i]);
                }
                break;

            case CORRECTION_MATRIX_FLOATS:
                CEVendorColor.mCorrDoubles = new double[mLineTokenizer.length - 1];
                for(int i = 1; i < mLineTokenizer.length; i++){
                    CEVendorColor.mCorrDoubles[i - 1] = Double.parseDouble(mLineTokenizer[i]);
                }
                break;

            case MEASUREMENT_TYPE:
                CEVendorColor.mMeasurementType = mLineTokenizer[1];
                break;

            // A blank header line splits to [""], maps to UNKNOWN and also lands here.
            default:
                throw new UcpException("The vendor database was corrupted.", UcpExceptionType.VENDOR_DATABASE_CORRUPT, Thread.currentThread().getStackTrace());
        }

    }

    private void handleDataEntryLine(String dataEntryLine){
        // The -1 limit keeps trailing empty tokens, so a row ending in empty parameter columns
        // still has one token per key.
        mLineTokenizer = dataEntryLine.split(LINE_DELIMITER, -1);

        for (int i = 1; i <= NUMBER_OF_SPECTRALS; i++) {
            // Tokens 1 to 36 go to indices 0 to 35, and a non-numeric value throws
            // NumberFormatException.
            mSpectralValues[i - 1] = Double.parseDouble(mLineTokenizer[i]);
        }
        // A XAMS database parsed earlier may have left another count in the shared field.
        CEVendorColor.mNumberOfSpectrals = NUMBER_OF_SPECTRALS;

        mSpectralColorValue = new CESpectralColor(mSpectralValues);

        mVendorColor = new CEVendorColor(mLineTokenizer[0], mSpectralColorValue);

        // Parameters pair with KEY_NAMES by position. With two keys, tokens 37 and 38 are read, so
        // the row needs at least 39 tokens. This loop relies on KEY_NAMES having been read in the
        // header.
        mParameterIndex = PARAMETER_INDEX;
        for (String parameterKey : mParameterKeys) {
            mParameters.put(parameterKey, mLineTokenizer[mParameterIndex]);
            mParameterIndex++;
        }

        mVendorColor.addParameters(mParameters);
        mVendorColorList.add(mVendorColor);
        // Cleared after use so the next row starts with an empty map.
        mParameters.clear();

    }

    /**
     * UNKNOWN lets conversionKey answer for any string, and initializeHeaderWithInput rejects it
     * through its default branch.
     */
    private enum HeaderKeys{
        VERSION,
        KEY_NAMES,
        CORRECTION_MATRIX_INTS,
        CORRECTION_MATRIX_FLOATS,
        MEASUREMENT_TYPE,
        UNKNOWN
    }
    // Maps a header key string to its HeaderKeys value; unrecognised keys map to UNKNOWN
    private HeaderKeys conversionKey(String input){
        switch (input){
            case DB_KEY_VERSION:
                return HeaderKeys.VERSION;

            case DB_KEY_NAMES:
                return HeaderKeys.KEY_NAMES;

            case DB_KEY_CORRECTION_MATRIX_INTS:
                return HeaderKeys.CORRECTION_MATRIX_INTS;

            case DB_KEY_CORRECTION_MATRIX_FLOATS:
                return HeaderKeys.CORRECTION_MATRIX_FLOATS;

            case DB_KEY_MEASUREMENT_TYPE:
                return HeaderKeys.MEASUREMENT_TYPE;
            default:
                return HeaderKeys.UNKNOWN;
        }
    }

}
