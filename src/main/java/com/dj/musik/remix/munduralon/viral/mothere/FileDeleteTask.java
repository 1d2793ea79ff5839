package com.dj.musik.remix.munduralon.viral.mothere;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether every one
 * of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted. Only an existing file that stays fails
            // the run.
            if (file.exists() && !file.delete()) success = false;
        }
        // No paths at all report success.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) callback.onComplete(success);
    }
}
