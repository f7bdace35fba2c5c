package com.callavio.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onComplete(boolean result);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
        {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        listener.onComplete(result);
    }
}
