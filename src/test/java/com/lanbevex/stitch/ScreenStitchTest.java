/*
 * Feeds ScreenStitch crops of one seeded picture and checks each stitch_mode against the picture
 * the crops came from. Modes 0 and 1 must find the overlaps between scrolled frames, modes 2 and 3
 * stack frames end to end, mode 4 adds a bottom strip, mode 5 saves every frame, and other values
 * give null. run writes the mode as a string preference before calling stitch.
 */
package com.lanbevex.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStitchTest {
    private CaptureService service;
    private ScreenStitch stitch;

    @Before
    public void setUp() {
        service = Robolectric.setupService(CaptureService.class);
        // Each section that needs an empty frame list makes a new ScreenStitch(service) instead.
        stitch = service.screenStitch;
    }

    private Bitmap run(String mode) {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("stitch_mode", mode).commit();
        return stitch.stitch(service);
    }

    private void addRows(Bitmap picture, int height, int... tops) {
        // Each frame is a full-width strip of the given height, starting at one of the tops.
        for (int top : tops) stitch.add(Bitmap.createBitmap(picture, 0, top, picture.getWidth(), height));
    }

    private void addColumns(Bitmap picture, int width, int... lefts) {
        for (int left : lefts) stitch.add(Bitmap.createBitmap(picture, left, 0, width, picture.getHeight()));
    }

    @Test
    public void mode0JoinsScrolledFramesIntoTheWholePicture() {
        Bitmap picture = Frames.picture(48, 160, 1);
        // Tops 0, 40 and 96 with 64-row frames give overlaps of 24 rows (40 to 63) and 8 rows (96
        // to 103). The last frame ends at row 159, so the join must be exactly the 160-row
        // picture.
        addRows(picture, 64, 0, 40, 96);
        assertTrue(Frames.same(picture, run("0")));

        // With blank space, as on a screen, the first frame's keypoints must not vote on the third.
        stitch = new ScreenStitch(service);
        // With filled 0.7, about three in ten blocks stay white, so the frames hold blank areas as
        // a screen does.
        Bitmap screen = Frames.picture(48, 160, 8, 0.7);
        addRows(screen, 64, 0, 40, 96);
        assertTrue(Frames.same(screen, run("0")));
    }

    @Test
    public void mode1JoinsSideScrolledFrames() {
        Bitmap picture = Frames.picture(160, 48, 2);
        addColumns(picture, 64, 0, 40, 96);
        assertTrue(Frames.same(picture, run("1")));

        stitch = new ScreenStitch(service);
        Bitmap screen = Frames.picture(160, 48, 3, 0.5);
        addColumns(screen, 64, 0, 40, 96);
        assertTrue(Frames.same(screen, run("1")));
    }

    @Test
    public void stitchVerAndStitchHorJoinBySampling() {
        Bitmap tall = Frames.picture(48, 160, 3);
        addRows(tall, 64, 0, 40, 96);
        // When called directly, stitchVer and stitchHor need no stitch_mode.
        assertTrue(Frames.same(tall, stitch.stitchVer()));

        stitch = new ScreenStitch(service);
        Bitmap wide = Frames.picture(160, 48, 4);
        addColumns(wide, 64, 0, 40, 96);
        assertTrue(Frames.same(wide, stitch.stitchHor()));

        // Back 24 columns, forward 12 (inside what is drawn), then on: the last frame still lands
        // at its place.
        stitch = new ScreenStitch(service);
        // The lefts are 40, 16, 28, then 80. The leftmost frame starts at 16 and the last ends at
        // 80 + 64 = 144, so the result is columns 16 to 143, 128 wide.
        addColumns(wide, 64, 40, 16, 28, 80);
        assertTrue(Frames.same(Bitmap.createBitmap(wide, 16, 0, 128, 48), stitch.stitchHor()));
    }

    @Test
    public void modes2And3StackFramesEndToEnd() {
        Bitmap a = Frames.picture(8, 12, 5), b = Frames.picture(8, 12, 6);
        stitch.add(a);
        stitch.add(b);
        Bitmap ver = run("2");
        // Mode 2 puts b under a, at rows 12 to 23 of a 24-row result.
        assertTrue(Frames.same(b, Bitmap.createBitmap(ver, 0, 12, 8, 12)));
        assertEquals(24, ver.getHeight());
        Bitmap hor = run("3");
        // Mode 3 puts b to the right of a, at columns 8 to 15.
        assertTrue(Frames.same(b, Bitmap.createBitmap(hor, 8, 0, 8, 12)));
        assertEquals(16, hor.getWidth());
    }

    @Test
    public void mode4AddsTheBottomStripOfEachLaterFrame() {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("subtitles_per", 25).commit();
        Bitmap a = Frames.picture(8, 20, 7), b = Frames.picture(8, 20, 8);
        stitch.add(a);
        stitch.add(b);
        Bitmap s = run("4");
        // With subtitles_per 25 and 20-row frames, the added strip is 5 rows, a quarter of the
        // height. It is taken from the bottom of b, rows 15 to 19.
        assertEquals(25, s.getHeight());
        assertTrue(Frames.same(a, Bitmap.createBitmap(s, 0, 0, 8, 20)));
        assertTrue(Frames.same(Bitmap.createBitmap(b, 0, 15, 8, 5), Bitmap.createBitmap(s, 0, 20, 8, 5)));
    }

    @Test
    public void mode5SavesEachFrameAndSharesThemAll() {
        stitch.add(Frames.picture(8, 12, 9));
        stitch.add(Frames.picture(8, 12, 10));
        // Mode 5 returns no bitmap. Each frame goes to its own file, and the builder's content
        // intent shares both at once.
        assertNull(run("5"));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(service.getContentResolver()).getInsertStatements();
        File first = new File(inserts.get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
        File second = new File(inserts.get(1).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
        assertTrue(first.exists() && second.exists() && !first.equals(second));
        Intent chooser = shadowOf(NotificationClass.builder.build().contentIntent).getSavedIntent();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void unknownModeGivesNothing() {
        stitch.add(Frames.picture(8, 12, 11));
        // A mode past 5 gives null.
        assertNull(run("6"));
    }
}
