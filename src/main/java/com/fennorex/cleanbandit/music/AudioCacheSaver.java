package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name
 * and answers SAVED, CANCELLED (no map is registered, the file is left as it is) or ERROR with
 * FILENAME. Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver() { super("AudioCacheSaver"); }

  /** The notification of a foreground service that writes a cache file. */
  static Notification savingNotification(Context context)
  {
    return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving_audio_cache))
        .setSmallIcon(android.R.drawable.ic_menu_save).setOnlyAlertOnce(true).setShowWhen(false).build();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    startForeground(R.id.audio_cache_save_notification, savingNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");
    if ((filename == null) || (filename.length() == 0))
      return;
    AudioCacheMap map = AudioCacheService.getMap(filename);
    String result = "CANCELLED";
    if (map != null)
    {
      try
      {
        map.writeTo(getFileStreamPath(filename));
        result = "SAVED";
      }
      catch (IOException e)
      {
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.example.cleanbandit.music.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.example.cleanbandit.music.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
