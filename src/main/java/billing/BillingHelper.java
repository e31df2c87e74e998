package billing;

import android.app.Activity;
import android.widget.Toast;

/**
 * STAND-IN for the app store's billing service, which can't be had here. The store always answers
 * unpaid: a purchase never goes through, and the user is told so. Nothing in the app makes it
 * answer paid.
 */
public class BillingHelper {
    private final Activity activity;

    public BillingHelper(Activity activity) {
        this.activity = activity;
    }

    public void startPurchase() {
        Toast.makeText(activity, "Purchase not completed: the store is not available", Toast.LENGTH_LONG).show();
    }
}
