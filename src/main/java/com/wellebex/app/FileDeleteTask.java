/*
 * Runs the deletions in doInBackground and passes their combined result to the callback in
 * onPostExecute.
 */
package com.wellebex.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute() off the main thread, then reports on the main thread
 * whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean deleteResult);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
        { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for(String path : paths)
            deleted &= new File(path).delete();

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
        { callback.onDeleteResult(deleted); }
}   // class FileDeleteTask
