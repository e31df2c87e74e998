/* Stand-in for Google Play services (location), written from this app's calls, not from Google's code: it answers from the platform's LocationManager. */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return this.locations;
    }
}
