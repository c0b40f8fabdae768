/*
 * Callback that receives a new session token after a statistics run.
 */
package com.veltevio.trylive.saas;

public interface StatisticsManagerDelegate
{
    void sessionTokenUpdated(String token);
}
