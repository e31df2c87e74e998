package com.evsania.adhelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application: holds the application context and sets up the image loader once.
 *
 * STAND-IN: the ad network behind loadBanner, showInterstitial and showAd can't be had here, so
 * these calls show no ad.
 */
public class Pasa_N_Ac extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /** Stand-in: no banner is loaded into the frame. */
    public static void loadBanner(FrameLayout frame) {
    }

    /** Stand-in: no interstitial is shown. */
    public static void showInterstitial(Activity activity) {
    }

    /** Stand-in: no ad is shown. */
    public static void showAd(Activity activity) {
    }
}
