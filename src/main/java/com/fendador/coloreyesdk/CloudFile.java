package com.fendador.coloreyesdk;

/**
 * One entry of the cloud's file listing for a device: its name, id, download URL and version.
 */
class CloudFile {
    /**
     * Fields start as null and 0 until set; nothing here checks them.
     */
    String mFileName;
    String mFileId;
    String mFileUrl;
    int mVersion;
}
