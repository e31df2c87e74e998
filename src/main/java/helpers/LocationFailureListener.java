package helpers;

import com.evsania.MainActivityw;
import com.google.android.gms.tasks.OnFailureListener;

/** Hands a failed location settings check to the activity, which may ask the user to turn location on. */
public class LocationFailureListener implements OnFailureListener {
    private final MainActivityw activity;
    private final boolean permissionDenied;

    public LocationFailureListener(MainActivityw activity, boolean permissionDenied) {
        this.activity = activity;
        this.permissionDenied = permissionDenied;
    }

    @Override
    public void onFailure(Exception exception) {
        MainActivityw.handleIntentSenderException(this.activity, this.permissionDenied, exception);
    }
}
