/*
 * Plain record of a cloud item's dates, identifier, version, metadata and file name. The
 * constructor stamps the creation date with the current time and starts an empty metadata map, and
 * mVersion starts at 1. Both parseJson overloads and convertJsonToDate return null for any input.
 */
package com.fendador.coloreyesdk;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

class CloudObject {

    private static final DateFormat mDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    public Date mCreatedDate;
    public Date mUpdatedDate;
    public String mIdentifier;
    public int mVersion = 1;
    public HashMap<String, String> mMetadata;
    public String mCloudFileName;
    public CloudObject() {
        mCreatedDate = Calendar.getInstance().getTime();
        mMetadata = new HashMap<String, String>();
    }
    public static CloudObject parseJson(ArrayList<HashMap<String, String>> json) {
        return null;
    }

    public static CloudObject parseJson(HashMap<String, String> json) {
        return null;
    }

    public Date convertJsonToDate(String date) {
        return null;
    }
}
