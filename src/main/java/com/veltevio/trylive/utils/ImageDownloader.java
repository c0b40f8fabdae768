/*
 * Downloads a batch of image URLs off the UI thread through SyncFileDownloader's file cache and
 * decodes each cached file into a Bitmap. Each bitmap can be scaled to a fixed size. When the
 * batch finishes, the URLs, paths and bitmaps go to the delegate, aligned by index.
 */
package com.veltevio.trylive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.URL;

public class ImageDownloader extends AsyncTask<URL, Integer, Integer> {

    /**
     * Target size for scaling; the two-argument constructor leaves both at -1, which disables
     * scaling.
     */
    private int w = -1;
    private int h = -1;
    private URL[] urls;
    private Uri[] uris;
    private Bitmap[] bitmaps;
    private ImageDownloaderDelegate delegate;
    private SyncFileDownloader syncDownloader;

    public ImageDownloader(Context context, ImageDownloaderDelegate delegate)
    {
        this.delegate = delegate;
        syncDownloader = new SyncFileDownloader(context);
    }

    public ImageDownloader(Context context, ImageDownloaderDelegate delegate, int w, int h)
    {
        this.delegate = delegate;
        syncDownloader = new SyncFileDownloader(context);
        this.w = w;
        this.h = h;

    }

    public void setValidityPeriod(long period){
        syncDownloader.setValidityPeriod(period);
    }

    public long getValidityPeriod(){
        return syncDownloader.getValidityPeriod();
    }

    protected Integer doInBackground(URL... urls) {
        int count = urls.length;
        this.urls = new URL[count];
        this.uris = new Uri[count];
        this.bitmaps = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            this.urls[i] = urls[i];

            try {
                // A cached file younger than the validity period is reused; otherwise the file is
                // fetched again.
                this.uris[i] = syncDownloader.downloadFileIfNeeded(urls[i]);
            }catch(Exception e){
                e.printStackTrace();
            }

            // decodeFile returns null when the file is absent or is not a decodable image.
            Bitmap bmp = BitmapFactory.decodeFile(this.uris[i].toString());
            // Scaling happens only when both sizes are positive; -1 keeps the decoded size. A failed
            // download leaves no file and a null bitmap, which is passed on as is.
            if (this.w > 0 && this.h > 0 && bmp != null)
                this.bitmaps[i] = Bitmap.createScaledBitmap(bmp, w, h, true);
            else this.bitmaps[i] = bmp;
            publishProgress(i + 1);
            // Cancelling stops the batch, and the slots not reached stay null.
            if(isCancelled()) break;
        }
        return count;
    }

    protected void onPostExecute(Integer result)
    {
        // Runs on the UI thread, so the delegate can update views directly.
        delegate.onImagesDownloaded(this.urls, this.uris, this.bitmaps);
    }

    public SyncFileDownloader GetSyncFileDownloader()
    {
        return syncDownloader;
    }

    public FilePathGenerator getPathGenerator()
    {
        return syncDownloader.getPathGenerator();
    }


}
