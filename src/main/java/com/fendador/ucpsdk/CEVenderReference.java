package com.fendador.ucpsdk;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Class contains the reference data, for example the vendor custom reference data.
 */
public class CEVenderReference implements CEVendorReferenceDataSource {

    /**
     * Left empty if parsing fails, because the constructor throws before this method is used.
     */
    ArrayList<CEVendorColor> mVendorColorList = new ArrayList<CEVendorColor>();   // constructor will populate, getMethod will return

    private CEVenderReference(){

    }

    /**
     * Specify the vendor reference data file to use.
     *
     * The file is looked up in the Assets directory first, and can be in an arbitrary
     * collection of subfolders, to be specified in strFileName. If it is not found there,
     * strFileName is used as a full path. The ".cevd" extension is appended if missing.
     *
     * @param assets The asset manager used to open the file from Assets
     * @param strFileName The file name in Assets, prepended with path, or a full file path
     * @throws UcpException Throws exceptions if the vendor reference file cannot be found or cannot be parsed
     */

    public CEVenderReference(AssetManager assets, String strFileName) throws UcpException {
        //If the file could not be read from the assets, try it as a full path.
        boolean parseError = false;
        // Tries the assets first. Only a file missing there triggers a retry from the file system;
        // a file found but corrupt is reported as it is.
        try {
            parseProductReferenceFile(assets, strFileName);
        }
        catch (UcpException e){
            if (e.getExceptionType() != UcpExceptionType.VENDOR_DATABASE_FILE_NOT_FOUND)
                throw e;
            parseError = true;
            Log.d("UniversalColorPickerSDK", "File not found in assets directory, checking at full path to target.");
        }
        if(parseError) {
            // Errors from this second attempt reach the caller, so the error type reported
            // reflects the full-path lookup.
            parseProductReferenceFileFromFullPathFile(strFileName);
        }
    }

    private void parseProductReferenceFileFromFullPathFile(String strFileName) throws UcpException {
        parseProductReferenceFile(null, strFileName);
    }

    private void parseProductReferenceFile(AssetManager assets, String strFileName ) throws UcpException {
        BufferedReader bufferedReader = null;
        try {
            // Appends ".cevd" once, so that a name with or without the extension opens the same
            // file.
            if(!strFileName.endsWith(".cevd"))
                strFileName= strFileName + ".cevd";

            BufferedInputStream bis = null;
            if (assets == null)
                bis = new BufferedInputStream(new FileInputStream(strFileName));
            else
                bis = new BufferedInputStream(assets.open(strFileName));

            // Sizes the buffer with available() and uses a single read. This assumes the whole
            // file is available in that one call.
            byte[] encryptedBytes = new byte[bis.available()];
            bis.read(encryptedBytes);
            bis.close();

            // Decrypts the whole file before any of it is read as text.
            byte[] in = EncryptionSecure.getInstance().decryptFile(encryptedBytes);

            InputStream inputStream = new ByteArrayInputStream(in);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            // The header line selects the parser; files without a known header are parsed from the start
            String databaseType = bufferedReader.readLine();
            // Throws a NullPointerException on empty decrypted content. That is caught below and
            // reported as VENDOR_DATABASE_CORRUPT.
            if (databaseType.toUpperCase().equals("COLOREYE.DATABASE")) {
                VendorDatabaseColorEyeParser vendorDatabaseColorEyeParser = new VendorDatabaseColorEyeParser();
                mVendorColorList = vendorDatabaseColorEyeParser.parse(bufferedReader);
            }
            else if (databaseType.toUpperCase().equals("XAMS.DATABASE")) {
                VendorDatabaseXamsParser vendorDatabaseXamsParser = new VendorDatabaseXamsParser();
                mVendorColorList = vendorDatabaseXamsParser.parse(bufferedReader);
            }
            else {
                // re-parse file
                inputStream = new ByteArrayInputStream(in);
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                VendorDatabaseUcpParser vendorDatabaseUcpParser = new VendorDatabaseUcpParser();
                mVendorColorList = vendorDatabaseUcpParser.parse(bufferedReader);
            }

        } catch (FileNotFoundException e) {
            throw new UcpException(e.getLocalizedMessage(),
                    UcpExceptionType.VENDOR_DATABASE_FILE_NOT_FOUND,
                    e.getStackTrace());
        } catch (Exception e) {
            throw new UcpException(e.getLocalizedMessage(),
                    UcpExceptionType.VENDOR_DATABASE_CORRUPT,
                    e.getStackTrace());
        } finally {
            // Only the final reader is closed. The readers are backed by a byte array, so nothing
            // is left open.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }

    }



    @Override
    public ArrayList<CEVendorColor> getVendorColors() {
        return mVendorColorList;
    }
}
