/*
 * Receives the requested URLs with their cached paths and decoded, possibly scaled, bitmaps.
 */
package com.veltevio.trylive.utils;

import android.graphics.Bitmap;
import android.net.Uri;

import java.net.URL;

public interface ImageDownloaderDelegate {
    void onImagesDownloaded(URL[] url, Uri[] localPath, Bitmap[] localBitmap);
}
