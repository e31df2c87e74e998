package helpers;

import com.evsania.MainActivityw;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;

/** Hands a passed location settings check back to the activity, which then asks for the location. */
public class LocationSuccessListener implements OnSuccessListener<LocationSettingsResponse> {
    private final MainActivityw activity;

    public LocationSuccessListener(MainActivityw activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LocationSettingsResponse response) {
        this.activity.onLocationSettingsSuccess(this.activity, response);
    }
}
