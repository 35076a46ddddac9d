/*
 * Reads a tab-separated XAMS vendor database into a list of CEVendorColor objects. parse reads
 * header lines until "#", requires "BEGIN_DATA" next, then passes each line to handleDataEntryLine
 * until "END_DATA". Header lines set the version and parameter key names on this instance, and the
 * correction matrices and measurement type in static CEVendorColor fields. The version picks the
 * spectral count per row: 6, 8 or 16 for versions 1 to 3. A row is the name, then the spectral
 * values, then one value per KEY_NAMES entry.
 */
package com.fendador.ucpsdk;

import com.fendador.xritecolorclasses.CESpectralColor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class VendorDatabaseXamsParser
{
    /*package*/ static final String XAMS_DB_FILE_TYPE = "XAMS.DATABASE";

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
     * Static and rewritten by handleDataEntryLine from the version, so the value persists across
     * rows, instances and later parses. 36 and 37 apply only until a row of version 1 to 3 is
     * seen.
     */
    private static int NUMBER_OF_SPECTRALS = 36;
    private static int PARAMETER_INDEX = 37;

    private int mVersion;
    /**
     * Sized for each row from NUMBER_OF_SPECTRALS, so versions 1 to 3 hold 6, 8 or 16 values.
     */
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

            // Only an exact "#" ends the header. Any other line, blank included, must be a known
            // key or initializeHeaderWithInput throws.
            if (currentLine.equals(HEADER_END_SEQUENCE)) {
                break;
            }

            initializeHeaderWithInput(currentLine);
        }

        // A null from readLine fails equals here, so a file ending right after the header gives
        // UcpException.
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
        // Trailing empty tokens are dropped, so "VERSION\t" yields one token and reading index 1
        // throws ArrayIndexOutOfBoundsException.
        mLineTokenizer = input.split(LINE_DELIMITER);
        mKey = mLineTokenizer[0];

        switch(conversionKey(mKey)){

            case VERSION:
                // Read before any row because the whole header precedes BEGIN_DATA. With no
                // VERSION line it stays 0.
                mVersion = Integer.parseInt(mLineTokenizer[1]);
                break;

            case KEY_NAMES:
                mParameterKeys = Arrays.copyOfRange(mLineTokenizer, 1, mLineTokenizer.length);
                break;

            case CORRECTION_MATRIX_INTS:
                // These are static CEVendorColor fields shared by every color.
                // "CORRECTION_MATRIX_INTS\t4\t7" sets {4, 7}, and a repeated key replaces the
                // array.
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

            default:
                throw new UcpException("The vendor database was corrupted.", UcpExceptionType.VENDOR_DATABASE_CORRUPT, Thread.currentThread().getStackTrace());
        }

    }

    private void handleDataEntryLine(String dataEntryLine){
        // The -1 limit keeps trailing empty tokens, so empty parameter columns at the end of a row
        // still count.
        mLineTokenizer = dataEntryLine.split(LINE_DELIMITER, -1);

        // Parameters start one past the last spectral token: for version 2, tokens 1 to 8 are
        // spectral and parameters start at 9. Any other version, including 0 when VERSION is
        // absent, changes neither static count nor CEVendorColor.mNumberOfSpectrals.
        if(mVersion == 1) {
            NUMBER_OF_SPECTRALS = 6;
            PARAMETER_INDEX = 7;
            CEVendorColor.mNumberOfSpectrals = 6;
        }else if(mVersion == 2){
            NUMBER_OF_SPECTRALS = 8;
            PARAMETER_INDEX = 9;
            CEVendorColor.mNumberOfSpectrals = 8;
        }else if(mVersion == 3){
            NUMBER_OF_SPECTRALS = 16;
            PARAMETER_INDEX = 17;
            CEVendorColor.mNumberOfSpectrals = 16;
        }

        // A new array is made for each row, so its length always matches the count just chosen.
        mSpectralValues = new double[NUMBER_OF_SPECTRALS];
        for (int i = 1; i <= NUMBER_OF_SPECTRALS; i++) {
            mSpectralValues[i - 1] = Double.parseDouble(mLineTokenizer[i]);
        }

        mSpectralColorValue = new CESpectralColor(mSpectralValues);

        mVendorColor = new CEVendorColor(mLineTokenizer[0], mSpectralColorValue);

        // Parameters pair with KEY_NAMES by position. Version 1 with two keys reads tokens 7 and
        // 8, so the row needs at least 9 tokens, and KEY_NAMES must be in the header.
        mParameterIndex = PARAMETER_INDEX;
        for (String parameterKey : mParameterKeys) {
            mParameters.put(parameterKey, mLineTokenizer[mParameterIndex]);
            mParameterIndex++;
        }

        mVendorColor.addParameters(mParameters);
        mVendorColorList.add(mVendorColor);
        // Cleared so the next row starts with an empty map.
        mParameters.clear();

    }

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
