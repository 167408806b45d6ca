package com.lanbevex.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class QuickTileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final QuickTileService tile = Robolectric.setupService(QuickTileService.class);

    private void captureRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CaptureService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    public void tileIsActiveExactlyWhileCaptureServiceRuns() {
        captureRunning(true);
        tile.onTileAdded();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        captureRunning(false);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void tapWhileInactiveOpensStartCaptureUnlessTheServiceRuns() {
        captureRunning(false);
        tile.onStartListening();
        tile.onClick();
        assertEquals(StartCaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        captureRunning(true);
        tile.getQsTile().setState(Tile.STATE_INACTIVE);
        tile.onClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tapWhileActiveSendsStop() {
        captureRunning(true);
        tile.onStartListening();
        tile.onClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.getBooleanExtra("stop", false));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void longPressOpensTheSettingsScreen() {
        Intent prefs = new Intent(TileService.ACTION_QS_TILE_PREFERENCES).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(prefs, 0);
        assertEquals(SettingsActivity.class.getName(), info.activityInfo.name);
    }
}
