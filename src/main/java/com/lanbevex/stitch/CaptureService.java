/*
 * Runs a capture session as a foreground service that shows a floating button over other apps.
 * onCreate builds the ScreenStitch collector, posts the ongoing notification through
 * NotificationClass and adds the overlay. onStartCommand either hands the projection grant to
 * ScreenCapture.init or ends the session. Each tap grabs one frame on a worker thread and passes
 * it to screenStitch. A long press stops the projection, stitches and saves on a worker thread,
 * then calls stopSelf. Views are only changed on the UI thread through posted runnables.
 */
package com.lanbevex.stitch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class CaptureService extends Service {


    /**
     * Overlay root added in createFloatView; onDestroy sets it to null after removing it, so a
     * second onDestroy pass does not remove it again.
     */
    RelativeLayout mFloatLayout;
    WindowManager mWindowManager;
    FloatingActionButton mFloatView;
    /**
     * Receives every captured frame; stopCapture stitches what it holds and onDestroy frees its
     * bmps member.
     */
    ScreenStitch screenStitch;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification under the base ID. The finished notification uses the
        // base ID plus one, so it stays after the service ends.
        stopForeground(true);
        if (mFloatLayout != null) {
            mWindowManager.removeView(mFloatLayout);
            mFloatLayout = null;
        }
        // Also reached through the stop-extra path, which never passes through stopCapture, so the
        // projection is released here as well.
        ScreenCapture.destroy();
        screenStitch.bmps.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // NotificationClass.init has to run before any tap, because the tap handlers use its
        // static builder; init also makes the service foreground.
        screenStitch = new ScreenStitch(this);
        NotificationClass.init(this);
        createFloatView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop=true intent comes from the notification's content intent or
        // ScreenCapture.stopService. It raises the shared ScreenStitch.stop flag and ends the
        // service. Any other start carries the extras that ScreenCapture.init reads.
        if (intent.getBooleanExtra("stop", false)) {
            ScreenStitch.stop = true;
            stopSelf();
        }
        else {
            ScreenCapture.init(this, intent);
        }
        // The service is not recreated after the process is killed, so it is never restarted with
        // a null intent, which the first line here would dereference.
        return START_NOT_STICKY;
    }

    private void createFloatView() {
        getApplicationContext().setTheme(R.style.AppTheme);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The flags let touches outside the button reach the apps below and keep the overlay from
        // taking key focus. The button sits in the bottom-right corner.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.RIGHT| Gravity.BOTTOM;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(getApplication());
        mFloatLayout = (RelativeLayout) inflater.inflate(R.layout.float_button, null);
        //添加mFloatLayout
        mWindowManager.addView(mFloatLayout, wmParams);

        mFloatView = mFloatLayout.findViewById(R.id.floatingActionButton);
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button and then waiting 100 ms gives the overlay time to redraw
                // without it, so the button stays out of the frame. checkOrientation first resizes
                // the virtual display if the screen has rotated.
                mFloatView.setVisibility(FloatingActionButton.INVISIBLE);
                ScreenCapture.checkOrientation();
                mFloatView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Capturing and adding run off the UI thread. Every view change is posted
                        // back to it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bmp = ScreenCapture.capture();
                                mFloatView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFloatView.setVisibility(FloatingActionButton.VISIBLE);
                                    }
                                });
                                if (bmp != null) {
                                    // A false result from add shows the no-change toast. A true
                                    // result puts the current frame count in the notification
                                    // subtext.
                                    if (!screenStitch.add(bmp))
                                        // Toasts need a Looper, so show it on the UI thread
                                        mFloatView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(),getText(R.string.toast_nochange),Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    else {
                                        NotificationClass.builder.setSubText(String.format(getString(R.string.notif_format_subtext), screenStitch.bmps.length));
                                        NotificationClass.notify(0);
                                    }
                                }
                            }
                        }).start();
                    }
                }, 100);
            }
        });

        mFloatView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stopCapture();
                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return true;
            }
        });
    }

    private void stopCapture() {
        // The projection ends first so no more frames arrive. With no frames there is nothing to
        // stitch, so the service simply stops.
        ScreenCapture.destroy();
        if (screenStitch.bmps.size() == 0) {
            stopSelf();
            return;
        }
        // GONE hides the overlay, so no taps can reach it while stitching runs.
        mFloatLayout.setVisibility(RelativeLayout.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationClass.setText(getString(R.string.notif_stitch_title), getString(R.string.notif_stitch_text));
                // Raised from the minimum priority set in NotificationClass.init.
                NotificationClass.builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                NotificationClass.notify(0);

                Bitmap s = screenStitch.stitch(getApplicationContext());

                if (s != null) {
                    NotificationClass.setText(getString(R.string.notif_save_title), getString(R.string.notif_save_text));
                    ScreenCapture.saveAndShare(s, getApplicationContext());

                    // Crops the top-left square for the big-picture preview: a 1080x5000 stitch
                    // gives a 1080x1080 thumbnail.
                    int minsize = Math.min(s.getWidth(), s.getHeight());
                    NotificationClass.setBitmap(Bitmap.createBitmap(s, 0, 0, minsize, minsize));
                }

                // settedUri is only true when saveAndShare got as far as setUri. In that case a
                // separate finished notification is posted under the base ID plus one, with its
                // progress bar cleared.
                if (NotificationClass.settedUri) {
                    NotificationClass.setText(getString(R.string.notif_finish_title),getString(R.string.notif_finish_text));
                    NotificationClass.builder.setProgress(0,0,false);
                    NotificationClass.notify(1);
                }
                // Runs whether or not anything was saved, which leads to onDestroy.
                stopSelf();
            }
        }).start();
    }

}
