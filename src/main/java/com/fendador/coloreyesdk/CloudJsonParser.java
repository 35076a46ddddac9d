/*
 * Parses the cloud service's JSON replies with Android's JsonReader and stores the results in the
 * CloudDeviceData singleton rather than returning them. Each public entry point wraps the stream
 * as UTF-8, hands it to one private reader method, and closes the reader in a finally block. The
 * login reply supplies tokens, user id and expiry, the file listing supplies the first file's
 * name, id, url and version, and the file body supplies calibration arrays. Each reader walks one
 * object, takes known keys whose value is not JSON null, and skips everything else so the token
 * stream stays balanced.
 */
package com.fendador.coloreyesdk;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import com.fendador.ucpsdk.CloudDeviceData;
import com.fendador.ucpsdk.UcpException;
import com.fendador.ucpsdk.UcpExceptionType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class CloudJsonParser {
    /**
     * Building blocks for request URLs, query strings and headers, plus JSON key names used when
     * talking to the cloud API.
     */
    public static final String JSON_API_KEY_URL = "/api/1/";
    public static final String JSON_URL_SEPARATOR = "/";
    public static final String JSON_FIELD_SEPARATOR = "=";
    public static final String JSON_ACTION_URL_SEPARATOR = "?";
    public static final String JSON_QUERY_SEPARATOR = "&";
    public static final String JSON_CONTENT_TYPE = "Content-Type";
    public static final String JSON_APPLICATION_TYPE = "application/json";
    public static final String JSON_FIELD = "field";
    public static final String JSON_ACTION_LOGIN_QUERY = "auth/anon";
    public static final String JSON_ACTION_FILE_QUERY = "files";
    /**
     * A regular expression matching runs of whitespace, meant to be paired with the "+"
     * replacement below.
     */
    public static final String JSON_SPACE_CHARACTER = "\\s+";
    public static final String JSON_SPACE_REPLACEMENT_CHARACTER = "+";
    public static final String JSON_CONTENT_LENGTH = "Content-Length";
    public static final String JSON_METADATA_DEVICE_TAG = "metadata.device";
    public static final String JSON_FILE_DOWNLOAD_HEADER = "filedata";
    public static final String JSON_FILE_TYPE_HEADER = "type";
    public static final String JSON_DEVICE_HEADER = "q";
    public static final String JSON_ID_DATA = "id";
    public static final String JSON_FILE_TYPE = "e";
    public static final String JSON_FILE_DATA = "data";


    /**
     * The returned value is the CloudDeviceData singleton after readMessage has stored the user
     * information in it, not a new object. Closing the JsonReader also closes the wrapped
     * InputStreamReader and stream.
     */
    public CloudDeviceData readCloudObjectFromJsonStream(Context context, InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            readMessage(context, reader);
            return CloudDeviceData.getInstance();
        } finally {
            reader.close();
        }
    }

    /**
     * Neither argument is read; the result is always a new CloudUserInfo with default field
     * values.
     */
    public CloudUserInfo readCloudUserInfo(Context context, String deviceName) {
        return new CloudUserInfo();
    }

    /**
     * A DEVICE_NOT_SUPPORTED UcpException from readFileInfo propagates to the caller only after
     * the finally block has closed the reader.
     */
    public void readCloudFileInfoFromJsonStream(Context context, InputStream in) throws UcpException, IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            readFileInfo(context, reader);
        } finally {
            reader.close();
        }
    }

    public void readCloudFileFromJsonStream(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            readFile(reader);
        } finally {
            reader.close();
            if(in != null){
                in.close();
            }
        }
    }

    /**
     * Only the first object of the data array is read; any further entries are skipped.
     */
    private void readFileInfo(Context context, JsonReader reader) throws UcpException, IOException {
        CloudFile file = new CloudFile();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A "data" key holding null falls through to skipValue, so nothing is parsed and the
            // file fields stay at CloudFile's defaults.
            if (name.equals(JSON_FILE_DATA) && reader.peek() != JsonToken.NULL) {
                reader.beginArray();
                // An empty list means the cloud has no file for this device, so the parse stops
                // with DEVICE_NOT_SUPPORTED instead of failing on beginObject.
                if (reader.peek() == JsonToken.END_ARRAY) {
                    UcpException exception = new UcpException("Device not supported.", UcpExceptionType.DEVICE_NOT_SUPPORTED,
                          Thread.currentThread().getStackTrace());
                    throw exception;
                }
                // The first array element must be an object; for example,
                // {"data":[{"name":"a","id":"7","url":"u","x":1},{...}]} yields name a, id 7 and
                // url u, skips x, and ignores the second element.
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                        file.mFileName = reader.nextString();
                    } else if (name.equals(JSON_ID_DATA) && reader.peek() != JsonToken.NULL) {
                        file.mFileId = reader.nextString();
                    } else if (name.equals("url") && reader.peek() != JsonToken.NULL) {
                        file.mFileUrl = reader.nextString();
                    } else if (name.equals(CloudDeviceData.VERSION) && reader.peek() != JsonToken.NULL) {
                        // The version must be an int-representable number; nextInt throws
                        // NumberFormatException for a value such as 1.5.
                        file.mVersion = reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // The remaining array elements are consumed so that endArray finds the closing
                // bracket.
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Keys that were missing or null leave the matching CloudFile fields as the constructor
        // set them, and those values are passed on unchanged.
        CloudDeviceData.getInstance().assignCloudFileInformation(file.mFileName, file.mFileUrl, file.mFileId, file.mVersion);
    }

    /**
     * Each recognised key fills one array, and an absent or null key leaves its array null. All
     * six values, nulls included, go to assignCloudData in a single call after the object closes.
     */
    private void readFile(JsonReader reader) throws IOException {
        double spectralSensitivity[] = null;
        double flashMeasurement[] = null;
        double blackOffset[] = null;
        double rgbGains[] = null;
        int intParams[] = null;
        double floatParams[] = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(CloudDeviceData.SPECTRAL_SENSITIVITY) && reader.peek() != JsonToken.NULL) {
                spectralSensitivity = readDoublesArray(reader);
            } else if (name.equals(CloudDeviceData.FLASH_CALIBRATION) && reader.peek() != JsonToken.NULL) {
                flashMeasurement = readDoublesArray(reader);
            } else if (name.equals(CloudDeviceData.BLACK_OFFSET) && reader.peek() != JsonToken.NULL) {
                blackOffset = readDoublesArray(reader);
            } else if (name.equals(CloudDeviceData.RGB_GAINS) && reader.peek() != JsonToken.NULL) {
                rgbGains = readDoublesArray(reader);
            } else if (name.equals(CloudDeviceData.INT_PARAMS) && reader.peek() != JsonToken.NULL) {
                intParams = readIntArray(reader);
            } else if (name.equals(CloudDeviceData.FLOAT_PARAMS) && reader.peek() != JsonToken.NULL) {
                floatParams = readDoublesArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        CloudDeviceData.getInstance().assignCloudData(spectralSensitivity, flashMeasurement, blackOffset, rgbGains, intParams, floatParams);
    }

    /**
     * Only keys inside the nested "data" object are read. A missing key leaves its token or uid
     * null and the expiration at 0.
     */
    private void readMessage(Context context, JsonReader reader) throws IOException {
        int expirationTime = 0;
        String access_token = null;
        String uid = null;
        String refresh_token = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(JSON_FILE_DATA) && reader.peek() != JsonToken.NULL) {
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals(CloudDeviceData.ACCESS_TOKEN) && reader.peek() != JsonToken.NULL) {
                        access_token = reader.nextString();
                    } else if (name.equals(CloudDeviceData.REFRESH_TOKEN) && reader.peek() != JsonToken.NULL) {
                        refresh_token = reader.nextString();
                    } else if (name.equals(CloudDeviceData.USER) && reader.peek() != JsonToken.NULL) {
                        uid = readUserId(reader);
                    } else if (name.equals(CloudDeviceData.EXPIRATION) && reader.peek() != JsonToken.NULL) {
                        // nextString also accepts a JSON number, so the expiry may arrive as 3600
                        // or "3600". A non-numeric string makes Integer.parseInt throw
                        // NumberFormatException, which propagates out of the parse.
                        expirationTime = Integer.parseInt(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        CloudDeviceData.getInstance().assignUserInformation(access_token, refresh_token, uid, expirationTime);
    }

    /**
     * Values are collected in a list first because the array length is unknown until endArray, and
     * then unboxed. An empty JSON array gives a zero-length array, not null.
     */
    private double[] readDoublesArray(JsonReader reader) throws IOException {
        List<Double> doubles = new ArrayList<Double>();
        reader.beginArray();
        while (reader.hasNext()) {
            doubles.add(reader.nextDouble());
        }
        reader.endArray();
        double doublesArray[] = new double[doubles.size()];
        for (int i = 0; i < doubles.size(); i++) {
            doublesArray[i] = doubles.get(i);
        }
        return doublesArray;
    }

    /**
     * Every element must fit exactly in an int; nextInt throws NumberFormatException for an entry
     * such as 2.5 or one beyond the int range.
     */
    private int[] readIntArray(JsonReader reader) throws IOException {
        List<Integer> ints = new ArrayList<Integer>();
        reader.beginArray();
        while (reader.hasNext()) {
            ints.add(reader.nextInt());
        }
        reader.endArray();
        int intArray[] = new int[ints.size()];
        for (int i = 0; i < ints.size(); i++) {
            intArray[i] = ints.get(i);
        }

        return intArray;
    }

    /**
     * Returns the user's "id", or null if the object has none. The id is read without a null
     * check, so an explicit JSON null there makes nextString throw.
     */
    private String readUserId(JsonReader reader) throws IOException {
        String uid = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(JSON_ID_DATA)) {
                uid = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return uid;
    }
}
