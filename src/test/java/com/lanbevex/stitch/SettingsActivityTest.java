/*
 * Sets each preference through the widgets of the real settings screen, then runs a fresh
 * CaptureService's ScreenStitch and ScreenCapture.save. This shows they read the same keys and
 * types: stitch_mode and save_location as strings, and subtitles_per as an int.
 */
package com.lanbevex.stitch;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    @Test
    public void chosenValuesAreTheOnesThatStitchAndSaveRead() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("stitch_mode")).setValue("3");
        // The folder does not exist yet, and after save it holds exactly one file.
        File folder = new File(activity.getCacheDir(), "shots");
        ((EditTextPreference) fragment.findPreference("save_location")).setText(folder.getPath());
        ((SeekBarPreference) fragment.findPreference("subtitles_per")).setValue(30);

        CaptureService service = Robolectric.setupService(CaptureService.class);
        service.screenStitch.add(Frames.picture(8, 12, 16));
        service.screenStitch.add(Frames.picture(8, 12, 17));
        Bitmap joined = service.screenStitch.stitch(service);
        assertEquals(16, joined.getWidth());
        ScreenCapture.save(joined, service);
        assertEquals(1, folder.list().length);
        // getInt reads 30 and not the default 20, so the seek bar stored an int under this key.
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(service).getInt("subtitles_per", 20));
    }
}
