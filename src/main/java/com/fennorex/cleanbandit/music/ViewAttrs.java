package com.fennorex.cleanbandit.music;

/** Attribute sets of the app's custom views, in the order the views read them. */
final class ViewAttrs
{
  private ViewAttrs() {}

  static final class Styleable
  {
    /** aspectMode, heightRatio, parentId, widthRatio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {}
  }
}
