/*
 * Drives CaptureService end to end through Start: startCapture walks the tile, permission and
 * consent steps at a 40 by 60 screen, tap shows a frame and presses the floating button, and
 * longPress ends the session and waits for the service to stop itself. Saved files are read from
 * the MediaStore inserts that Start.saved collects. The result notification is read from id
 * NoticPID + 1, while the running notification sits at NoticPID. The Screen shadows in @Config
 * carry each shown frame to the service's ImageReader.
 */
package com.lanbevex.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.lanbevex.stitch.host.Screen;
import com.lanbevex.stitch.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Screen.ProjectionManager.class, Screen.Projection.class, Screen.Display.class, Screen.Reader.class})
public class CaptureServiceTest {
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void tapsAndLongPressSaveTheStitchedScreenshot() {
        // Frames at rows 0 to 59 and 40 to 99 of this 40 by 100 picture overlap by 20 rows, so a
        // correct join rebuilds all 100 rows.
        Bitmap picture = Frames.picture(40, 100, 12);
        ServiceController<CaptureService> service = Start.startCapture(40, 60);
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(text(R.string.notif_init_title), running.extras.getString(Notification.EXTRA_TITLE));

        // tap answers with the running notification's new subtext, which here is the frame count.
        assertEquals("1 frames", Start.tap(Bitmap.createBitmap(picture, 0, 0, 40, 60)));
        assertEquals("2 frames", Start.tap(Bitmap.createBitmap(picture, 0, 40, 40, 60)));
        Start.longPress(service);

        ArrayList<String> saved = Start.saved();
        assertEquals(1, saved.size());
        // The PNG decodes as ARGB_8888, and copying it to RGB_565 lets it match the picture pixel
        // for pixel.
        assertTrue(Frames.same(picture, BitmapFactory.decodeFile(saved.get(0)).copy(Bitmap.Config.RGB_565, false)));
        Notification result = shadowOf(Start.notifications()).getNotification(NotificationClass.NoticPID + 1);
        assertEquals(text(R.string.notif_finish_title), result.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(result.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(Intent.ACTION_VIEW, shadowOf(result.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void aFailedSaveShowsNoResult() throws Exception {
        // With a regular file as its parent, the save folder can never be created.
        File notAFolder = File.createTempFile("stitch", ".png");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_location", new File(notAFolder, "shots").getPath()).commit();
        ServiceController<CaptureService> service = Start.startCapture(40, 60);
        Start.tap(Frames.picture(40, 60, 16));
        Start.longPress(service);
        assertTrue(Start.saved().isEmpty());
        assertNull(shadowOf(Start.notifications()).getNotification(NotificationClass.NoticPID + 1));
    }

    @Test
    public void aFrameOfAnotherWidthIsRefused() {
        Start.startCapture(40, 60);
        Start.tap(Frames.picture(40, 60, 13));
        // The new qualifiers make the screen 60 by 40, so the next frame differs in width from the
        // first, and the answer is the toast_nochange text.
        RuntimeEnvironment.setQualifiers("w60dp-h40dp");
        assertEquals(text(R.string.toast_nochange), Start.tap(Frames.picture(60, 40, 14)));
    }

    @Test
    public void longPressWithoutFramesJustStops() {
        ServiceController<CaptureService> service = Start.startCapture(40, 60);
        Start.longPress(service);
        assertTrue(Start.saved().isEmpty());
        assertNull(shadowOf(Start.notifications()).getNotification(NotificationClass.NoticPID + 1));
    }

    @Test
    public void tappingTheNotificationStopsCaptureAndStitching() {
        ServiceController<CaptureService> service = Start.startCapture(40, 60);
        Start.tap(Frames.picture(40, 60, 15));
        Intent tap = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Delivers the notification's content intent as a tap would. Afterwards the service has
        // stopped itself and stitch gives null.
        service.withIntent(tap).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(service.get().screenStitch.stitch(service.get()));
    }
}
