/* Stand-in for Google Play services (location), written from this app's calls, not from Google's code: it answers from the platform's LocationManager. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
