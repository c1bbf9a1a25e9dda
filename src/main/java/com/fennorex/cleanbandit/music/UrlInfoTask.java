package com.fennorex.cleanbandit.music;

/** SKELETON (issue 7 fills it in). */
public class UrlInfoTask extends InfoTask<String>
{
  public UrlInfoTask(Listener listener) { super(listener); }

  @Override
  protected TrackInfo doInBackground(String... params) { return TrackInfo.empty(); }
}
