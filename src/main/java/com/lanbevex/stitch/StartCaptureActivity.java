/*
 * Leads the user through the storage permission, then the overlay permission, then the system
 * screen-capture consent dialog, and passes the granted capture result to CaptureService. Each
 * grant callback calls StartCaptureService again, so the checks rerun in the same order until
 * everything is granted. Any refusal shows a toast and finishes the activity, as does starting the
 * service.
 */
package com.lanbevex.stitch;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

public class StartCaptureActivity extends AppCompatActivity {
    private final String TAG = "StartCaptureActivity";

    /**
     * Request codes tell the callbacks apart: storage arrives in onRequestPermissionsResult, while
     * overlay and capture arrive in onActivityResult.
     */
    private static final int REQUEST_OVERLAY_CODE = 1;
    private static final int REQUEST_STORAGE_CODE = 2;
    private static final int REQUEST_CAPTURE_CODE = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartCaptureService();
    }

    private void StartCaptureService() {
        // Below Android M there are no runtime or overlay grants, so the consent dialog opens at
        // once. On M and later, RequestPermission either returns true or starts a request whose
        // callback comes back here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || RequestPermission()) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent intent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(intent, REQUEST_CAPTURE_CODE);
        }
    }

    /* Request permission.
     * return true means already got permission, otherwise return false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean RequestPermission() {
        boolean result = true;
        // Storage is checked before overlay, and overlay is checked only once storage is granted,
        // so each call starts at most one request.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            result = false;
            Toast.makeText(this, R.string.request_storage, Toast.LENGTH_SHORT).show();
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_CODE);
        } else {
            if (!Settings.canDrawOverlays(this)) {
                result = false;
                Toast.makeText(this, R.string.request_overlay, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_CODE);
            }
        }
        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_STORAGE_CODE) {
            // An empty grantResults, as from an interrupted request, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "STORAGE_PERMISSION granted");
                StartCaptureService();
            } else {
                Log.i(TAG, "User cancel...");
                Toast.makeText(this, R.string.user_cancel, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_OVERLAY_CODE) {
            // The result code from the settings screen is ignored; the grant is read again with
            // canDrawOverlays instead.
            if (Settings.canDrawOverlays(this)) {
                Log.d(TAG, "OVERLAY_PERMISSION granted");
                StartCaptureService();
            } else {
                Log.i(TAG, "User cancel...");
                Toast.makeText(this, R.string.user_cancel, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        if (requestCode == REQUEST_CAPTURE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Started screen recording");
                Intent intent = new Intent(this, CaptureService.class);
                // Only RESULT_OK reaches this point; the code and the consent Intent are passed to
                // the service under the keys code and data.
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);
                startService(intent);
                finish();
            } else {
                Log.i(TAG, "User cancel...");
                Toast.makeText(this, R.string.user_cancel, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
