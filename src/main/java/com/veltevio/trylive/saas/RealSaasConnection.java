/*
 * Plain HttpURLConnection implementation of SaasConnection: open creates the connection,
 * setToPostQuery turns it into a form-encoded POST, getInputStream buffers the response body and
 * close disconnects. Calls must follow open, since every other method works on the connection that
 * open stored.
 */
package com.veltevio.trylive.saas;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

class RealSaasConnection implements SaasConnection {
    HttpURLConnection urlConnection = null;

    @Override
    public void open(URL url) throws IOException {
        urlConnection = (HttpURLConnection) url.openConnection();
    }

    @Override
    public void close() throws IOException {
        urlConnection.disconnect();
        urlConnection = null;
    }

    @Override
    public void setToPostQuery() throws ProtocolException {
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestMethod("POST");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new BufferedInputStream(urlConnection.getInputStream());
    }
}
