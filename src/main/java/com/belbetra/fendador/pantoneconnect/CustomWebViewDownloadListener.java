package com.belbetra.fendador.pantoneconnect;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

/**
 * A Class to handle automatically saving a PNG file when the user clicks download from the WebPage.
 */
public class CustomWebViewDownloadListener implements DownloadListener {

    private ContentResolver mContentResolver;

    private CustomWebViewDownloadListener() {

    }

    /**
     * The resolver is kept to write images into the system image store.
     */
    public CustomWebViewDownloadListener(final ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        //Save PNG Files

        final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        // Only PNG data URLs are handled; anything else is ignored.
        if (mimetype.equals("image/png") && url.startsWith("data:image/png;base64,")) {
            // Removing the data URL's prefix leaves the Base64 payload.
            final String base64EncodedImage = url.replace("data:image/png;base64,", "");
            final byte[] imageAsBytes = Base64.decode(base64EncodedImage.getBytes(), Base64.DEFAULT);
            // decodeByteArray returns null if the bytes are not a decodable image.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

            // The name is guessed from the URL, content disposition and MIME type, and the
            // description is fixed.
            MediaStore.Images.Media.insertImage(
                    mContentResolver,
                    bitmap,
                    filename,
                    "Palette saved from PantoneConnect"
            );
        }
    }

}
