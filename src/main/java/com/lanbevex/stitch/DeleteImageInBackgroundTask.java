/*
 * Runs ContentResolver.delete with no selection for each Uri handed to execute, on AsyncTask's
 * background thread, and posts no result back.
 */
package com.lanbevex.stitch;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Deletes saved screenshots off the UI thread. Deleting the MediaStore entry removes the image
 * file with it.
 */
public class DeleteImageInBackgroundTask extends AsyncTask<Uri, Void, Void> {
    private final Context mContext;

    public DeleteImageInBackgroundTask(Context context) {
        // Holding the application context keeps the task from referring to the caller's
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Uri... uris) {
        for (Uri uri : uris) {
            mContext.getContentResolver().delete(uri, null, null);
        }
        return null;
    }
}
