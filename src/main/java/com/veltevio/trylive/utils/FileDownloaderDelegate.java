/*
 * Receives the requested URLs with their local paths once downloading ends.
 */
package com.veltevio.trylive.utils;

import android.net.Uri;

import java.net.URL;

public interface FileDownloaderDelegate {
    void onFilesDownloaded(URL[] urls, Uri[] localPaths);
}
