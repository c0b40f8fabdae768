package com.veltevio.trylive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Utility class that handle async download of images
 */
public class ImageViewUpdater implements ImageDownloaderDelegate {

    /**
     * Serves both as the cache path and as the request key builder, so keys match the downloaded
     * file names.
     */
    private final Base64FilePathGenerator generator;

    private final Context context;
    private final ImageViewRequestQueue queue;

    public ImageViewUpdater(Context context,int cacheSize)
    {
        this.context = context;
        generator = new Base64FilePathGenerator(context);
        queue = new ImageViewRequestQueue();
    }

    /**
     * Request to display an Url in an ImageView.
     * If a version with the same size is present in the cach, it will be displayed, else the image will be aquired.
     *
     * @param imageUrl      Source url of the image
     * @param imageView     ImageView to fill
     * @param placeHolderResId  Resource id of a place holder shown during the download
     * @param width  Desired width of the image (displayed image might be different, depending on the image size)
     * @param height Desired height of the image (displayed image might be different, depending on the image size)
     * @throws UnsupportedEncodingException
     */
    public synchronized void requestImage( URL imageUrl,  ImageView imageView, int placeHolderResId, int width, int height) throws UnsupportedEncodingException {

        // Sized keys append "_WxH", e.g. "<path>_100x50", keeping sized and unsized requests
        // apart.
        String imageKey = getImageKey(imageUrl, width, height);

         //Add the ImageView request
        queue.addRequest(imageView, imageKey);

        ImageDownloader task = new ImageDownloader(context, this, width,height);
        // A negative resource id means no placeholder is shown.
        if(placeHolderResId >= 0) imageView.setImageResource(placeHolderResId);
        // A download starts for every request, even if the same key is already pending.
        task.execute(imageUrl);

    }

    /**
     * Request to display an Url in an ImageView.
     * If a resized version of the image with the same size is found in the cache, else the original image will be used.
     *
     * @param imageUrl      Source url of the image
     * @param imageView     ImageView to fill
     * @param placeHolderResId  Resource id of a place holder shown during the download
     * @throws UnsupportedEncodingException
     */
    public synchronized void requestImage( URL imageUrl,  ImageView imageView, int placeHolderResId) throws UnsupportedEncodingException {

        String imageKey = getImageKey(imageUrl);

        //Add the ImageView request
        queue.addRequest(imageView, imageKey);

        ImageDownloader downloader = new ImageDownloader(context, this);
        if(placeHolderResId >= 0) imageView.setImageResource(placeHolderResId);
        downloader.execute(imageUrl);

    }

    private void onBitmapReady(String imageKey, Bitmap bitmap){
        queue.onBitmapReady(imageKey, bitmap);
    }

    private String getImageKey(URL imageUrl, int width, int height) throws UnsupportedEncodingException {
        return generator.generatePath(imageUrl).toString() + "_" + width + "x" + height;
    }

    private String getImageKey(URL imageUrl) throws UnsupportedEncodingException {
        return generator.generatePath(imageUrl).toString();
    }

    /**
     * Synchronized with requestImage because both touch the request map.
     */
    @Override
    public synchronized void onImagesDownloaded(URL[] url, Uri[] localPath, Bitmap[] localBitmap) {
        try {
            if(url == null || localBitmap == null || url[0] == null || localBitmap[0] == null) return;

            // The key is rebuilt from the bitmap's real size; if no request used that size, the
            // unsized key is tried.
            String imageKey = getImageKey(url[0], localBitmap[0].getWidth(), localBitmap[0].getHeight());
            if(!queue.isKeyRequested(imageKey)) imageKey = getImageKey(url[0]);

            onBitmapReady(imageKey, localBitmap[0]);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queue of the pending donwload requests.
     */
    private class ImageViewRequestQueue{
        HashMap<String, List<ImageView>> queue = new HashMap<String, List<ImageView>>();

        public void addRequest(ImageView imageView, String imageKey){
            if(!isKeyRequested(imageKey)){
                queue.put(imageKey, new Vector<ImageView>());
            }
            queue.get(imageKey).add(imageView);
        }

        public void onBitmapReady(String imageKey, Bitmap bitmap){
            if(queue.containsKey(imageKey)) {
                for(ImageView imageView : queue.get(imageKey)) {
                    imageView.setImageBitmap(bitmap);
                }
                queue.remove(imageKey);
            }
        }

        public boolean isKeyRequested(String imageKey){
            return queue.containsKey(imageKey);
        }
    }

}
