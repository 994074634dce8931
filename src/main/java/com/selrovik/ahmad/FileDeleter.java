package com.selrovik.ahmad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports whether it is gone on the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
