/*
 * Checks the tile against the running-services list that Start.captureRunning sets on
 * ActivityManager. The tile shows active exactly while CaptureService is listed. A tap while
 * inactive opens StartCaptureActivity, and a tap while active sends a stop request to the service.
 */
package com.lanbevex.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.lanbevex.stitch.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickTileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test, so each test gets a fresh tile service.
     */
    private final QuickTileService tile = Robolectric.setupService(QuickTileService.class);

    @Test
    public void tileIsActiveExactlyWhileCaptureServiceRuns() {
        Start.captureRunning(true);
        tile.onTileAdded();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        Start.captureRunning(false);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void tapWhileInactiveOpensStartCaptureUnlessTheServiceRuns() {
        Start.captureRunning(false);
        tile.onStartListening();
        tile.onClick();
        assertEquals(StartCaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Start.captureRunning(true);
        // With the service listed but the tile forced inactive, a tap starts no activity, so
        // onClick goes by the running services and not by the tile state alone.
        tile.getQsTile().setState(Tile.STATE_INACTIVE);
        tile.onClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tapWhileActiveSendsStop() {
        Start.captureRunning(true);
        tile.onStartListening();
        tile.onClick();
        Intent stop = shadowOf(app).getNextStartedService();
        // The stop request is a service intent with the boolean extra stop set, and the tile turns
        // inactive at once.
        assertTrue(stop.getBooleanExtra("stop", false));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void longPressOpensTheSettingsScreen() {
        // A long-press on a tile opens the app's activity for ACTION_QS_TILE_PREFERENCES, so the
        // manifest must resolve that action to SettingsActivity.
        Intent prefs = new Intent(TileService.ACTION_QS_TILE_PREFERENCES).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(prefs, 0);
        assertEquals(SettingsActivity.class.getName(), info.activityInfo.name);
    }
}
