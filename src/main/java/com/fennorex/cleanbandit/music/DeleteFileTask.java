/*
 * Deletes each given path on a background thread, then passes one combined result to the callback,
 * if set, on the main thread.
 */
package com.fennorex.cleanbandit.music;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it is gone. */
class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
  interface DeleteFileCallback
  {
    void onComplete(boolean success);
  }

  private final DeleteFileCallback callback;

  DeleteFileTask(DeleteFileCallback callback) { this.callback = callback; }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean success = true;
    // Every path is tried; one failed delete makes the result false, and no paths leave it true.
    for (String path : paths)
      success &= new File(path).delete();
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    if (callback != null)
      callback.onComplete(success);
  }
}
