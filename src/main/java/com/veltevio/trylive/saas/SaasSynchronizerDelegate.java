/*
 * Receives the billing session id whenever SaasSynchronizer is told of a new session token.
 */
package com.veltevio.trylive.saas;

public interface SaasSynchronizerDelegate {
    void billingSessionIdChanged(String billingSessionId);
}
