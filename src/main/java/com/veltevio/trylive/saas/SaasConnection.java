package com.veltevio.trylive.saas;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Wrapper for HttpUrlConnection, allowing to connect plugin to several back-end (R&D servers, client servers, externally-provided data)
 */
interface SaasConnection {
    /**
     * Calls go in this order: open, optional setToPostQuery, getInputStream, close.
     */
    void open(URL url) throws IOException;
    void close() throws IOException;
    void setToPostQuery() throws ProtocolException;
    InputStream getInputStream() throws IOException;
}
