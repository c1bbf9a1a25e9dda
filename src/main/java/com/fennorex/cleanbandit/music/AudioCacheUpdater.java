package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one
 * in its file, else a new one) and writes that file. Answers SAVED, CANCELLED (the file was merged
 * away or is gone for good, nothing is recorded) or ERROR with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT. Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService
{
  private static final String EXTRA = "com.example.cleanbandit.music.extra.";

  public AudioCacheUpdater() { super("AudioCacheUpdater"); }

  @Override
  public void onCreate()
  {
    super.onCreate();
    startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (!"com.example.cleanbandit.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;
    String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String path = intent.getStringExtra(EXTRA + "PATH");
    String result = "SAVED";
    if ((filename == null) || (filename.length() == 0) || (key == null) || (path == null))
      result = "ERROR";
    else if (AudioCacheService.isNotFound(this, filename))
      result = "CANCELLED";
    else
    {
      try
      {
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null)
          map = file.exists() ? AudioCacheMap.readFrom(file, null) : new AudioCacheMap(null);
        map.setPath(key, path);
        map.setPersisted(key, true);
        map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
        map.writeTo(file);
      }
      catch (IOException e)
      {
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.example.cleanbandit.music.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA + "KEY", key);
    reply.putExtra(EXTRA + "PATH", path);
    reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    reply.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
