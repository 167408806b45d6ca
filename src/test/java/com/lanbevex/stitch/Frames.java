/*
 * Builds test pictures from 4 by 4 blocks drawn with a seeded Random, so a seed always gives the
 * same picture, and compares bitmaps pixel by pixel.
 */
package com.lanbevex.stitch;

import android.graphics.Bitmap;

import java.util.Random;

/** Test pictures: blocks of random colours that RGB_565 keeps exactly, and pixel comparison. */
class Frames {
    static Bitmap picture(int width, int height, long seed) {
        return picture(width, height, seed, 1);
    }

    /** filled is the share of blocks that get a colour; the rest stay white, as on a screen. */
    static Bitmap picture(int width, int height, long seed, double filled) {
        Random random = new Random(seed);
        int[] colors = new int[width * height];
        for (int by = 0; by < height; by += 4) {
            for (int bx = 0; bx < width; bx += 4) {
                // The channels take 5, 6 and 5 random bits shifted to the top of each byte, so
                // RGB_565 stores them exactly, and the white 0xfff8fcf8 has the same form. With
                // filled 1, nextDouble never reaches it and every block is coloured.
                int color = random.nextDouble() >= filled ? 0xfff8fcf8
                        : 0xff000000 | random.nextInt(32) << 19 | random.nextInt(64) << 10 | random.nextInt(32) << 3;
                // Math.min clips the last block row or column when a side is not a multiple of 4.
                for (int y = by; y < Math.min(by + 4, height); y++) {
                    for (int x = bx; x < Math.min(bx + 4, width); x++) colors[x + y * width] = color;
                }
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.RGB_565, false);
    }

    static boolean same(Bitmap a, Bitmap b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) return false;
            }
        }
        return true;
    }
}
