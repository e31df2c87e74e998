/*
 * Blocks the way to MainActivity until the camera permission is granted. onResume checks the
 * permission and either moves on or asks once per activity instance. The result handler moves on
 * when every result is granted and otherwise shows the info layout. A refused user can open this
 * app's system settings page, and coming back runs the onResume check again. navigateToMain loads
 * the GalleryManager items before it starts MainActivity and finishes.
 */
package com.evsania;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import base.BaseActivity;

import gallery.GalleryManager;

public class PermissionsActivity extends BaseActivity {
    private View infoLayout;
    /**
     * The system prompt appears once per instance, so the onResume that follows a refusal does not
     * ask again.
     */
    private boolean permissionRequested;
    /**
     * Guards navigateToMain, which both onResume and the permission result can reach.
     */
    private boolean navigated;

    private void navigateToMain() {
        if (navigated) {
            return;
        }

        navigated = true;
        GalleryManager.getInstance().loadItems();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void btnTurnOn_Click(View v) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI carrying this app's package name opens this app's own details page in
        // system settings.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        infoLayout = findViewById(R.id.layInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100, the one sent from onResume, is handled.
        if (requestCode != 100) {
            return;
        }

        // An interrupted request gives no results and counts as a denial.
        boolean hasDenied = grantResults.length == 0;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                hasDenied = true;
            }
        }

        if (hasDenied) {
            infoLayout.setVisibility(View.VISIBLE);
        } else {
            navigateToMain();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            navigateToMain();
            return;
        }

        if (!permissionRequested) {
            permissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        }
    }
}
