package com.fennorex.cleanbandit.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it shows no ad and leaves the ad layout
 * empty.
 */
final class AdHelper
{
  private AdHelper() {}

  static void loadContentAd(Activity activity, LinearLayout adLayout) {}

  static void refresh() {}
}
