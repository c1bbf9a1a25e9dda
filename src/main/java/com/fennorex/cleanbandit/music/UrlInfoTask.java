package com.fennorex.cleanbandit.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens a remote track with MediaMetadataRetriever, which reads the file's header and own tags.
 * TrackInfo holds only stream statistics, which a file has none of, so a readable file gives
 * TrackInfo.empty() and the dialog shows its title and description; null when it can't be read
 * as media.
 */
public class UrlInfoTask extends InfoTask<String>
{
  public UrlInfoTask(Listener listener) { super(listener); }

  @Override
  protected TrackInfo doInBackground(String... urls)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return TrackInfo.empty();
    }
    catch (RuntimeException e)
    {
      return null;
    }
    finally
    {
      try
      {
        retriever.release();
      }
      catch (IOException ignored)
      {
      }
    }
  }
}
