package com.fennorex.cleanbandit.music;

/** SKELETON (issue 7 fills it in). */
public class StreamInfoTask extends InfoTask<String>
{
  public StreamInfoTask(Listener listener) { super(listener); }

  @Override
  protected TrackInfo doInBackground(String... params) { return TrackInfo.empty(); }
}
