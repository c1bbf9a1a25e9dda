/*
 * Reads the player type from the preferences file of AudioActivity, falling back to STREAM when
 * nothing is stored. A stored name that matches no PlayerType constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.fennorex.cleanbandit.music;

import android.content.Context;
import android.content.SharedPreferences;

/** Player settings kept in the app's shared preferences. */
final class PodcastPreferences
{
  private PodcastPreferences() {}

  static PlayerType getPlayerType(Context context)
  {
    SharedPreferences prefs = context.getSharedPreferences("com.fennorex.cleanbandit.music.AudioActivity", Context.MODE_PRIVATE);
    return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
  }
}
