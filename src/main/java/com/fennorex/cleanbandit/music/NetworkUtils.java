package com.fennorex.cleanbandit.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is online and whether tracks are downloaded by themselves. */
final class NetworkUtils
{
  private NetworkUtils() {}

  /** The application of this process, which callers without a context need. */
  private static Context application()
  {
    try
    {
      return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** True when the active network is connected. */
  static boolean isOnline()
  {
    ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
    return (network != null) && network.isConnected();
  }

  /** The AUTO_DOWNLOAD player setting, off unless set. */
  static boolean isAutoDownloadEnabled()
  {
    return application().getSharedPreferences("com.fennorex.cleanbandit.music.AudioActivity", Context.MODE_PRIVATE).getBoolean("AUTO_DOWNLOAD", false);
  }
}
