/* Stand-in for Google Play services (location), written from this app's calls, not from Google's code: it answers from the platform's LocationManager. */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/** A failure the user can mend on the screen that the resolution opens. */
public class ResolvableApiException extends Exception {
    private final Intent resolution;

    public ResolvableApiException(Intent resolution) {
        super("Resolution required");
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(this.resolution, requestCode);
    }
}
