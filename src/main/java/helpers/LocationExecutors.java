package helpers;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/** Logs a failure to get the last known location; the location is then simply not shown. */
public final class LocationExecutors implements OnFailureListener {
    public static final LocationExecutors INSTANCE = new LocationExecutors();

    private LocationExecutors() {
    }

    @Override
    public void onFailure(Exception exception) {
        Log.w("LocationExecutors", "No last location", exception);
    }
}
