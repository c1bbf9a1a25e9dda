package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON (to be filled in by its issue). */
public class SetRingtoneService extends IntentService
{
  public SetRingtoneService() { super("SetRingtoneService"); }

  @Override
  protected void onHandleIntent(Intent intent) {}
}
