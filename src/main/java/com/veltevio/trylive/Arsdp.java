package com.veltevio.trylive;

import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Builds signed thumbnail URLs for the ARSDP storage service.
 */
public class Arsdp
{
    private TryLive trylive = null;

    /**
     * Arsdp constructor.
     * @param tl TryLive
     */
    public Arsdp( TryLive tl )
    {
        this.trylive = tl;
    }

    /**
     * Generate thumbnail url from storage.
     * @param path Path
     * @param w Width
     * @param cx Viewport crop x
     * @param cy Viewport crop y
     * @param cw Viewport crop width
     * @param ch Viewport crop height
     * @return Thumbnail URL
     */
    public String getThumbnailUrl( String path, int w, int cx, int cy, int cw, int ch )
    {
        String thumbnail = null;
        if( path != null )
        {
            String arsdpUrl = this.trylive.getContext().getArsdpUrl();
            // A host given without a scheme is made https; any value starting with "http" is kept
            // as is.
            if( !arsdpUrl.startsWith("http") )
                arsdpUrl = "https://" + arsdpUrl;

            // The package name serves both as the token in the query and as the secret appended
            // before hashing.
            String token = this.trylive.getApplication().getPackageName();

            String url;
            try
            {
                // Crop spec as WxH+X+Y; a 200x100 crop at 10,20 gives "200x100+10+20".
                String cmd = String.format( "%dx%d+%d+%d", cw, ch, cx, cy );
                // Only the parts are URL-encoded; the slashes between them stay literal.
                url = "src/" + URLEncoder.encode( path, "UTF-8" ) +
                      "/thumb/" + URLEncoder.encode( cmd, "UTF-8" ) +
                      "/resize/" + URLEncoder.encode( String.valueOf( w ) + "x", "UTF-8" );

                StringBuilder sb = new StringBuilder();
                // SHA-1 of the relative path joined to the token, as 40 lowercase hex digits.
                byte[] bytes = MessageDigest.getInstance("SHA-1").digest( (url + token).getBytes("UTF-8") );
                for( byte b : bytes )
                    sb.append( String.format("%02x", b) );
                String sha = sb.toString();

                thumbnail = arsdpUrl + "/api/thumbnail/" + url + "?sha=" + sha + "&token=" + token;
            }
            catch (Exception e) { }
        }
        // Null when path is null or when encoding or hashing throws.
        return thumbnail;
    }
}
