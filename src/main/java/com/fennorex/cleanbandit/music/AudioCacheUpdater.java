package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (to be filled in by its issue). */
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater() { super("AudioCacheUpdater"); }

  @Override
  protected void onHandleIntent(Intent intent) {}
}
