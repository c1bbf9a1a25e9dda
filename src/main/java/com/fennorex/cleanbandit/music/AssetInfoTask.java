package com.fennorex.cleanbandit.music;

/** SKELETON (issue 7 fills it in). */
public class AssetInfoTask extends InfoTask<android.content.res.AssetFileDescriptor>
{
  public AssetInfoTask(Listener listener) { super(listener); }

  @Override
  protected TrackInfo doInBackground(android.content.res.AssetFileDescriptor... params) { return TrackInfo.empty(); }
}
