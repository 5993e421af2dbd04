package com.cynelia.ghostsoundsuarahantuoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // An empty call reports false. The deletes do not short-circuit, so a null path or a
        // failed delete makes the result false while the other paths are still tried.
        boolean result = paths.length > 0;
        for (String path : paths) {
            result &= path != null && new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no listener, the files are still deleted but nothing is reported.
        if (listener != null) {
            listener.onDeleted(result);
        }
    }
}
