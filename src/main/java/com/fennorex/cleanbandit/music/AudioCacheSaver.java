package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (to be filled in by its issue). */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver() { super("AudioCacheSaver"); }

  @Override
  protected void onHandleIntent(Intent intent) {}
}
