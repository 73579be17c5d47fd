package com.belnoRex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the listener on the main thread whether
 * every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        listener.onDeleteFinished(deleted);
    }
}
