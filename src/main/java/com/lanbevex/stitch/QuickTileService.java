/*
 * Provides a Quick Settings tile (API 24 and up) that mirrors and toggles the capture session. Its
 * state comes from whether CaptureService is running, checked when the tile is added or starts
 * listening.
 */
package com.lanbevex.stitch;

import android.annotation.TargetApi;
import android.content.Context;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import java.lang.reflect.Method;

@TargetApi(24)
public class QuickTileService extends TileService {
    private final String TAG = "QuickTileService";
    @Override
    public void onTileAdded() {
        Log.d(TAG, "onTileAdded");
        refreshState();
    }

    @Override
    public void onClick() {
        Log.d(TAG, "onClick state = " + Integer.toString(getQsTile().getState()));
        // Active means a session is running, so a tap sends the stop intent. Otherwise the panel
        // is collapsed and StartCaptureActivity is launched. The state is set before the service
        // actually changes; refreshState corrects it on the next listen.
        if (getQsTile().getState() == Tile.STATE_ACTIVE) {
            getQsTile().setState(Tile.STATE_INACTIVE);
            ScreenCapture.stopService(this);
        }
        else {
            getQsTile().setState(Tile.STATE_ACTIVE);
            collapseStatusBar(getBaseContext());
            ScreenCapture.startService(this);
        }
        getQsTile().updateTile();
    }

    @Override
    public void onStartListening() {
        Log.d(TAG, "onStartListening");
        refreshState();
    }

    public static void collapseStatusBar(Context context) {
        try {
            // Calls the hidden collapsePanels method through reflection. Any failure is only
            // printed, and the tile still goes on to start capture.
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse = statusBarManager.getClass().getMethod("collapsePanels");
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Active exactly when CaptureService shows up among the running services.
     */
    private void refreshState() {
        if (ScreenCapture.isServiceWork(getApplicationContext())) {
            getQsTile().setState(Tile.STATE_ACTIVE);
        }
        else {
            getQsTile().setState(Tile.STATE_INACTIVE);
        }
        getQsTile().updateTile();
    }
}
