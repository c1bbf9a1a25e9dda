package com.fennorex.cleanbandit.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens an asset track with MediaMetadataRetriever, which reads the file's header and own tags.
 * TrackInfo holds only stream statistics, which a file has none of, so a readable file gives
 * TrackInfo.empty() and the dialog shows its title and description; null when it can't be read
 * as media. The descriptor is closed afterwards.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
  public AssetInfoTask(Listener listener) { super(listener); }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files)
  {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
        file.close();
      }
      catch (IOException ignored)
      {
      }
    }
  }
}
