package com.fennorex.cleanbandit.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and resources read from the current theme. */
final class ThemeUtils
{
  private ThemeUtils() {}

  /** The colour an attribute resolves to, or 0 when the theme does not set it. */
  static int resolveColor(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true))
      return 0;
    return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
  }

  /** The resource an attribute points at, or 0 when the theme does not set it. */
  static int resolveResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true))
      return 0;
    return value.resourceId;
  }

  /** The primary text colour of a theme overlay such as the toolbar's. */
  static int getThemeTextColor(Context context, int themeResId)
  {
    TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
    int color = a.getColor(0, Color.BLACK);
    a.recycle();
    return color;
  }

  /** The text colour at the slightly translucent alpha (0xDF) that the controls use. */
  static int toControlColor(int textColor) { return (textColor & 0x00FFFFFF) | 0xDF000000; }

  /** The text colour at a third of the active colour's alpha, for modes that are off. */
  static int toInactiveColor(int textColor, int activeColor)
  {
    return (textColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 3) << 24);
  }
}
