/* Stand-in for Google Play services (location), written from this app's calls, not from Google's code: it answers from the platform's LocationManager. */
package com.google.android.gms.location;

/** The interval is the time asked between updates; the fastest interval and the priority have no effect here. */
public class LocationRequest {
    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
