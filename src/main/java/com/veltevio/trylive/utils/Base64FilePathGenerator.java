package com.veltevio.trylive.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.UUID;

/**
 * File path generator<br>
 * The file path base is the application path<br>
 * We don't use the getExternalFilesDir method
 */
public class Base64FilePathGenerator implements FilePathGenerator
{

    private final int MAX_FILE_NAME_LENGTH = 64;
    private Context context;

    public Base64FilePathGenerator(Context context)
    {
        this.context = context;
    }

    public Uri generatePath(URL url) throws UnsupportedEncodingException{
        // URL-safe Base64 without line breaks, so the name holds no '/' or newline.
        String name = Base64.encodeToString(url.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        int len = name.length();
        // A name of 64 characters or more is replaced by a name-based UUID of the whole URL, so
        // URLs that share a long tail still map to files of their own.
        if(len >= MAX_FILE_NAME_LENGTH)
            name = UUID.nameUUIDFromBytes(url.toString().getBytes("UTF-8")).toString();

        return Uri.parse(context.getFilesDir() + "/" + name);
    }
}
