package com.fennorex.cleanbandit.music;

import android.widget.Toast;

final class Audio616908$19 implements Runnable
{
  final Audio616908 audio;

  Audio616908$19(Audio616908 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Closes dialog 3, then shows a toast; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
