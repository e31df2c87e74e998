/*
 * Entry screen that asks at once for storage, camera and microphone permissions and closes if any
 * requested one is refused. Its next button opens MainActivityw when all three are granted and
 * PermissionsActivity otherwise, without finishing this screen. The in-app button starts a
 * purchase through BillingHelper. Back press asks for confirmation before finishing.
 */
package com.evsania;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import base.BaseActivity;

import com.evsania.adhelper.Pasa_N_Ac;

import billing.BillingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashActivity extends BaseActivity {


    BillingHelper billingHelper;
    Button inAppButton,nextButton;
    /**
     * All three must be granted for startNextScreen to skip PermissionsActivity.
     */
    private final static String REQUIRED_PERMISSIONS[] =
            new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,

            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Created before the purchase button is wired, because its click handler uses it.
        billingHelper = new BillingHelper(this);
        // Runs on every creation; a refusal ends the activity through onRequestPermissionsResult.
        requestRequiredPermissions();
        FrameLayout f = findViewById(R.id.fbbanner);
        Pasa_N_Ac.loadBanner(f);
        inAppButton = findViewById(R.id.inapp);
        inAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               billingHelper.startPurchase();
            }
        });
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next screen is started before the interstitial call, and this activity stays
                // open behind it.
                startNextScreen();
                Pasa_N_Ac.showInterstitial(SplashActivity.this);
            }
        });
    }




    private void startNextScreen() {
        Intent intent;
        int permissionCheckCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionCheckStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        // All three are checked at click time, so grants made since onCreate count.
        if (permissionCheckCamera == PackageManager.PERMISSION_GRANTED
                && permissionCheckStorage == PackageManager.PERMISSION_GRANTED &&
                permissionCheckAudio ==PackageManager.PERMISSION_GRANTED) {
            intent = new Intent(this, MainActivityw.class);
        } else {
            intent = new Intent(this, PermissionsActivity.class);
        }

        startActivity(intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 covers both a real system request and the all-granted call made by
        // requestRequiredPermissions.
        if (requestCode == 1) {
            for (int i = permissions.length - 1; i >= 0; i--) {
                // Scanning from the end means the toast names the highest-index denied
                // permission.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Required permission '" + permissions[i]
                            + "' not granted, exiting", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
        }
    }

    protected void requestRequiredPermissions() {
        List<String> missingPermissions = new ArrayList<>();

        // Only missing permissions are requested, e.g. with the camera already granted the request
        // holds storage and audio only.
        for (String permission : REQUIRED_PERMISSIONS) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        // With nothing missing, the handler is called directly with every result granted, so it
        // finds no refusal and the activity stays open.
        if (missingPermissions.isEmpty()) {
            int[] grantResults = new int[REQUIRED_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(1, REQUIRED_PERMISSIONS, grantResults);
        } else {
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Are you sure want to exit");
        // Cancelable, so dismissing the dialog outside its buttons closes it with no ad and no
        // exit.
        builder.setCancelable(true);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Show the ad and close the dialog box
                        Pasa_N_Ac.showInterstitial(SplashActivity.this);
                        dialog.cancel();
                    }
                });

        // Create the Alert dialog
        AlertDialog alertDialog = builder.create();

        // Show the Alert Dialog box
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
