/*
 * Wraps one File.delete in an AsyncTask, so the listener receives the boolean in onPostExecute.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then tells its listener on
 * the main thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFileDeleted(boolean result);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; File.delete returns false when the file is missing or could not
        // be removed, and execute() with no path throws here.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onFileDeleted(result);
    }
}
