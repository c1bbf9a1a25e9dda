package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (to be filled in by its issue). */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader() { super("AudioCacheLoader"); }

  @Override
  protected void onHandleIntent(Intent intent) {}
}
