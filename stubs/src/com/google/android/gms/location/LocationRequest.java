// Stand-in for Google Play services' LocationRequest: how often fused locations are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Milliseconds between updates. */
    long interval;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /** The GPS provider has one rate only: the interval. */
    public void setFastestInterval(long fastestInterval) {
    }

    /** The GPS provider always gives its highest accuracy. */
    public void setPriority(int priority) {
    }
}
