/*
 * Keeps the local catalog in step with the SaaS. process asks the server for the catalog's update
 * timestamp and compares it with the one saved in the activity's preferences. When they differ, it
 * clears the database and reloads media, catalog and client data inside one transaction. The three
 * queries share the SaaS host and use the package name as app token, and StatisticsManager
 * receives this object as its delegate so session-token changes reach the
 * SaasSynchronizerDelegate. setSaasConnections swaps every connection for a FakeSaasConnection, so
 * the same flow can run from supplied streams.
 */
package com.veltevio.trylive.saas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParser;
import com.veltevio.trylive.TryLiveContext;
import com.veltevio.trylive.data.TryLiveDataManager;
import com.veltevio.trylive.utils.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Per session, we update the current information from the Saas
 * See details into the source
 */
public class SaasSynchronizer implements StatisticsManagerDelegate {
    private Activity activity;
    private SaasSynchronizerDelegate delegate;
    private MediaQuery mediaQuery;
    private CatalogQuery catalogQuery;
    private ClientQuery clientQuery;
    private StatisticsManager statistics;
    private TryLiveDataManager dataMgr;
    private TryLiveContext context;

    private static final String PREFS_DATA_UPDATE = "data.update";
    private static final String REQUEST_UPDATE = "updated_at";

    /**
     * Read timeout in milliseconds, applied only to the timestamp request in process.
     */
    private static final int REQUEST_TIMEOUT = 30000;

    public SaasSynchronizer(Activity activity, TryLiveContext context, SaasSynchronizerDelegate delegate, TryLiveDataManager dataMgr) {
        this.dataMgr = dataMgr;
        this.activity = activity;
        this.delegate = delegate;
        this.context = context;

        // Media and catalog requests go through GZipSaasConnection, which asks for gzip; all three
        // queries take the host from the context and the package name as app token.
        mediaQuery = new MediaQuery(dataMgr.getProductDataManager(), context.getCatalog(), new GZipSaasConnection());
        mediaQuery.setHost(context.getSaasUrl());
        mediaQuery.setAppToken(activity.getPackageName());

        catalogQuery = new CatalogQuery(dataMgr.getProductSetDataManager(), context.getCatalog(), new GZipSaasConnection());
        catalogQuery.setHost(context.getSaasUrl());
        catalogQuery.setAppToken(activity.getPackageName());

        clientQuery = new ClientQuery(context.getPlayerProfile());
        clientQuery.setHost(context.getSaasUrl());
        clientQuery.setAppToken(activity.getPackageName());

        // this is passed as the StatisticsManagerDelegate; sessionTokenUpdated below forwards
        // token changes to the SaasSynchronizerDelegate.
        statistics = new StatisticsManager(activity, context, this);
    }

    public void close() {
        statistics.close();
    }

    /**
     * Each query gets its own FakeSaasConnection fed from the matching stream; the statistics
     * manager gets a fake with no response stream set.
     */
    public void setSaasConnections(InputStream mediaFile, InputStream catalogFile, InputStream clientFile) {
        FakeSaasConnection fake;
        fake = new FakeSaasConnection();
        fake.setResponseStream(mediaFile);
        mediaQuery.setSaasConnection(fake);
        fake = new FakeSaasConnection();
        fake.setResponseStream(catalogFile);
        catalogQuery.setSaasConnection(fake);
        fake = new FakeSaasConnection();
        fake.setResponseStream(clientFile);
        clientQuery.setSaasConnection(fake);

        statistics.setSaasConnection(new FakeSaasConnection());
    }


    public void notifyProductLoaded(String saasId) {
        statistics.pushQuery(saasId);
    }

    public String getDefaultLanguage() {
        return clientQuery.getDefaultLanguage();
    }

    public List<String> getTrackersId() {
        return clientQuery.getTrackersId();
    }

