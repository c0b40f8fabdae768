/*
 * Fetches a URL into a local file chosen by a FilePathGenerator and treats that file as a cache.
 * downloadFileIfNeeded skips the network when isFileValid finds the file younger than the validity
 * period; otherwise downloadFile overwrites it. The calls block, so the downloader tasks run them
 * from doInBackground.
 */
package com.veltevio.trylive.utils;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class SyncFileDownloader {
    /**
     * 30 × 24 × 3600 × 1000 = 2,592,000,000 milliseconds.
     */
    public static long DEFAULT_VALIDITY_PERIOD = 2592000000L ; // 30 days

    private FilePathGenerator pathGenerator;
    private long validityPeriod;

    public SyncFileDownloader(Context context)
    {
        pathGenerator = new Base64FilePathGenerator(context);
        validityPeriod = DEFAULT_VALIDITY_PERIOD;
    }

    public SyncFileDownloader(FilePathGenerator pathGenerator)
    {
        this.pathGenerator = pathGenerator;
        validityPeriod = DEFAULT_VALIDITY_PERIOD;
    }

    public void setValidityPeriod(long period){
        validityPeriod = period;
    }

    public long getValidityPeriod(){
        return validityPeriod;
    }


    public Uri downloadFileIfNeeded(URL url) throws UnsupportedEncodingException {
        Uri path = pathGenerator.generatePath(url);
        // The path is returned even when the download failed, because downloadFile reports errors
        // only by printing them.
        if(!isFileValid(path)) downloadFile(url, path);
        return path;
    }

    public static void downloadFile(URL url, Uri path){
        // The Uri's string form is used as a plain file path, which matches the paths
        // Base64FilePathGenerator builds from getFilesDir.
        File file = new File(path.toString());
        InputStream input = null;
        OutputStream output = null;
        try
        {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoInput(true);
            c.connect();

            input = new BufferedInputStream(c.getInputStream());

            output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            int count;

            // Copies 1024 bytes at a time until read returns -1 at the end of the stream.
            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A partly written file would pass for a valid cache, so it is dropped.
            try {
                if (output != null) { output.close(); file.delete(); }
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isFileValid(Uri local){
        File file = new File(local.toString());
        if(file.exists()) {
            Date date = new Date();
            // Age in milliseconds since the last write. With the default period, a file 31 days
            // old gives a diff above 2,592,000,000, so it is downloaded again. A period of zero or
            // less forces a download every time.
            long diff = date.getTime() - file.lastModified();
            if(diff < validityPeriod) return true;
        }
        return false;
    }

    public FilePathGenerator getPathGenerator()
    {
        return pathGenerator;
    }


}
