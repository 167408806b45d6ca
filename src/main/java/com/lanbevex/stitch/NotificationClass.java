/*
 * Holds one static notification builder and manager, shared by CaptureService and ScreenCapture to
 * report a capture session's progress. init must run first: it creates the builder, makes the
 * calling service foreground and resets settedUri. Later calls edit the builder and only reach the
 * screen through notify, which posts under NoticPID plus an offset. setUri and setUris replace the
 * content intent with view or share actions and set settedUri. The two receivers react to those
 * actions by cancelling the NoticPID + 1 notification.
 */
package com.lanbevex.stitch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class NotificationClass {
    private static NotificationManager mNotifyManager;
    /**
     * Every static method here dereferences builder, so calling any of them before init fails.
     */
    public static Notification.Builder builder;
    /**
     * Base notification ID. The ongoing notification uses it as is; the finished one and both
     * receivers use it plus one.
     */
    public static int NoticPID = 5875;
    /**
     * Tells CaptureService.stopCapture whether a saved image got actions, and so whether to post
     * the finished notification.
     */
    public static boolean settedUri = false;
    public static void init(Service context) {
        // Reset on each init, so a new session starts with no saved image.
        settedUri = false;
        Intent notificationIntent = new Intent(context, CaptureService.class);
        notificationIntent.putExtra("stop", true);
        // Until setUri replaces it, tapping the ongoing notification starts CaptureService with
        // stop=true, which ends the session.
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, notificationIntent, 0);

        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Notification.Builder(context.getApplicationContext())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSmallIcon(R.drawable.ic_tile_black)
                .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorPrimary));

        setText(context.getString(R.string.notif_init_title), context.getString(R.string.notif_init_text));

        // Posts the first notification as the foreground one, tying it to the service's lifetime.
        context.startForeground(NoticPID, builder.build());
    }

    /**
     * Only edits the builder; nothing changes on screen until notify is called.
     */
    public static void setText(String title, String text) {
        builder.setContentText(text).setContentTitle(title);
    }



    public static void setBitmap(Bitmap bmp) {
        builder.setStyle(new Notification.BigPictureStyle()
                .bigPicture(bmp));
    }

    /**
     * Shares several images at once by making the content intent a chooser for
     * ACTION_SEND_MULTIPLE.
     */
    public static void setUris(ArrayList<Uri> uris, Context context) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.setType("image/png");
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Stitch");
        // The IntentSender passed to createChooser is fired once the user picks a target, which
        // sends TargetChosenReceiver its broadcast.
        Intent chooserIntent = Intent.createChooser(sharingIntent, null, PendingIntent.getBroadcast(context, 0, new Intent(context, TargetChosenReceiver.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT).getIntentSender()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent shareAction = PendingIntent.getActivity(context, 0, chooserIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(shareAction);
        settedUri = true;
    }

    public static void setUri(Uri uri, Context context) {
        Intent intentfile = new Intent();
        intentfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentfile.setAction(Intent.ACTION_VIEW);
        intentfile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentfile.setDataAndType(uri, "image/png");
        // The content intent now opens the saved image. The read-URI grant lets the viewer open
        // the content URI.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentfile, 0);
        builder.setContentIntent(pendingIntent);

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("image/png");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Stitch");
        Intent chooserIntent = Intent.createChooser(sharingIntent, null, PendingIntent.getBroadcast(context, 0, new Intent(context, TargetChosenReceiver.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT).getIntentSender()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent shareAction = PendingIntent.getActivity(context, 0, chooserIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Action.Builder shareActionBuilder = new Notification.Action.Builder(android.R.drawable.ic_menu_share, "分享", shareAction);
        // addAction appends to the builder, so each call adds another share and delete button.
        builder.addAction(shareActionBuilder.build());

        // Extras are ignored when matching pending intents, so FLAG_CANCEL_CURRENT makes sure this
        // one carries the current uri_id instead of an earlier one.
        PendingIntent deleteAction = PendingIntent.getBroadcast(context, 0, new Intent(context, DeleteScreenshotReceiver.class)
                .putExtra("uri_id", uri.toString()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Action.Builder deleteActionBuilder = new Notification.Action.Builder(android.R.drawable.ic_menu_delete,
                "删除", deleteAction);
        builder.addAction(deleteActionBuilder.build());
        settedUri = true;
    }

    /**
     * Refreshes the timestamp on every update. An offset of 0 replaces the ongoing notification; 1
     * posts or replaces the separate finished one.
     */
    public static void notify(int offset) {
        builder.setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        mNotifyManager.notify(NoticPID+offset, builder.build());
    }

    public static class DeleteScreenshotReceiver extends BroadcastReceiver {
        public DeleteScreenshotReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts without uri_id. Otherwise it cancels the finished notification
            // and hands the parsed URI to DeleteImageInBackgroundTask.
            if (intent.hasExtra("uri_id")) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Uri uri = Uri.parse(intent.getStringExtra("uri_id"));
                nm.cancel(NotificationClass.NoticPID + 1);

                new DeleteImageInBackgroundTask(context)
                        .execute(uri);
            }
        }
    }

    public static class TargetChosenReceiver extends BroadcastReceiver {
        public TargetChosenReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent){
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Dismisses the finished notification once a share target has been chosen.
            nm.cancel(NotificationClass.NoticPID+1);
        }
    }
}