    /**
     * Process the synchronization. If the data between SaaS and local are different, it will
     * download the current SaaS data and update locally
     *
     * @return true if everything went fine
     */
    public boolean process() {
        /*
         * Ask first the last update date of the catalog. If there is no
         * change, it returns immediately. If not, the data will be retrieved entirely.
         */
        String last = null;

        String url = SaasUrlGenerator.getCatalogUpdateUrl(context.getSaasUrl(), activity.getPackageName(), context.getCatalog());
        try {
            // Any failure here, whether from the network, bad JSON or a missing updated_at field,
            // is caught below and leaves last null, which forces a full reload.
            URLConnection c = new URL(url).openConnection();
            c.setReadTimeout(REQUEST_TIMEOUT);
            Reader r = new InputStreamReader(c.getInputStream(), "UTF-8");
            StringBuilder sb = new StringBuilder(512);
            char[] b = new char[128];
            int s;
            try {
                while ((s = r.read(b)) != -1) {
                    sb.append(b, 0, s);
                }
            } finally {
                r.close();
            }
            JsonParser parser = new JsonParser();
            last = parser.parse(sb.toString()).getAsJsonObject().get(REQUEST_UPDATE).getAsString();
            Logger.LogInfo("Current data timestamp: " + last);
        } catch (Exception e) {
            Logger.LogError("Couldn't retrieve data timestamp");
        }

        /*
         * Don't forget to store the last values in order to compare next time we boot the app
         */
        SharedPreferences ps = activity.getPreferences(Context.MODE_PRIVATE);
        String up = ps.getString(PREFS_DATA_UPDATE, null);

        if(up!=null) {
            Logger.LogInfo("Stored data timestamp: " + up);
        }

        // The reload is skipped only when both timestamps exist and are equal. Example: stored
        // "T1" and fetched "T1" returns true without touching the database, while fetched "T2", or
        // a failed fetch, reloads.
        boolean r = last != null && up != null && up.equals(last);
        if (r == false) {
            Logger.LogInfo("Perform data update");
            // The wipe and all three queries share one transaction; setTransactionSuccessful is
            // reached only after every query returns, so any exception leaves the transaction
            // unmarked when endTransaction runs.
            dataMgr.getDb().beginTransaction();
            try {
                dataMgr.deleteAll(true);

                final MediaQueryParams mediaQueryParams = new MediaQueryParams();
                mediaQueryParams.enablePaging(false);
                mediaQuery.setQueryParams(mediaQueryParams);

                // mediaQuery runs before catalogQuery because ProductSetParser links a set only to
                // products it can already find in the product table by SaaS id.
                mediaQuery.queryGet();
                catalogQuery.queryGet();
                clientQuery.queryGet();

                dataMgr.getDb().setTransactionSuccessful();

                // The timestamp is saved only after a successful reload and only when it was
                // fetched; after a failed fetch nothing is stored, so the next call reloads again.
                if (last != null) {
                    ps.edit().putString(PREFS_DATA_UPDATE, last).apply();
                }
                r = true;
            } catch (Exception e) {
                r = false;
                Logger.LogError("Data update failure");
            } finally {
                dataMgr.getDb().endTransaction();
            }
        }

        // True when the data was already current or the reload succeeded, false when the reload
        // threw.
        return r;
    }

    @Override
    public void sessionTokenUpdated(String sessionToken) {
        delegate.billingSessionIdChanged(sessionToken);
    }

    /**
     * SaasConnection that requests gzip and decompresses the response when the server reports gzip
     * encoding. zipped is read both in open, for the request header, and in getInputStream, for
     * decoding; it defaults to true.
     */
    private static final class GZipSaasConnection implements SaasConnection {
        private boolean zipped;
        private HttpURLConnection connection = null;

        public GZipSaasConnection(boolean zip) {
            setZipped(zip);
        }

        public GZipSaasConnection() {
            this(true);
        }

        public boolean isZipped() {
            return zipped;
        }

        public void setZipped(boolean zipped) {
            this.zipped = zipped;
        }

        @Override
        public void open(URL url) throws IOException {
            connection = (HttpURLConnection) url.openConnection();
            if (isZipped()) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
        }

        @Override
        public void close() throws IOException {
            // The null check lets close run a second time, or before open, without effect.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        @Override
        public void setToPostQuery() throws ProtocolException {
            if (connection != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            InputStream is = null;
            if (connection != null) {
                is = connection.getInputStream();
                String encoding = connection.getContentEncoding();
                // Decompression follows the response's Content-Encoding, not the request header
                // alone: a plain response gets no GZIP wrapper even when gzip was requested.
                // Before open or after close this method returns null.
                if (isZipped() && encoding != null && encoding.contains("gzip")) {
                    is = new BufferedInputStream(new GZIPInputStream(is));
                }
            }
            return is;
        }
    }
}
