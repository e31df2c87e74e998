/* Stand-in for Google Play services (location), written from this app's calls, not from Google's code: it answers from the platform's LocationManager. */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/** The check passes while the GPS or the network provider is on; else its resolution opens the location settings. */
public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        this.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (this.manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || this.manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return new Task<LocationSettingsResponse>(new LocationSettingsResponse(), null);
        }
        return new Task<LocationSettingsResponse>(null, new ResolvableApiException(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
