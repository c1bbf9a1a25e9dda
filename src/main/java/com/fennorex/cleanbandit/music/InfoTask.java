package com.fennorex.cleanbandit.music;

import android.os.AsyncTask;

/** SKELETON: a track info lookup (issue 7 fills it in). */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
  public interface Listener
  {
    void onInfoTaskFinished(InfoTaskStatus status, TrackInfo info);
  }

  protected final Listener listener;

  protected InfoTask(Listener listener) { this.listener = listener; }
}
