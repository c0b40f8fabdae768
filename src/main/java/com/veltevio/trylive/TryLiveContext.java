/*
 * Holds the runtime settings for TryLive: where the player configuration and app data live, the
 * two service URLs, the access token, the player profile, language, catalog, and three x/y/z
 * vectors for default asset placement. Call load first. It reads TryLiveContext.properties from
 * the app's assets, fills every field it knows from that file or from a built-in default, and
 * rewrites a data path under /sdcard to the device's external storage root. Callers then read the
 * values through getters. They can override any value through setters, which write into the same
 * instance.
 */
package com.veltevio.trylive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TryLiveContext {

    /**
     * The String fields stay null until load or a setter assigns them. load fills all of them
     * except language and catalog.
     */
    private String playerConfigurationFilePath = null;
    private String applicationDataPath = null;
    private String saasUrl = null;
    private String arsdpUrl = null;
    private String accessToken = null;
    private String playerProfile = null;
    private String language = null;
    private String catalog = null;
    /**
     * Each array holds x, y, z at indices 0, 1, 2. The arrays are created once per instance and
     * are only written in place, never replaced.
     */
    private float[] assetsDefaultOrientation = new float[] { 0, 0, 0 };
    private float[] assetsDefaultPosition = new float[] { 0, 0, 0 };
    private float[] assetsLiteDefaultPosition = new float[] { 0, 0, 0 };

    /**
     * Keys looked up in TryLiveContext.properties. A key that is absent falls back to the matching
     * default in load.
     */
    private static final String PATH_JSON_PLAYER = "pathJsonPlayer";
    private static final String APP_DATA_PATH = "appDataPath";
    private static final String SAAS_URL = "saasUrl";
    private static final String ARSDP_URL = "arsdpUrl";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String PLAYER_PROFILE = "playerProfile";

    /**
     * Each vector component has its own key, so a file can override only some of the components
     * and the rest keep 0.
     */
    private static final String ASSETS_DEFAULT_ORIENTATION_X = "assetsDefaultOrientation.x";
    private static final String ASSETS_DEFAULT_ORIENTATION_Y = "assetsDefaultOrientation.y";
    private static final String ASSETS_DEFAULT_ORIENTATION_Z = "assetsDefaultOrientation.z";
    private static final String ASSETS_DEFAULT_POSITION_X = "assetsDefaultPosition.x";
    private static final String ASSETS_DEFAULT_POSITION_Y = "assetsDefaultPosition.y";
    private static final String ASSETS_DEFAULT_POSITION_Z = "assetsDefaultPosition.z";

    private static final String LITE_ASSETS_DEFAULT_POSITION_X = "assetsLiteDefaultPosition.x";
    private static final String LITE_ASSETS_DEFAULT_POSITION_Y = "assetsLiteDefaultPosition.y";
    private static final String LITE_ASSETS_DEFAULT_POSITION_Z = "assetsLiteDefaultPosition.z";

    /**
     * Fallback values used when the properties file lacks the key or could not be read.
     */
    private static final String DEFAULT_SAAS_URL = "https://saas.viewer-service.example";
    private static final String DEFAULT_ARSDP_URL = "https://saas.content-service.example";
    private static final String DEFAULT_PLAYER = "player/config.json";

    /**
     * Builds a context from the packaged properties file. The lint suppression covers the
     * hard-coded "/sdcard" prefix checked near the end.
     */
    @SuppressLint("SdCardPath")
    public static TryLiveContext load(Context application, String assetsFolder) {
        Properties properties = new Properties();
        // The file is opened from the APK assets. try-with-resources closes the stream even when
        // load throws.
        try (InputStream in = application.getAssets().open("TryLiveContext.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // A read failure is only logged. properties stays empty, so every getProperty below
            // returns its default.
            System.err.println("Failed to load TryLive properties.");
        }
        TryLiveContext ctx = new TryLiveContext();
        ctx.setPlayerConfigurationFilePath(properties.getProperty(
                PATH_JSON_PLAYER, DEFAULT_PLAYER));
        // With no appDataPath key, app data goes to the app's private cache directory.
        ctx.setApplicationDataPath(properties.getProperty(APP_DATA_PATH,
                application.getCacheDir().getAbsolutePath()));
        ctx.setSaasUrl(properties.getProperty(SAAS_URL, DEFAULT_SAAS_URL));
        ctx.setArsdpUrl(properties.getProperty(ARSDP_URL, DEFAULT_ARSDP_URL));
        ctx.setAccessToken(properties.getProperty(ACCESS_TOKEN, "0"));
        ctx.setPlayerProfile(properties.getProperty(PLAYER_PROFILE, ""));
        // When a key is missing, the fallback is the current value as text ("0.0"), which parses
        // back to 0. A value that is not a number makes Float.parseFloat throw
        // NumberFormatException out of load.
        ctx.assetsDefaultOrientation[0] = Float.parseFloat(properties
                .getProperty(ASSETS_DEFAULT_ORIENTATION_X,
                        String.valueOf(ctx.assetsDefaultOrientation[0])));
        ctx.assetsDefaultOrientation[1] = Float.parseFloat(properties
                .getProperty(ASSETS_DEFAULT_ORIENTATION_Y,
                        String.valueOf(ctx.assetsDefaultOrientation[1])));
        ctx.assetsDefaultOrientation[2] = Float.parseFloat(properties
                .getProperty(ASSETS_DEFAULT_ORIENTATION_Z,
                        String.valueOf(ctx.assetsDefaultOrientation[2])));
        ctx.assetsDefaultPosition[0] = Float.parseFloat(properties
                .getProperty(ASSETS_DEFAULT_POSITION_X,
                        String.valueOf(ctx.assetsDefaultPosition[0])));
        ctx.assetsDefaultPosition[1] = Float.parseFloat(properties
                .getProperty(ASSETS_DEFAULT_POSITION_Y,
                        String.valueOf(ctx.assetsDefaultPosition[1])));
        ctx.assetsDefaultPosition[2] = Float.parseFloat(properties
                .getProperty(ASSETS_DEFAULT_POSITION_Z,
                        String.valueOf(ctx.assetsDefaultPosition[2])));
        ctx.assetsLiteDefaultPosition[0] = Float.parseFloat(properties
                .getProperty(LITE_ASSETS_DEFAULT_POSITION_X,
                        String.valueOf(ctx.assetsLiteDefaultPosition[0])));
        ctx.assetsLiteDefaultPosition[1] = Float.parseFloat(properties
                .getProperty(LITE_ASSETS_DEFAULT_POSITION_Y,
                        String.valueOf(ctx.assetsLiteDefaultPosition[1])));
        ctx.assetsLiteDefaultPosition[2] = Float.parseFloat(properties
                .getProperty(LITE_ASSETS_DEFAULT_POSITION_Z,
                        String.valueOf(ctx.assetsLiteDefaultPosition[2])));

        // Example: appDataPath "/sdcard/trylive" becomes the external storage root plus
        // "/trylive". Any other path, including the cache-dir default, is kept as is.
        String p = ctx.getApplicationDataPath();
        if (p.startsWith("/sdcard")) {
            p = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + p.substring(7); // 7 = length("/sdcard")
            ctx.setApplicationDataPath(p);
        }

        return ctx;
    }

    public String getPlayerConfigurationFilePath() {
        return playerConfigurationFilePath;
    }

    public void setPlayerConfigurationFilePath(
            String playerConfigurationFilePath) {
        this.playerConfigurationFilePath = playerConfigurationFilePath;
    }

    public String getApplicationDataPath() {
        return applicationDataPath;
    }

    public void setApplicationDataPath(String applicationDataPath) {
        this.applicationDataPath = applicationDataPath;
    }

    public String getSaasUrl() {
        return saasUrl;
    }

    public void setSaasUrl(String saasUrl) {
        this.saasUrl = saasUrl;
    }

    public String getArsdpUrl() {
        return arsdpUrl;
    }

    public void setArsdpUrl(String arsdpUrl) {
        this.arsdpUrl = arsdpUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setPlayerProfile(String playerProfile) {
        this.playerProfile = playerProfile;
    }

    public String getPlayerProfile() {
        return playerProfile;
    }

    /**
     * Writes into the existing array, so an array obtained earlier from the getter sees the new
     * values.
     */
    public void setAssetsDefaultOrientation(float x, float y, float z) {
        this.assetsDefaultOrientation[0] = x;
        this.assetsDefaultOrientation[1] = y;
        this.assetsDefaultOrientation[2] = z;
    }

    /**
     * Returns the live array, not a copy, so writing to it changes this context.
     */
    public float[] getAssetsDefaultOrientation() {
        return this.assetsDefaultOrientation;
    }

    public void setAssetsDefaultPosition(float x, float y, float z) {
        this.assetsDefaultPosition[0] = x;
        this.assetsDefaultPosition[1] = y;
        this.assetsDefaultPosition[2] = z;
    }

    public void setAssetsLiteDefaultPosition(float x, float y, float z) {
        this.assetsLiteDefaultPosition[0] = x;
        this.assetsLiteDefaultPosition[1] = y;
        this.assetsLiteDefaultPosition[2] = z;
    }

    public float[] getAssetsDefaultPosition() {
        return this.assetsDefaultPosition;
    }

    public float[] getAssetsLiteDefaultPosition() {
        return this.assetsLiteDefaultPosition;
    }

    /**
     * load never sets language or catalog, so they return null until their setters are called.
     */
    public String getLanguage() {

        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;

    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getCatalog() {
        return this.catalog;
    }
}
