/*
 * Keeps captured frames in the order they were added and mirrors their count in the public length
 * field after every add, init and destroy. Both init and destroy empty the list and reset length
 * to 0, so the same object can serve a new session.
 */
package com.lanbevex.stitch;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The frames of one capture session, kept in memory (as the RGB_565 copies that
 * ScreenCapture.capture makes). The capture thread adds while the stitch thread reads, so every
 * call is synchronized; get returns null for a frame that is not there.
 */
public class BitmapList {
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    /** The number of frames held, as shown in the notification's subtext. */
    public int length = 0;

    public synchronized void init(Context context) {
        frames.clear();
        length = 0;
    }

    public synchronized void add(Bitmap bmp) {
        frames.add(bmp);
        length = frames.size();
    }

    public synchronized Bitmap get(int index) {
        return index < frames.size() ? frames.get(index) : null;
    }

    public synchronized int size() {
        return frames.size();
    }

    public synchronized void destroy() {
        frames.clear();
        length = 0;
    }
}
