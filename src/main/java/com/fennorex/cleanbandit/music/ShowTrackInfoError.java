/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying the track info
 * could not be had.
 */
package com.fennorex.cleanbandit.music;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable
{
  final Audio616908 audio;

  ShowTrackInfoError(Audio616908 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(Audio616908.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
