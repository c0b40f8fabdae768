/*
 * Downloads a batch of URLs off the UI thread through a SyncFileDownloader, which reuses cached
 * files still inside their validity period. When the batch finishes, the URLs and their local
 * paths go to the delegate in matching order.
 */
package com.veltevio.trylive.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.URL;

public class FileDownloader extends AsyncTask<URL, Integer, Integer> {

    private URL[] urls;
    private Uri[] uris;
    private FileDownloaderDelegate delegate;
    private SyncFileDownloader syncDownloader;

    public FileDownloader(Context context, FileDownloaderDelegate delegate)
    {
        this.delegate = delegate;
        syncDownloader = new SyncFileDownloader(context);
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
        for (int i = 0; i < count; i++) {
            this.urls[i] = urls[i];
            try {
                // An exception here leaves uris[i] null. downloadFile handles network errors
                // itself, so a failed fetch still yields the path.
                this.uris[i] = syncDownloader.downloadFileIfNeeded(urls[i]);
            }catch(Exception e){
                e.printStackTrace();
            }
            publishProgress(i + 1);
            // On cancel, later slots stay null, and AsyncTask calls onCancelled instead of
            // onPostExecute.
            if(isCancelled()) break;
        }
        return count;
    }

    protected void onPostExecute(Integer result)
    {
        delegate.onFilesDownloaded(this.urls, this.uris);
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
