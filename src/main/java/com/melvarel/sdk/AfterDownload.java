package com.melvarel.sdk;

import android.graphics.Bitmap;

/**
 * Receives a downloaded image, or null when the download failed.
 */
public interface AfterDownload {
    /**
     * Check for null before use; a failed download passes null.
     */
    void onAfterDownload(Bitmap image);
}
