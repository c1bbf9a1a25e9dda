/*
 * Formats milliseconds as minutes and zero-padded seconds; negatives show as "0:00", and 3600000
 * gives "60:00", with no hours.
 */
package com.fennorex.cleanbandit.music;

import java.util.Locale;

/** Formats milliseconds as m:ss. Example: 83000 gives "1:23". */
final class TimeFormatter
{
  private TimeFormatter() {}

  static String format(int millis)
  {
    int seconds = Math.max(millis, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
