/*
 * Wraps MediaProjection screen capture and image saving as static state shared by the whole app.
 * init must come first: it reads the grant extras and mirrors the display into an ImageReader
 * through a virtual display. checkOrientation resizes that display, and capture turns its latest
 * frame into a bitmap. destroy releases the display and the projection. save writes a PNG and
 * returns MediaStore columns. saveAndShare inserts them and wires the notification actions. The
 * remaining helpers start, stop or detect CaptureService.
 */
package com.lanbevex.stitch;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ScreenCapture {
    public static int windowWidth = 0;
    public static int windowHeight = 0;
    public static int screenDensity = 0;

    private static ImageReader mImageReader;

    private static MediaProjection mMediaProjection;
    private static VirtualDisplay mVirtualDisplay;

    private static int mResultCode;
    private static Intent mResultData;

    private static WindowManager wm;

    /**
     * Computed once when the class loads; used when the save_location preference is missing or
     * empty.
     */
    public static final String defaultImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Screenshots";

    /**
     * Writes bmp as a PNG and returns the MediaStore columns describing it, or null if any
     * IOException occurs.
     */
    @Nullable
    public static ContentValues save(Bitmap bmp, Context context)
    {
        ContentValues values;
        try {
            String mImagePath = ScreenCapture.defaultImagePath;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                String path = prefs.getString("save_location", mImagePath);
                // A stored empty string also falls back to the default folder.
                if (!path.isEmpty()) mImagePath = path;
            }
            long mImageTime = System.currentTimeMillis();
            // Names have one-second resolution. A later save within the same second gets a
            // numbered name, so each frame of mode 5 keeps its own file.
            String subjectDate = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(mImageTime));
            String subject = String.format("Screenstitch_%s", subjectDate);
            String mImageName = subject + ".png";
            File fileFolder = new File(mImagePath);
            if (!fileFolder.exists()) {
                fileFolder.mkdirs();
            }
            File file = new File(mImagePath, mImageName);
            // If Screenstitch_<stamp>.png exists, tries Screenstitch_<stamp>_1.png, then _2, and
            // so on until a free name is found.
            for (int i = 1; file.exists(); i++) {
                mImageName = subject + "_" + i + ".png";
                file = new File(mImagePath, mImageName);
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                // compress reports a failed write (a full disk, say) by returning false.
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG not written: " + file);
                out.flush();
            } finally {
                out.close();
            }

            // DATE_TAKEN is stored in milliseconds, while DATE_ADDED and DATE_MODIFIED are stored
            // in seconds.
            long dateSeconds = mImageTime / 1000;
            values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, mImagePath + "/" + mImageName);
            values.put(MediaStore.Images.ImageColumns.TITLE, mImageName);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, mImageName);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, mImageTime);
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSeconds);
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.WIDTH, bmp.getWidth());
            values.put(MediaStore.Images.ImageColumns.HEIGHT, bmp.getHeight());
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());

        } catch (IOException e) {
            e.printStackTrace();
            values = null;
        }
        return values;
    }

    /**
     * Shows the saving text with an indeterminate progress bar, then saves. On success it
     * registers the file with MediaStore and attaches the view, share and delete actions.
     */
    public static void saveAndShare(Bitmap bmp, Context context) {
        NotificationClass.setText(context.getString(R.string.notif_save_title), context.getString(R.string.notif_save_text));
        NotificationClass.builder.setProgress(0,0,true);
        NotificationClass.notify(0);

        ContentResolver resolver = context.getContentResolver();
        ContentValues values=save(bmp,context);
        // Nothing was saved: no MediaStore row and no view, share or delete actions.
        if (values == null) return;
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        NotificationClass.setUri(uri, context);
    }

    /**
     * Releases the display before stopping its projection. Both fields are set to null, so calling
     * again does nothing.
     */
    public static void destroy() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay=null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection=null;
        }
    }

    /**
     * The intent extras code and data carry the projection grant.
     */
    public static void init(Context context, Intent intent) {
        mResultCode = intent.getIntExtra("code", -1);
        mResultData = intent.getParcelableExtra("data");

        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        checkOrientation();

        int maxDist = Math.max(windowWidth, windowHeight);

        // The reader is square, with a side equal to the longer screen edge: a 1080x2340 screen
        // gives 2340x2340. The frame still fits after the screen rotates, so only the virtual
        // display needs resizing. It holds up to 2 images.
        mImageReader = ImageReader.newInstance(maxDist, maxDist, PixelFormat.RGBA_8888, 2);
        mMediaProjection = ((MediaProjectionManager)context.getApplicationContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(mResultCode, mResultData);
        // Mirrors the default display at its current size into the reader's surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("capture_screen", windowWidth, windowHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR
                , mImageReader.getSurface(), null, null);
    }
    /**
     * Needs wm, so init must have run. It updates the shared size fields that capture crops to.
     */
    public static void checkOrientation() {
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metric);
        windowWidth = metric.widthPixels;
        windowHeight = metric.heightPixels;
        screenDensity = metric.densityDpi;
        if (mVirtualDisplay != null)
            mVirtualDisplay.resize(windowWidth, windowHeight, screenDensity);
    }
    /**
     * Returns null before init or when no new frame is waiting. acquireLatestImage drops older
     * frames, and image.close returns the buffer to the reader.
     */
    @Nullable
    public static Bitmap capture() {
        Bitmap bitmap=null;
        if (mImageReader != null) {
            Image image = mImageReader.acquireLatestImage();
            if (image != null) {
                int width = image.getWidth();
                int height = image.getHeight();
                final Image.Plane[] planes = image.getPlanes();
                final ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows can be wider than the image. With a width of 1080, a pixelStride of 4 and a
                // rowStride of 4352, the padding is 32 bytes, so the bitmap is made 1088 pixels
                // wide to take rows as they are laid out in the buffer.
                int rowPadding = rowStride - pixelStride * width;
                // create bitmap
                bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // Keeps the top-left region at the current screen size, dropping the row padding
                // and the unused part of the square reader.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, windowWidth, windowHeight);
                // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory each stored
                // frame needs.
                bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                image.close();
            }
        }
        return bitmap;
    }

    public static void startService(Context context) {
        if (!isServiceWork(context)) {
            Intent intent = new Intent(context, StartCaptureActivity.class);
            // NEW_TASK is needed because the caller may be a service, such as the tile, rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, CaptureService.class);
        // Handled in CaptureService.onStartCommand, which raises the stop flag and ends the
        // service.
        intent.putExtra("stop", true);
        context.startService(intent);
    }

    public static boolean isServiceWork(Context context) {
        boolean isWork = false;
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks the services reported here for CaptureService by its fully qualified class name.
        List<ActivityManager.RunningServiceInfo> myList = manager.getRunningServices(Integer.MAX_VALUE);
        if (myList.size() <= 0)
            return false;

        for (int i = 0; i < myList.size(); i++) {
            ActivityManager.RunningServiceInfo info=myList.get(i);
            ComponentName service=info.service;
            if (service.getClassName().equals("com.lanbevex.stitch.CaptureService")) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }
}
