/* Stand-in for Google Play services (location), written from this app's calls, not from Google's code: it answers from the platform's LocationManager. */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Locations from the enabled providers; updates go on until their callback is removed, from any client. */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        this.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of an enabled provider, or null. */
    public Task<Location> getLastLocation() {
        // This stub picks the fix with the latest time among the enabled platform providers' last
        // known locations, and its task is already finished. The real client returns the fused
        // provider's cached location and completes asynchronously.
        Location newest = null;
        for (String provider : this.manager.getProviders(true)) {
            Location location = this.manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return new Task<Location>(newest, null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        this.removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LISTENERS.put(callback, listener);
        for (String provider : this.manager.getProviders(true)) {
            this.manager.requestLocationUpdates(provider, request.interval, 0.0F, listener, looper);
        }
        return new Task<Void>(null, null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) {
            this.manager.removeUpdates(listener);
        }
        return new Task<Void>(null, null);
    }
}
