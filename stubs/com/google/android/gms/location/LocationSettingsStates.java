/* Stand-in for Google Play services (location), written from this app's calls, not from Google's code: it answers from the platform's LocationManager. */
package com.google.android.gms.location;

import android.content.Intent;

/** The settings screen returns no states: there is one only for a returned intent, and it holds nothing. */
public class LocationSettingsStates {
    private LocationSettingsStates() {
    }

    public static LocationSettingsStates fromIntent(Intent intent) {
        return intent == null ? null : new LocationSettingsStates();
    }
}
