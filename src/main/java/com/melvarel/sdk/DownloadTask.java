/*
 * Fetches an image over a blocking HttpURLConnection and decodes it into a Bitmap, returning null
 * after logging under the SM_SDK tag when any exception is thrown.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Internal use only. Downloads an image; to be called off the main thread.
 */
class DownloadTask {
    public Bitmap doInBackground(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Try-with-resources closes the stream before the finally block disconnects;
            // decodeStream can also give null for data it cannot decode, without an exception.
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error downloading image " + url, e);
            return null;
        }
    }
}
