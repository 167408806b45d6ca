/*
 * Posts a result notification for one saved image and checks its two actions. The share action
 * opens a chooser around an ACTION_SEND of that image. The delete action removes both the
 * notification and the MediaStore entry. Both receivers are called directly with the saved intents
 * that the actions hold.
 */
package com.lanbevex.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NotificationClassTest {
    private final Uri uri = Uri.parse("content://media/external/images/media/7");
    private CaptureService service;
    private NotificationManager nm;

    @Before
    public void postResult() {
        service = Robolectric.setupService(CaptureService.class);
        nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationClass.setUri(uri, service);
        // The tests read this notification back at NoticPID + 1.
        NotificationClass.notify(1);
    }

    private Intent action(int index) {
        Notification result = shadowOf(nm).getNotification(NotificationClass.NoticPID + 1);
        // Index 0 is the share action and index 1 the delete action, as the tests below use them.
        return shadowOf(result.actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void deleteDismissesTheNotificationAndDeletesTheImage() {
        // Runs any AsyncTask at once on this thread, so the deletion is done before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent delete = action(1);
        new NotificationClass.DeleteScreenshotReceiver().onReceive(service, delete);
        assertNull(shadowOf(nm).getNotification(NotificationClass.NoticPID + 1));
        assertEquals(uri, shadowOf(service.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void shareOpensAChooserAndAChosenTargetDismissesTheNotification() {
        Intent chooser = action(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // An empty intent is enough for the receiver to dismiss the notification.
        new NotificationClass.TargetChosenReceiver().onReceive(service, new Intent());
        assertNull(shadowOf(nm).getNotification(NotificationClass.NoticPID + 1));
    }
}
