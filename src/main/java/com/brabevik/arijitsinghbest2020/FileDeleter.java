package com.brabevik.arijitsinghbest2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        callback.onDeleted(succeeded);
    }
}
