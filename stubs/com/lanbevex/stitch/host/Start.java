package com.lanbevex.stitch.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.lanbevex.stitch.CaptureService;
import com.lanbevex.stitch.NotificationClass;
import com.lanbevex.stitch.QuickTileService;
import com.lanbevex.stitch.R;
import com.lanbevex.stitch.StartCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The start (host stand-in, not app code): plays the person and the system around the app under
 * Robolectric. It taps the tile, grants storage, overlay and capture consent, shows each PNG of
 * -Dframes (in name order) on the stand-in screen and taps the floating button, then long-presses
 * it and prints where each result was saved and the result notification. -Dmode sets stitch_mode and
 * -Dsave save_location (default target/screenshots), as the settings screen would.
 * Run: mvn -q test -Dtest=Start -Dframes=DIR -Dmode=N [-Dsave=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Screen.ProjectionManager.class, Screen.Projection.class, Screen.Display.class, Screen.Reader.class})
public class Start {
    /** Robolectric's clock stands still, so waits count their rounds of 10 ms. */
    private static final int ROUNDS = 6000;

    @Test
    public void run() {
        File[] files = new File(System.getProperty("frames", ".")).listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        if (files == null || files.length == 0) throw new IllegalArgumentException("-Dframes names no folder with PNG files");
        Arrays.sort(files);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("stitch_mode", System.getProperty("mode", "0"))
                .putString("save_location", new File(System.getProperty("save", "target/screenshots")).getAbsolutePath()).commit();
        Bitmap first = BitmapFactory.decodeFile(files[0].getPath());
        ServiceController<CaptureService> service = startCapture(first.getWidth(), first.getHeight());
        for (File file : files) {
            String answer = tap(BitmapFactory.decodeFile(file.getPath()));
            System.out.println(file.getName() + ": " + answer);
        }
        longPress(service);
        for (String saved : saved()) System.out.println("saved: " + saved);
        Notification result = shadowOf(notifications()).getNotification(NotificationClass.NoticPID + 1);
        System.out.println(result == null ? "no result notification"
                : "notification: " + result.extras.getString(Notification.EXTRA_TITLE) + " - " + result.extras.getString(Notification.EXTRA_TEXT));
    }

    /** Taps the tile, answers every request with a grant and starts the service the app asked for. */
    public static ServiceController<CaptureService> startCapture(int width, int height) {
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-mdpi");
        Application app = RuntimeEnvironment.getApplication();
        QuickTileService tile = Robolectric.setupService(QuickTileService.class);
        tile.onStartListening();
        tile.onClick();
        StartCaptureActivity started = Robolectric.buildActivity(StartCaptureActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity activity = shadowOf(started);
        ShadowActivity.PermissionsRequest storage = activity.getLastRequestedPermission();
        if (storage != null) {
            shadowOf(app).grantPermissions(storage.requestedPermissions);
            started.onRequestPermissionsResult(storage.requestCode,
                    storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        if (request != null && request.intent.getAction() != null) {
            // The overlay grant is set directly here instead of coming from the settings screen.
            ShadowSettings.setCanDrawOverlays(true);
            activity.receiveResult(request.intent, Activity.RESULT_OK, null);
            request = activity.getNextStartedActivityForResult();
        }
        // The consent answers with an empty intent, which only the Screen projection manager
        // accepts. The system's consent data carries the projection.
        activity.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        captureRunning(true);
        return service;
    }

    /** Shows the frame on the screen, taps the floating button and waits for the app's answer. */
    public static String tap(Bitmap frame) {
        Screen.show(frame);
        CharSequence before = subText();
        int toasts = ShadowToast.shownToastCount();
        button().performClick();
        // Under Robolectric the main looper moves only when idled, so each round advances it by
        // hand before checking for an answer.
        for (int round = 0; round < ROUNDS; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (ShadowToast.shownToastCount() > toasts) return ShadowToast.getTextOfLatestToast();
            CharSequence now = subText();
            if (now != null && !now.equals(before)) return now.toString();
            sleep();
        }
        throw new IllegalStateException("the floating button gave no answer");
    }

    /** Long-presses the floating button and, once the service stops itself, destroys it. */
    public static void longPress(ServiceController<CaptureService> service) {
        button().performLongClick();
        for (int round = 0; !shadowOf(service.get()).isStoppedBySelf(); round++) {
            if (round == ROUNDS) throw new IllegalStateException("the capture did not end");
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not destroy a service that stopped itself, so this call does what the
        // system would.
        service.destroy();
        captureRunning(false);
    }

    /** What ActivityManager.getRunningServices reports, as the system would. */
    public static void captureRunning(boolean running) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CaptureService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The files that the app registered in MediaStore, in order. */
    public static ArrayList<String> saved() {
        ArrayList<String> paths = new ArrayList<>();
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            if (values != null) paths.add(values.getAsString(MediaStore.Images.ImageColumns.DATA));
        }
        return paths;
    }

    public static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static View button() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View button = view.findViewById(R.id.floatingActionButton);
            if (button != null) return button;
        }
        throw new IllegalStateException("no floating button on the screen");
    }

    private static CharSequence subText() {
        Notification n = shadowOf(notifications()).getNotification(NotificationClass.NoticPID);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
