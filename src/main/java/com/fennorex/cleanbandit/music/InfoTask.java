package com.fennorex.cleanbandit.music;

import android.os.AsyncTask;

/**
 * A track info lookup run in the background. A subclass's doInBackground returns what it found,
 * or null when the lookup failed; the listener then hears ERROR with TrackInfo.empty(). A
 * cancelled lookup tells the listener nothing.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
  public interface Listener
  {
    void onInfoTaskFinished(InfoTaskStatus status, TrackInfo info);
  }

  private final Listener listener;

  protected InfoTask(Listener listener) { this.listener = listener; }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    if (info != null)
      listener.onInfoTaskFinished(InfoTaskStatus.SUCCESS, info);
    else
      listener.onInfoTaskFinished(InfoTaskStatus.ERROR, TrackInfo.empty());
  }
}
