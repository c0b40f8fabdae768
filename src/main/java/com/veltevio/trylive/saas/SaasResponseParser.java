/*
 * Consumes one SaaS response body; SaasQuery calls parse and then closes the connection.
 */
package com.veltevio.trylive.saas;

import com.veltevio.trylive.data.TryLiveDataManagerException;

import java.io.IOException;
import java.io.InputStream;

interface SaasResponseParser {
    void parse(InputStream in) throws IOException, TryLiveDataManagerException;
}
