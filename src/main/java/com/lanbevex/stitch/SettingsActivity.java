/*
 * Shows the preference screen described by R.xml.settings as the activity's whole content, through
 * a PreferenceFragmentCompat that writes each changed value under its key.
 */
package com.lanbevex.stitch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Sets stitch_mode, save_location and subtitles_per in the default SharedPreferences, where
 * ScreenStitch and ScreenCapture read them. Opened by a long-press on the tile.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, and replacing it again
        // would swap the restored one for a fresh instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }
}
