package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's audio cache file named by FILENAME, registers the map with AudioCacheService
 * under that name and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE, one file at a time on the worker thread.
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader() { super("AudioCacheLoader"); }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");
    if ((filename == null) || (filename.length() == 0))
      return;
    String result = "LOADED";
    try
    {
      AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(getFileStreamPath(filename), null));
    }
    catch (FileNotFoundException e)
    {
      result = "FILE_NOT_FOUND";
    }
    catch (IOException e)
    {
      result = "ERROR";
    }
    Intent reply = new Intent("com.example.cleanbandit.music.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.example.cleanbandit.music.extra.FILENAME", filename);
    reply.putExtra("com.example.cleanbandit.music.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.cleanbandit.music.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
