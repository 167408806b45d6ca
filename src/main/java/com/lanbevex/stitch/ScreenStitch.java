/*
 * Combines a series of equal-width screen frames into one image, or saves each frame on its own,
 * and posts progress through the shared NotificationClass builder as it works. Frames come in
 * through add. Then stitch reads the mode from default shared preferences and runs one strategy:
 * overlap matching on gradient keypoints (vertical or horizontal), plain end-to-end stacking, a
 * subtitle layout, or saving each frame to the media store. stitchVer and stitchHor measure
 * overlaps by sampling exact pixel matches instead of keypoints. Each overlap strategy first
 * measures every frame's shift against a reference frame while growing a running output length,
 * then draws the kept frames onto one canvas from those shifts. Every loop checks the static stop
 * flag and returns early, and every frame fetch polls bmps.get until it yields a bitmap.
 */
package com.lanbevex.stitch;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ScreenStitch {
    /**
     * Frames in the order added; each pass reads them by index.
     */
    public BitmapList bmps = new BitmapList();
    /**
     * width is fixed by the first accepted frame, while height is overwritten by each accepted
     * frame, so it holds the last one's height.
     */
    public int width = 0, height = 0;
    /**
     * Static, so shared by all instances; any loop below that sees it set returns at once, giving
     * null or stopping saveEach partway.
     */
    public static boolean stop = false;

    public ScreenStitch(Context context) {
        super();
        bmps.init(context);
        // Because stop is static, a new stitcher would otherwise inherit a stop request left by an
        // earlier one.
        stop = false;
    }

    /**
     * Accepts a frame only when no width is set yet or the widths match; after a 1080-wide frame,
     * a 720-wide one returns false and is not stored.
     */
    public boolean add(Bitmap bmp) {
        if (width == 0 || width == bmp.getWidth()) {
            width = bmp.getWidth();
            height = bmp.getHeight();
            bmps.add(bmp);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when preferences are missing, for mode 5, for an unknown mode, when there are
     * no frames, or when stop cuts a pass short.
     */
    @Nullable
    public Bitmap stitch(Context context) {
        Bitmap bmp = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null) {
            // stitch_mode is stored as a string and parsed, so a non-numeric value throws
            // NumberFormatException; subtitles_per is read as an int and defaults to 20 percent.
            int mode = Integer.parseInt(sharedPref.getString("stitch_mode", "0"));
            int per = sharedPref.getInt("subtitles_per", 20);
            switch (mode) {
                case 0:
                    bmp = stitchVerCV();
                    break;
                case 1:
                    bmp = stitchHorCV();
                    break;
                case 2:
                    bmp = directVer();
                    break;
                case 3:
                    bmp = directHor();
                    break;
                case 4:
                    bmp = subtitle(per);
                    break;
                case 5:
                    // Saves the frames individually and leaves bmp null, so the caller gets no
                    // stitched image in this mode.
                    saveEach(context);
                    break;
                default:
                    break;
            }
        }
        return bmp;
    }

    /**
     * Inserts each frame into the external images collection using ContentValues from
     * ScreenCapture.save, and collects the returned uris.
     */
    private void saveEach(Context context) {
        int b, n = bmps.size();
        if (n != 0) {
            ContentResolver resolver = context.getContentResolver();
            ArrayList<Uri> uris = new ArrayList<>();
            for (b = 0; b < n; b++) {
                if (stop) return;
                NotificationClass.builder.setProgress(n, b, false);
                // The percent uses integer division, so frame 3 of 8 shows 3/8(37%).
                NotificationClass.builder.setSubText(b + "/" + n + "(" + b * 100 / n + "%)");
                NotificationClass.notify(0);
                Bitmap bmp = null;
                // Polls bmps.get until it yields the frame; only stop breaks this loop.
                while (bmp == null) {
                    if (stop) return;
                    bmp = bmps.get(b);
                }
                final ContentValues values = ScreenCapture.save(bmp, context);
                // A null from save abandons the remaining frames.
                if (values == null) return;
                uris.add(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
            }

            NotificationClass.builder.setProgress(n, n, false);
            NotificationClass.builder.setSubText(null);
            NotificationClass.notify(0);
            // Reached only if every frame was saved; a stop or a failed save leaves the
            // notification without the uris.
            NotificationClass.setUris(uris, context);
        }
    }

    /**
     * Draws frames at the layout measured by stitchVerCV or stitchHorCV. offsets holds each
     * frame's measured shift, or -1 to skip it, and centers holds the seam line inside each frame.
     * len is the total output length, and pre is how far later frames reach before the first
     * frame's start. The loop replays the measuring loop's len, off and pre bookkeeping, so the
     * two must stay in step.
     */
    @Nullable
    private Bitmap stitchByOffsets(int offsets[], int centers[], int len, int pre, boolean hor) {
        int b, n = bmps.size();
        if (n != 0) {
            NotificationClass.builder.setProgress(n, n, false);
            NotificationClass.builder.setSubText(null);
            NotificationClass.notify(0);

            // hor decides which axis gets len; the other axis keeps the frame size.
            Bitmap bmp = Bitmap.createBitmap(hor ? len : width, hor ? height : len, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            int o, cp, off = 0;
            // len is rebuilt from 0 while pre starts at its final total, so the first frame lands
            // at line pre and each frame that extends the start moves pre back toward 0.
            len = 0;
            for (b = 0; b < n; b++) {
                if (stop) return null;
                if (offsets[b] != -1) {
                    Bitmap b0 = null;
                    while (b0 == null) {
                        if (stop) return null;
                        b0 = bmps.get(b);
                    }
                    o = offsets[b] + off;
                    cp = centers[b];
                    Log.v("offset", "l" + cp);
                    if (hor) {
                        Rect src, dst;
                        // o beyond len means the frame reaches past the current start, so only its
                        // first o-len lines plus cp more are drawn, with its start placed at the
                        // new pre.
                        if (o > len) {
                            src = new Rect(0, 0, Math.max(0, o - len) + cp, height);
                            dst = new Rect(pre + len - o, 0, pre + len - o + src.width(), height);
                            pre = pre + len - o;
                            len = o;
                        } else if (o < width) {
                            src = new Rect(cp, 0, width, height);
                            dst = new Rect(pre + len - o + cp, 0, pre + len - o + cp + src.width(), height);
                            len += width - o;
                        } else {
                            off = Math.max(0, o - width);
                            continue;
                        }
                        // off carries any shift larger than one frame into the next offset;
                        // otherwise it resets to 0.
                        off = Math.max(0, o - width);
                        canvas.drawBitmap(b0, src, dst, null);
                    } else {
                        Rect src, dst;
                        if (o > len) {
                            src = new Rect(0, 0, width, Math.max(0, o - len) + cp);
                            // Example with height 1000: the first frame sits at pre 200 when the
                            // next offset is 1200, so that frame is drawn from row 0 and pre
                            // becomes 0.
                            dst = new Rect(0, pre + len - o, width, pre + len - o + src.height());
                            pre = pre + len - o;
                            len = o;
                        } else if (o < height) {
                            src = new Rect(0, cp, width, height);
                            // Example with height 1000: when the first frame is at pre 0 and the
                            // next offset is 700, the new frame's top lands at row 300 and len
                            // becomes 1300.
                            dst = new Rect(0, pre + len - o + cp, width, pre + len - o + cp + src.height());
                            len += height - o;
                        } else {
                            off = Math.max(0, o - height);
                            continue;
                        }
                        off = Math.max(0, o - height);
                        canvas.drawBitmap(b0, src, dst, null);
                    }
                }
            }
            return bmp;
        } else
            return null;
    }

    /**
     * Measures vertical shifts by matching corner-like points between consecutive frames, then
     * hands the layout to stitchByOffsets.
     */
    @Nullable
    private Bitmap stitchVerCV() {    //match strong gradient points between consecutive frames
        int b, n = bmps.size();
        if (n != 0) {
            // Full-frame buffers hold the raw colors of the current and previous frame,
            // brightness, and keypoint scores for the working, current and previous frame.
            int pixels1[] = new int[width * height], pixels0[] = new int[width * height], pixels[] = new int[width * height];
            int values1[] = new int[width * height], values0[] = new int[width * height], values[] = new int[width * height];
            int weight[];
            int center[];
            // offset[b] is the winning vote index height - oy + y. It equals height when content
            // did not move, is smaller when content moved up, and is larger when it moved down;
            // frame 0 keeps 0.
            int offset[] = new int[n];
            int centers[] = new int[n];
            int off = 0;
            int len = 0, pre = 0;
            int Ix, Iy, max, maxWeight;
            for (b = 0; b < n; b++) {
                if (stop) return null;
                NotificationClass.builder.setProgress(n, b, false);
                NotificationClass.builder.setSubText(b + "/" + n + "(" + (b) * 100 / n + "%)");
                NotificationClass.notify(0);
                Bitmap b0 = null;
                while (b0 == null) {
                    if (stop) return null;
                    b0 = bmps.get(b);
                }
                b0.getPixels(pixels1, 0, width, 0, 0, width, height);
                for (int i = 0; i < pixels.length; i++) {
                    // Brightness as r+g+b, from 0 to 765.
                    pixels[i] = Color.red(pixels1[i]) + Color.green(pixels1[i]) + Color.blue(pixels1[i]);
                }
                max = 0;
                for (int x = 1; x < width - 1; x++) {
                    for (int y = 1; y < height - 1; y++) {
                        // Ix subtracts the left column of three from the right one, and Iy
                        // subtracts the row above from the row below; the magnitudes stay within
                        // 2295, so their squares fit in an int.
                        Ix = pixels[x + 1 + (y - 1) * width] + pixels[x + 1 + y * width] + pixels[x + 1 + (y + 1) * width] - pixels[x - 1 + (y - 1) * width] - pixels[x - 1 + y * width] - pixels[x - 1 + (y + 1) * width];
                        Iy = pixels[x - 1 + (y + 1) * width] + pixels[x + (y + 1) * width] + pixels[x + 1 + (y + 1) * width] - pixels[x - 1 + (y - 1) * width] - pixels[x + (y - 1) * width] - pixels[x + 1 + (y - 1) * width];
                        // Taking the smaller square keeps only points that change strongly in both
                        // directions, that is corners rather than straight edges.
                        values[x + y * width] = Math.min(Ix * Ix, Iy * Iy);
                        max = Math.max(max, values[x + y * width]);
                    }
                }
                maxWeight = 0;
                // For interior rows the vote index height - oy + y runs from 3 to 2*height-3, so
                // 2*height slots suffice.
                weight = new int[height * 2];
                center = new int[height * 2];
                // Only this frame's keypoints may be recorded for the next one.
                Arrays.fill(values1, 0);
                for (int x = 1; x < width - 1; x++) {
                    for (int y = 1; y < height - 1; y++) {
                        int p = x + y * width;
                        // A keypoint scores above a tenth of the frame maximum and strictly above
                        // all eight neighbours.
                        if (values[p] > max * 0.1 && values[p] > values[x - 1 + (y + 1) * width] && values[p] > values[x - 1 + y * width] && values[p] > values[x - 1 + (y - 1) * width] && values[p] > values[x + (y + 1) * width] && values[p] > values[x + (y - 1) * width] && values[p] > values[x + 1 + (y + 1) * width] && values[p] > values[x + 1 + (y) * width] && values[p] > values[x + 1 + (y - 1) * width]) {
                            values1[p] = values[p];
                            if (b > 0) {
                                for (int oy = 1; oy < height - 1; oy++) {
                                    // Candidates are previous-frame keypoints in the same column
                                    // whose raw ARGB color equals this point's exactly; each one
                                    // votes for the row shift between the two.
                                    if (oy != y && values0[x + oy * width] > 0 && pixels0[x + oy * width] == pixels1[x + y * width]) {
                                        weight[height - oy + y]++;
                                        // center sums the smaller of the two rows for each vote,
                                        // so dividing by the vote count gives a mean seam row.
                                        center[height - oy + y] += Math.min(oy, y);
                                        // Strictly greater keeps the first shift to reach a count
                                        // when there is a tie.
                                        if (weight[height - oy + y] > maxWeight) {
                                            maxWeight = weight[height - oy + y];
                                            offset[b] = height - oy + y;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // maxWeight equals weight[offset[b]], because offset follows the running maximum.
                if (maxWeight > 0) centers[b] = center[offset[b]] / maxWeight;
                Log.v("offset", "l" + maxWeight);
                // Copies are needed because values1 and pixels1 are overwritten for the next
                // frame. This runs before the skip test, so a skipped frame still becomes the next
                // reference.
                values0 = values1.clone();
                pixels0 = pixels1.clone();
                // A later frame with no match gets -1 and adds nothing to the layout; frame 0
                // falls to the else branch and adds height to len.
                if (b > 0 && (maxWeight == 0 || offset[b] == 0)) {
                    offset[b] = -1;
                } else {
                    // A shift past len grows both len and pre by the excess. One under a frame
                    // length grows len by the uncovered part, so height 1000 with offset 700 gives
                    // len 1300.
                    if (offset[b] + off > len) {
                        pre += offset[b] + off - len;
                        len = offset[b] + off;
                    } else if (offset[b] + off < height) {
                        len += height - offset[b] - off;
                    }
                    off = Math.max(0, offset[b] + off - height);
                }
            }
            return stitchByOffsets(offset, centers, len, pre, false);
        } else
            return null;
    }

    /**
     * Works like stitchVerCV along x: previous keypoints are sought in the same row, votes index
     * width - ox + x, and the layout runs across columns.
     */
    @Nullable
    private Bitmap stitchHorCV() {    //match strong gradient points between consecutive frames
        int b, n = bmps.size();
        if (n != 0) {
            int pixels1[] = new int[width * height], pixels0[] = new int[width * height], pixels[] = new int[width * height];
            int values1[] = new int[width * height], values0[] = new int[width * height], values[] = new int[width * height];
            int weight[];
            int center[];
            int offset[] = new int[n];
            int centers[] = new int[n];
            int off = 0;
            int len = 0, pre = 0;
            int Ix, Iy, max, maxWeight;
            for (b = 0; b < n; b++) {
                if (stop) return null;
                NotificationClass.builder.setProgress(n, b, false);
                NotificationClass.builder.setSubText(b + "/" + n + "(" + (b) * 100 / n + "%)");
                NotificationClass.notify(0);
                Bitmap b0 = null;
                while (b0 == null) {
                    if (stop) return null;
                    b0 = bmps.get(b);
                }
                b0.getPixels(pixels1, 0, width, 0, 0, width, height);
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = Color.red(pixels1[i]) + Color.green(pixels1[i]) + Color.blue(pixels1[i]);
                }
                max = 0;
                for (int x = 1; x < width - 1; x++) {
                    for (int y = 1; y < height - 1; y++) {
                        Ix = pixels[x + 1 + (y - 1) * width] + pixels[x + 1 + y * width] + pixels[x + 1 + (y + 1) * width] - pixels[x - 1 + (y - 1) * width] - pixels[x - 1 + y * width] - pixels[x - 1 + (y + 1) * width];
                        Iy = pixels[x - 1 + (y + 1) * width] + pixels[x + (y + 1) * width] + pixels[x + 1 + (y + 1) * width] - pixels[x - 1 + (y - 1) * width] - pixels[x + (y - 1) * width] - pixels[x + 1 + (y - 1) * width];
                        values[x + y * width] = Math.min(Ix * Ix, Iy * Iy);
                        max = Math.max(max, values[x + y * width]);
                    }
                }
                maxWeight = 0;
                // 2*width slots cover the indices 3 to 2*width-3.
                weight = new int[width * 2];
                center = new int[width * 2];
                // Only this frame's keypoints may be recorded for the next one.
                Arrays.fill(values1, 0);
                for (int x = 1; x < width - 1; x++) {
                    for (int y = 1; y < height - 1; y++) {
                        int p = x + y * width;
                        if (values[p] > max * 0.1 && values[p] > values[x - 1 + (y + 1) * width] && values[p] > values[x - 1 + y * width] && values[p] > values[x - 1 + (y - 1) * width] && values[p] > values[x + (y + 1) * width] && values[p] > values[x + (y - 1) * width] && values[p] > values[x + 1 + (y + 1) * width] && values[p] > values[x + 1 + (y) * width] && values[p] > values[x + 1 + (y - 1) * width]) {
                            values1[p] = values[p];
                            if (b > 0) {
                                for (int ox = 1; ox < width - 1; ox++) {
                                    // The match is sought within the same row y, over the previous
                                    // frame's columns.
                                    if (ox != x && values0[ox + y * width] > 0 && pixels0[ox + y * width] == pixels1[x + y * width]) {
                                        weight[width - ox + x]++;
                                        center[width - ox + x] += Math.min(ox, x);
                                        if (weight[width - ox + x] > maxWeight) {
                                            maxWeight = weight[width - ox + x];
                                            offset[b] = width - ox + x;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (maxWeight > 0) centers[b] = center[offset[b]] / maxWeight;
                Log.v("offset", "l" + maxWeight);
                values0 = values1.clone();
                pixels0 = pixels1.clone();
                // As in stitchVerCV, the reference has already been replaced before this skip
                // test.
                if (b > 0 && (maxWeight == 0 || offset[b] == 0)) {
                    offset[b] = -1;
                } else {
                    if (offset[b] + off > len) {
                        pre += offset[b] + off - len;
                        len = offset[b] + off;
                    } else if (offset[b] + off < width) {
                        len += width - offset[b] - off;
                    }
                    off = Math.max(0, offset[b] + off - width);
                }
            }
            // With hor set to true, stitchByOffsets places frames side by side, and len becomes
            // the output width.
            return stitchByOffsets(offset, centers, len, pre, true);
        } else
            return null;
    }

    /**
     * Sum of the absolute channel differences: 0 for equal colors, up to 765.
     */
    private int diffclrs(int clr0, int clr1) {
        return Math.abs(Color.red(clr0) - Color.red(clr1)) + Math.abs(Color.green(clr0) - Color.green(clr1)) + Math.abs(Color.blue(clr0) - Color.blue(clr1));
    }

    /**
     * Finds vertical shifts by sampling positions and counting exact color matches between the
     * last kept frame and the current one, then draws the frames in the same way as
     * stitchByOffsets.
     */
    @Nullable
    public Bitmap stitchVer() {
        int b, n = bmps.size();
        if (n != 0) {
            int pixels1[] = new int[width * height], pixels0[] = new int[width * height];
            int offset[] = new int[n];
            int centers[] = new int[n];
            int maxsum, sum, count, clrm0, cp, off = 0;
            int l, n0, m0, len = 0, pre = 0;
            // step is just under one row. For width 1080, sqrt gives 32, 1113/32 gives 34, and
            // step is 1046, so each sample moves down a row and 34 columns left, sweeping
            // diagonals with about one sample per row.
            int step = (int) Math.sqrt(width);
            step = (width / step + width) / step;
            step = width - step;
            for (b = 0; b < n; b++) {
                if (stop) return null;
                NotificationClass.builder.setProgress(n, b, false);
                NotificationClass.builder.setSubText(b + "/" + n + "(" + (b) * 100 / n + "%)");
                NotificationClass.notify(0);
                Bitmap b0 = null;
                while (b0 == null) {
                    if (stop) return null;
                    b0 = bmps.get(b);
                }
                b0.getPixels(pixels1, 0, width, 0, 0, width, height);
                offset[b] = 0;
                if (b > 0) {
                    maxsum = 0;
                    // For o below height, the previous frame's last o rows are compared with the
                    // current frame's first o rows, meaning content moved up by height-o; above
                    // height the roles swap.
                    for (int o = 0; o < height * 2; o++) {
                        if (stop) return null;
                        m0 = Math.max(0, height - o);
                        n0 = Math.max(0, o - height);
                        l = Math.min(o, height) - n0;
                        count = 0;
                        sum = 0;
                        cp = 0;
                        for (int t0 = step; t0 < width * l; t0 += step) {
                            if (stop) return null;
                            // m0 and n0 are rows, so they move the index by whole rows.
                            clrm0 = pixels0[m0 * width + t0];
                            // Only positions whose color changed between the two frames at the
                            // same place count, so areas that stay still cast no votes.
                            if (clrm0 != pixels1[m0 * width + t0]) {
                                count++;
                                if (clrm0 == pixels1[n0 * width + t0]) {
                                    // t0/width is the row within the overlap; the mean of these
                                    // rows over all matches becomes the seam.
                                    cp += t0 / width;
                                    sum++;
                                }
                            }
                        }
                        if (sum > 0) cp /= sum;
                        // The score favours many matches among few changed samples: 40 matches of
                        // 50 changed give max(70,40)*40/51 = 54.
                        sum = Math.max(sum * 3 - count, sum) * sum / (count + 1);
                        if (sum > maxsum) {
                            maxsum = sum;
                            centers[b] = cp;
                            offset[b] = o;
                        }
                    }
                    // continue skips both the layout and the pixels0 copy, so the next frame is
                    // compared with the last kept frame.
                    if (maxsum == 0 || offset[b] == 0) {
                        offset[b] = -1;
                        continue;
                    }
                }
                // Uses the same len, pre and off bookkeeping as stitchVerCV; frame 0 has offset 0
                // and adds height.
                if (offset[b] + off > len) {
                    pre += offset[b] + off - len;
                    len = offset[b] + off;
                } else if (offset[b] + off < height) {
                    len += height - offset[b] - off;
                }
                off = Math.max(0, offset[b] + off - height);
                pixels0 = pixels1.clone();
            }
            NotificationClass.builder.setProgress(n, n, false);
            NotificationClass.builder.setSubText(null);
            NotificationClass.notify(0);
            // The second pass rebuilds len from 0 while pre starts at its total, as in
            // stitchByOffsets.
            Bitmap bmp = Bitmap.createBitmap(width, len, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            off = 0;
            len = 0;
            for (b = 0; b < n; b++) {
                if (stop) return null;
                if (offset[b] != -1) {
                    Bitmap b0 = null;
                    while (b0 == null) {
                        if (stop) return null;
                        b0 = bmps.get(b);
                    }
                    Rect src, dst;
                    int o = offset[b] + off;
                    cp = centers[b];
                    Log.v("offset", "l" + cp);
                    if (o > len) {
                        src = new Rect(0, 0, width, Math.max(0, o - len) + cp);
                        dst = new Rect(0, pre + len - o, width, pre + len - o + src.height());
                        pre = pre + len - o;
                        len = o;
                    } else if (o < height) {
                        src = new Rect(0, cp, width, height);
                        dst = new Rect(0, pre + len - o + cp, width, pre + len - o + cp + src.height());
                        len += height - o;
                    } else {
                        off = Math.max(0, o - height);
                        continue;
                    }
                    off = Math.max(0, o - height);
                    canvas.drawBitmap(b0, src, dst, null);
                }
            }
            return bmp;
        } else
            return null;
    }

    /**
     * Horizontal counterpart of stitchVer, with columns in place of rows.
     */
    @Nullable
    public Bitmap stitchHor() {
        int b, n = bmps.size();
        if (n != 0) {
            int pixels1[] = new int[width * height], pixels0[] = new int[width * height];
            int offset[] = new int[n];
            int centers[] = new int[n];
            int maxsum, sum, count, clrm0, cp, off = 0;
            int l, t, n0, m0, len = 0, pre = 0;
            // step is just under one column height. For height 2340, sqrt gives 48, 2388/48 gives
            // 49, and step is 2291.
            int step = (int) Math.sqrt(height);
            step = (height / step + height) / step;
            step = height - step;
            for (b = 0; b < n; b++) {
                if (stop) return null;
                NotificationClass.builder.setProgress(n, b, false);
                NotificationClass.builder.setSubText(b + "/" + n + "(" + (b) * 100 / n + "%)");
                NotificationClass.notify(0);
                Bitmap b0 = null;
                while (b0 == null) {
                    if (stop) return null;
                    b0 = bmps.get(b);
                }
                b0.getPixels(pixels1, 0, width, 0, 0, width, height);
                offset[b] = 0;
                if (b > 0) {
                    maxsum = 0;
                    for (int o = 0; o < width * 2; o++) {
                        if (stop) return null;
                        m0 = Math.max(0, width - o);
                        n0 = Math.max(0, o - width);
                        l = Math.min(o, width) - n0;
                        count = 0;
                        sum = 0;
                        cp = 0;
                        for (int t0 = step; t0 < height * l; t0 += step) {
                            if (stop) return null;
                            // Maps t0 column-major, to column t0/height and row t0%height; with
                            // that step, each sample moves one column right and 49 rows up in the
                            // 2340 case, wrapping around.
                            t = t0 / height + (t0 % height) * width;
                            clrm0 = pixels0[m0 + t];
                            if (clrm0 != pixels1[m0 + t]) {
                                count++;
                                if (clrm0 == pixels1[n0 + t]) {
                                    // cp sums the matched column within the overlap.
                                    cp += t0 / height;
                                    sum++;
                                }
                            }
                        }
                        if (sum > 0) cp /= sum;
                        sum = Math.max(sum * 3 - count, sum) * sum / (count + 1);
                        if (sum > maxsum) {
                            maxsum = sum;
                            centers[b] = cp;
                            offset[b] = o;
                        }
                    }
                    // Skips the layout and the pixels0 copy, so the reference stays the last kept
                    // frame.
                    if (maxsum == 0 || offset[b] == 0) {
                        offset[b] = -1;
                        continue;
                    }
                }
                if (offset[b] + off > len) {
                    pre += offset[b] + off - len;
                    len = offset[b] + off;
                } else if (offset[b] + off < width) {
                    len += width - offset[b] - off;
                }
                off = Math.max(0, offset[b] + off - width);
                pixels0 = pixels1.clone();
            }
            NotificationClass.builder.setProgress(n, n, false);
            NotificationClass.builder.setSubText(null);
            NotificationClass.notify(0);
            // Output width is the measured len, and the drawing pass mirrors stitchByOffsets with
            // hor set.
            Bitmap bmp = Bitmap.createBitmap(len, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            off = 0;
            len = 0;
            for (b = 0; b < n; b++) {
                if (stop) return null;
                if (offset[b] != -1) {
                    Bitmap b0 = null;
                    while (b0 == null) {
                        if (stop) return null;
                        b0 = bmps.get(b);
                    }
                    Rect src, dst;
                    int o = offset[b] + off;
                    cp = centers[b];
                    Log.v("offset", "l" + cp);
                    if (o > len) {
                        src = new Rect(0, 0, Math.max(0, o - len) + cp, height);
                        dst = new Rect(pre + len - o, 0, pre + len - o + src.width(), height);
                        pre = pre + len - o;
                        len = o;
                    } else if (o < width) {
                        src = new Rect(cp, 0, width, height);
                        dst = new Rect(pre + len - o + cp, 0, pre + len - o + cp + src.width(), height);
                        len += width - o;
                    } else {
                        off = Math.max(0, o - width);
                        continue;
                    }
                    off = Math.max(0, o - width);
                    canvas.drawBitmap(b0, src, dst, null);
                }
            }
            return bmp;
        } else
            return null;
    }

    /**
     * Stacks every frame top to bottom with no overlap; frame b starts at row height*b.
     */
    @Nullable
    public Bitmap directVer() {
        int n = bmps.size();
        if (n != 0) {
            Bitmap bmp = Bitmap.createBitmap(width, height * n, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            for (int b = 0; b < n; b++) {
                if (stop) return null;
                NotificationClass.builder.setProgress(n, b, false);
                NotificationClass.builder.setSubText(b + "/" + n + "(" + (b) * 100 / n + "%)");
                NotificationClass.notify(0);
                Bitmap b0 = null;
                while (b0 == null) {
                    if (stop) return null;
                    b0 = bmps.get(b);
                }
                // Polling ends only once a frame is in hand, so n frames fill the canvas exactly
                // when none is cut off by stop.
                canvas.drawBitmap(b0, 0, height * b, null);
            }
            NotificationClass.builder.setProgress(n, n, false);
            NotificationClass.builder.setSubText(null);
            NotificationClass.notify(0);
            return bmp;
        } else
            return null;
    }

    /**
     * Places every frame side by side with no overlap; frame b starts at column width*b.
     */
    @Nullable
    public Bitmap directHor() {
        int n = bmps.size();
        if (n != 0) {
            Bitmap bmp = Bitmap.createBitmap(width * n, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            for (int b = 0; b < n; b++) {
                if (stop) return null;
                NotificationClass.builder.setProgress(n, b, false);
                NotificationClass.builder.setSubText(b + "/" + n + "(" + (b) * 100 / n + "%)");
                NotificationClass.notify(0);
                Bitmap b0 = null;
                while (b0 == null) {
                    if (stop) return null;
                    b0 = bmps.get(b);
                }
                canvas.drawBitmap(b0, width * b, 0, null);
            }
            NotificationClass.builder.setProgress(n, n, false);
            NotificationClass.builder.setSubText(null);
            NotificationClass.notify(0);
            return bmp;
        } else
            return null;
    }

    /**
     * Shows the first frame whole, then the bottom per percent of each later frame. With height
     * 1000, per 20 and 4 frames, the canvas has 1600 rows and frames start at rows 0, 200, 400 and
     * 600.
     */
    @Nullable
    public Bitmap subtitle(int per) {
        int n = bmps.size();
        if (n != 0) {
            Bitmap bmp = Bitmap.createBitmap(width, height + (n - 1) * per * height / 100, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            // Drawing runs from last to first, so each earlier frame covers all of the next one
            // except its bottom strip, and frame 0, drawn last, stays whole.
            for (int b = n - 1; b >= 0; b--) {
                if (stop) return null;
                NotificationClass.builder.setProgress(n, b, false);
                // Progress counts down here, because b runs from n-1 to 0.
                NotificationClass.builder.setSubText(b + "/" + n + "(" + (b) * 100 / n + "%)");
                NotificationClass.notify(0);
                Bitmap b0 = null;
                while (b0 == null) {
                    if (stop) return null;
                    b0 = bmps.get(b);
                }
                canvas.drawBitmap(b0, 0, (b) * per * height / 100, null);
            }
            NotificationClass.builder.setProgress(n, n, false);
            NotificationClass.builder.setSubText(null);
            NotificationClass.notify(0);
            return bmp;
        } else
            return null;
    }

}
