/*
 * Turns the analytics hooks of the base class into Google Analytics hits, sent to each tracker
 * registered through setTrackerIds. Application start sends an app view for the /Home screen.
 * Application stop sends two app views carrying the per-user and per-session counts of distinct
 * product ids as custom dimensions 1 and 2. Unloading a product sends an event labelled with its
 * product id. A billing session change sends an event labelled with the session id. Until trackers
 * are registered, every hook sends nothing.
 */
package com.veltevio.trylive;

import android.content.Context;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsManager extends AnalyticsManager
{
    private static final String ANALYTICS_CATEGORY = "TryLive";

    private static final String ANALYTICS_BILLING = "BillingSession";

    private static final String ANALYTICS_ASSETS = "Asset request";

    /**
     * Custom dimension indexes used by _sendTrackingInfoWhenApplicationStopped.
     */
    private static final int ANALYTICS_UNIQUE_VISITOR_PER_USER = 1;

    private static final int ANALYTICS_UNIQUE_VISITOR_PER_VISIT = 2;

    private static final String HOME_PAGE = "/Home";


    private GoogleAnalytics instance;

    private List<Tracker> trackers;


    public GoogleAnalyticsManager(Context context)
    {
        super(context);

        this.name = "google";

        this.instance = GoogleAnalytics.getInstance(context);

        this.trackers = new ArrayList<Tracker>();
    }


    /**
     * Each call appends to the list, keeping trackers from earlier calls, and a null tracker is
     * skipped.
     */
    public void setTrackerIds(List<String>ids)
    {
        for(String id : ids) {
            Tracker t = this.instance.getTracker(id);
            if ( t != null ) {
                this.trackers.add(t);
            }
        }
    }


    protected void _sendTrackingInfoWhenApplicationStarted()
    {
        for(Tracker t : this.trackers) {
            t.set("&cd", HOME_PAGE);
            t.send(MapBuilder.createAppView().build());
        }
    }


    protected void _sendTrackingInfoWhenApplicationStopped()
    {
        for(Tracker t : this.trackers) {
            t.send(MapBuilder.createAppView().set(Fields.customDimension(ANALYTICS_UNIQUE_VISITOR_PER_USER), String.valueOf(this.loadedProductsPerUser.size())).build());
            t.send(MapBuilder.createAppView().set(Fields.customDimension(ANALYTICS_UNIQUE_VISITOR_PER_VISIT), String.valueOf(this.loadedProductsPerSession.size())).build());
            t.set("&cd", HOME_PAGE);
        }
    }


    protected void _sendTrackingInfoWhenProductUnloaded(AnalyticsProductInstanceInfo productInstanceInfo) {
        for(Tracker t : this.trackers) {
            // The event value is whole tracked seconds, so 2500 ms of tracking sends 2.
            t.send(MapBuilder.createEvent(ANALYTICS_CATEGORY, ANALYTICS_ASSETS, productInstanceInfo.getProductId(), productInstanceInfo.getTrackingDuration()).build());
        }
    }


    protected void _sendTrackingInfoWhenBillingSessionChanged(String sessionId) {
        for(Tracker t : this.trackers) {
            // The session id goes in the label and the value is always 0.
            t.send(MapBuilder.createEvent(ANALYTICS_CATEGORY, ANALYTICS_BILLING, sessionId, 0L).build());
        }
    }

}
