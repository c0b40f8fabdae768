/*
 * Maps a remote URL to the local Uri where its download is cached.
 */
package com.veltevio.trylive.utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URL;

public interface FilePathGenerator
{
    public Uri generatePath(URL url) throws UnsupportedEncodingException;
}
