package com.fennorex.cleanbandit.music;

/** SKELETON (issue 6 fills it in). */
final class NetworkUtils
{
  private NetworkUtils() {}

  static boolean isOnline() { return true; }

  static boolean isAutoDownloadEnabled() { return false; }
}
