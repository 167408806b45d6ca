package com.lanbevex.stitch.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in (not app code) for the device's screen behind MediaProjection, which Robolectric does
 * not emulate. Its shadows: MediaProjectionManager hands out a projection once the capture
 * consent is given; the projection's virtual display mirrors the picture set with show() into
 * the Surface that it was given, at the display's size; resize and release act on that display.
 * Robolectric's native ImageReader never runs out of frames, so acquireLatestImage takes the next
 * one, which already holds the newest picture. Needs GraphicsMode NATIVE on SDK 35.
 */
public class Screen {
    private static Bitmap picture;
    private static Surface surface;
    private static int width, height;

    /** What the screen shows from now on. */
    public static synchronized void show(Bitmap bmp) {
        picture = bmp;
        mirror();
    }

    private static synchronized void attach(Surface target, int w, int h) {
        surface = target;
        width = w;
        height = h;
        mirror();
    }

    private static void mirror() {
        if (surface == null || picture == null || !surface.isValid()) return;
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawBitmap(picture, null, new Rect(0, 0, width, height), null);
        surface.unlockCanvasAndPost(canvas);
    }

    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // In this stub any non-null result intent gives a projection. The platform's manager
            // takes the projection from an extra of that intent and gives null without one.
            if (resultCode != Activity.RESULT_OK || resultData == null) return null;
            return Shadow.newInstanceOf(MediaProjection.class);
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            attach(surface, width, height);
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }

        /**
         * stop does nothing here, while MediaProjection.stop ends the projection and calls its
         * callbacks' onStop.
         */
        @Implementation
        protected void stop() {
        }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        @Implementation
        protected void resize(int w, int h, int dpi) {
            attach(surface, w, h);
        }

        @Implementation
        protected void release() {
            attach(null, 0, 0);
        }
    }

    @Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
    public static class Reader extends ShadowNativeImageReader {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Takes the next queued image, while ImageReader.acquireLatestImage skips to the
            // newest and closes the older ones.
            return ReflectionHelpers.<ImageReader>getField(this, "realImageReader").acquireNextImage();
        }
    }
}
