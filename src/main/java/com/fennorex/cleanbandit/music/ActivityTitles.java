package com.fennorex.cleanbandit.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The title of the app's activity at an index of R.array.activity_000_classes, read from its
 * manifest label. An index outside the array, or an unknown class, gives the app's label.
 */
final class ActivityTitles
{
  private ActivityTitles() {}

  static String get(Context context, int index)
  {
    PackageManager pm = context.getPackageManager();
    String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
    if ((index >= 0) && (index < classNames.length))
    {
      try
      {
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
      }
      catch (PackageManager.NameNotFoundException e)
      {
        // Falls back to the app's label
      }
    }
    return context.getApplicationInfo().loadLabel(pm).toString();
  }
}
