package com.veltevio.trylive.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * File path generator<br>
 * The file path base is the application path<br>
 * We don't use the getExternalFilesDir method
 */
public class Base64FilePathGenerator implements FilePathGenerator
{

    private final int MAX_FILE_NAME_LENGHT = 64;
    private Context context;

    public Base64FilePathGenerator(Context context)
    {
        this.context = context;
    }

    public Uri generatePath(URL url) throws UnsupportedEncodingException{
        // URL-safe Base64 without line breaks, so the name holds no '/' or newline.
        String name = Base64.encodeToString(url.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        int len = name.length();
        // Keeps the last 64 characters, e.g. a 100-character name keeps characters 36 to 99;
        // different URLs with the same tail map to the same file.
        if(len >= MAX_FILE_NAME_LENGHT)
            name = name.substring(len - MAX_FILE_NAME_LENGHT, len);

        return Uri.parse(context.getFilesDir() + "/" + name);
    }
}
