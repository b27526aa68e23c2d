package com.drarivex.saahosongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
