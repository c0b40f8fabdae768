package com.veltevio.trylive;

/**
 * Timing record for one loaded product instance, summing the time spent under tracking.
 */
public class AnalyticsProductInstanceInfo
{
    private String productId;

    private String productInstanceId;

    /**
     * Stays -1 until the first stopTracking; a value of 0 or more means at least one interval has
     * been summed.
     */
    private long trackingDuration;

    private long startTrackingDate;

    private Boolean tracking;

    /**
     * The product instance can be loaded or unloaded.
     */
    public Boolean loaded;


    public AnalyticsProductInstanceInfo(String productId, String productInstanceId, Boolean tracking)
    {
        this.productId = productId;
        this.productInstanceId = productInstanceId;
        // Overwritten two lines down; the flag is set only through startTracking.
        this.tracking = tracking;
        this.trackingDuration = -1;

        this.tracking = false;
        this.loaded = true;

        if (tracking)
            this.startTracking();
    }


    public String getProductId()
    {
        return this.productId;
    }


    public String getProductInstanceId()
    {
        return this.productInstanceId;
    }


    /**
     * Set start data to now and tracking flag.
     */
    public void startTracking()
    {
        this.startTrackingDate = System.currentTimeMillis();

        this.tracking = true;
    }


    /**
     * Stop tracking and increase tracking duration with time till startTracking call.
     */
    public void stopTracking()
    {
        this.tracking = false;

        long stopTrackingDate = System.currentTimeMillis();
        // The first interval replaces the -1 marker instead of adding to it, which would lose one
        // millisecond.
        if (this.trackingDuration >= 0)
            this.trackingDuration += stopTrackingDate - this.startTrackingDate;
        else
            this.trackingDuration = stopTrackingDate - this.startTrackingDate;
    }

     /**
     * Compute tracking duration.
     * Tracking duration is in milliseconds and it contains tracking duration stopped with stopTracking call and time calculated from last startTracking call.
     * @return tracking duration in seconds
     */
    public long getTrackingDuration() {
        // Sum of closed intervals plus the running one, in milliseconds: 4500 ms closed and 2300
        // ms running gives 6800, returned as 6.
        long duration = 0;

        if (this.trackingDuration >= 0)
            duration += this.trackingDuration;

        if (this.tracking)
            duration += System.currentTimeMillis() - this.startTrackingDate;

        // return duration in seconds
        return duration / 1000;
    }
}
