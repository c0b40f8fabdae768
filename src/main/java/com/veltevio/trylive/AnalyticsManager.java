package com.veltevio.trylive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for analytics back ends: keeps per-user and per-session sets of loaded product ids and one
 * timing record per product instance, and calls the abstract send hooks on lifecycle events.
 */
public abstract class AnalyticsManager
{
    /**
     * Preferences key under which the per-user product id set is stored, so it outlives the
     * process.
     */
    protected final static String ANALYTICS_PRODUCTS_PER_USER = "ti/analytics/products_per_user";

    /**
     * Name of the analytics tool.
     */
    protected String name;

    protected Context context;

    /**
     * Whether tracking is currently on; new instances created while true start their timer at
     * once.
     */
    private Boolean tracking;

    /**
     * Distinct product ids loaded since this object was created; it is never persisted.
     */
    protected Set<String> loadedProductsPerSession;

    /**
     * Distinct product ids loaded over all runs, read back from preferences and rewritten on every
     * load.
     */
    protected Set<String> loadedProductsPerUser;

    /**
     * Keyed by product instance id; entries are never removed, so an unloaded instance stays here
     * with loaded set to false.
     */
    private HashMap<String, AnalyticsProductInstanceInfo> productInstancesInfo;


    public AnalyticsManager(Context context)
    {
        this.name = "";
        this.tracking = false;
        this.context = context;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.loadedProductsPerSession = new HashSet<String>();
        this.loadedProductsPerUser = new HashSet<String>();
        // The set from getStringSet is the one the preferences hold and must not be changed in
        // place, so a copy is kept for productLoaded; the empty set built just above only serves as
        // the default when the key is absent.
        this.loadedProductsPerUser = new HashSet<String>(prefs.getStringSet(ANALYTICS_PRODUCTS_PER_USER, this.loadedProductsPerUser));

        this.productInstancesInfo = new HashMap<String, AnalyticsProductInstanceInfo>();
    }


    public String getName()
    {
        return this.name;
    }


    public void applicationStarted()
    {
        this._sendTrackingInfoWhenApplicationStarted();
    }


    public void applicationStopped()
    {
        // Iterates a live entry set; productUnloaded only flips a flag and does not remove
        // entries, so the walk is not disturbed.
        Iterator<Map.Entry<String, AnalyticsProductInstanceInfo>> it = this.productInstancesInfo.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, AnalyticsProductInstanceInfo> pair = it.next();
            AnalyticsProductInstanceInfo productInstanceInfo = pair.getValue();

            // automatically unload products still loaded
            if (productInstanceInfo.loaded)
                this.productUnloaded(productInstanceInfo.getProductInstanceId());
        }

        // Sent after the automatic unloads, so subclasses see the per-product events before the
        // final summary.
        this._sendTrackingInfoWhenApplicationStopped();
    }


    /**
     * Records a loaded product; a second call for an instance id already known keeps the old
     * timing record and does not restart it.
     */
    public void productLoaded(String productInstanceId, String productId)
    {
        // save the loaded asset identifiers to the set that accumulates them for one user (until the application is deleted)
        if( !this.loadedProductsPerUser.contains(productId))
            this.loadedProductsPerUser.add(productId);

        // save the loaded asset identifiers to the set that accumulates them for one session
        if (!this.loadedProductsPerSession.contains(productId))
            this.loadedProductsPerSession.add(productId);

        // SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = prefs.edit();

        // Writes the whole per-user set on every load, even when the id was already in it; commit
        // is synchronous.
        editor.putStringSet(ANALYTICS_PRODUCTS_PER_USER, this.loadedProductsPerUser);
        editor.commit();

        // Only the first load of an instance id creates its record; reloading it after an unload
        // leaves loaded at false.
        if (this.productInstancesInfo.get(productInstanceId) == null) {
            // The constructor already starts tracking when the flag is true, so the call below
            // only resets the start time again.
            AnalyticsProductInstanceInfo productInstanceInfo = new AnalyticsProductInstanceInfo(productId, productInstanceId, this.tracking);
            if (this.tracking) {
                productInstanceInfo.startTracking();
            }

            this.productInstancesInfo.put(productInstanceId, productInstanceInfo);
        }
    }


    /**
     * An instance id never seen by productLoaded, such as one that failed to load, is ignored.
     * Calling it twice sends the unload event twice.
     */
    public void productUnloaded(String productInstanceId)
    {
        AnalyticsProductInstanceInfo productInstanceInfo = this.productInstancesInfo.get(productInstanceId);
        if (productInstanceInfo == null) return;

        // set the flag which say that the instance was already unloaded
        productInstanceInfo.loaded = false;

        this._sendTrackingInfoWhenProductUnloaded(productInstanceInfo);
    }


    /**
     * Restarts the timer of every known instance, including ones already unloaded.
     */
    public void trackingStarted()
    {
        this.tracking = true;

        Iterator<Map.Entry<String, AnalyticsProductInstanceInfo>> it = this.productInstancesInfo.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, AnalyticsProductInstanceInfo> pair = it.next();
            AnalyticsProductInstanceInfo productInstanceInfo = pair.getValue();

            productInstanceInfo.startTracking();
        }
    }


    /**
     * Adds elapsed time for every instance; an instance whose tracking never started is measured
     * from a start time of 0.
     */
    public void trackingStopped()
    {
        Iterator<Map.Entry<String, AnalyticsProductInstanceInfo>> it = this.productInstancesInfo.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, AnalyticsProductInstanceInfo> pair = it.next();
            AnalyticsProductInstanceInfo productInstanceInfo = pair.getValue();

            productInstanceInfo.stopTracking();
        }

        // Cleared only after the loop, so instances created later start untracked.
        this.tracking = false;
    }


    public void billingSessionChanged(String sessionId)
    {
        this._sendTrackingInfoWhenBillingSessionChanged(sessionId);
    }


    // ACTION TO IMPLEMENT

    /**
     * Set user defined tracker identifiers.
     * @param ids tracker identifiers
     */
    public abstract void setTrackerIds(List<String>ids);


    /**
     * The action wil be called when the application is started.
     */
    protected abstract void _sendTrackingInfoWhenApplicationStarted();

    /**
     * The action will be called when the application is stopped.
     */
    protected abstract void _sendTrackingInfoWhenApplicationStopped();

    /**
     * The action will be called when a product is unloaded (including on application stop)
     * @param productInstanceInfo information about analytics product instance
     */
    protected abstract void _sendTrackingInfoWhenProductUnloaded(AnalyticsProductInstanceInfo productInstanceInfo);

    /**
     * The action will be called when a billing session changed (when session id is set)
     * @param sessionId session id
     */
    protected abstract void _sendTrackingInfoWhenBillingSessionChanged(String sessionId);

}
