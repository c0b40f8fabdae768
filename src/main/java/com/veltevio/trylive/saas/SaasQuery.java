/*
 * Base for SaaS requests: a subclass builds the URL in getUrl and supplies a SaasResponseParser.
 * queryGet or queryPost then sends the request through the current SaasConnection and hands the
 * response stream to that parser. Host and app token default to empty strings and are set by
 * callers before querying. The connection can be swapped, for example for a FakeSaasConnection.
 */
package com.veltevio.trylive.saas;

import com.veltevio.trylive.data.TryLiveDataManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

abstract class SaasQuery {
    protected SaasConnection connection = null;

    protected String host;
    protected String appToken;
    /**
     * Starts null and must be assigned before query runs, because query calls parse on it with no
     * check.
     */
    protected SaasResponseParser responseParser;


    public SaasQuery() {
        this(new RealSaasConnection());
    }

    public SaasQuery(SaasConnection c) {
        responseParser = null;
        appToken = "";
        connection = c;
        host = "";
    }

    public void setSaasConnection(SaasConnection connection) {
        this.connection = connection;
    }

    public SaasConnection getSaasConnection() {
        return connection;
    }


    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String token) {
        this.appToken = token;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    protected abstract URL getUrl() throws MalformedURLException, UnsupportedEncodingException;

    public void queryPost() throws IOException, TryLiveDataManagerException {
        query(true);
    }

    public void queryGet() throws IOException, TryLiveDataManagerException {
        query(false);
    }

    /**
     * If getInputStream or the parser throws, the connection is still closed and the exception
     * reaches the caller.
     */
    private void query(boolean inPost) throws IOException, TryLiveDataManagerException {
        URL url = getUrl();

        // open and setToPostQuery run before the try, so the closing finally covers only reading
        // and parsing; the POST setup follows open because it acts on the opened connection.
        connection.open(url);
        if(inPost) {
            connection.setToPostQuery();
        }

        try {
            InputStream in = connection.getInputStream();
            responseParser.parse(in);
        } finally {
            connection.close();
        }
    }
}
