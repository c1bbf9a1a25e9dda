/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, based on the aspectMode, parentId,
 * widthRatio and heightRatio attributes read once in the constructor. onMeasure starts from the
 * measure-spec sizes minus padding and may shrink those bounds to a fraction of a named ancestor's
 * size. It then derives the constrained dimension from the drawable's intrinsic size and passes
 * EXACTLY specs to ImageView.onMeasure. Without a drawable, or when no aspect bit is set,
 * measuring falls through to ImageView unchanged.
 */
package com.fennorex.cleanbandit.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  private final int     parentId;
  private final double  widthRatio, heightRatio;
  private final boolean widthBased, heightBased;

  public AspectRatioImageView(Context c, AttributeSet as) { this(c, as, 0); }
  public AspectRatioImageView(Context c, AttributeSet as, int defStyle)
  {
    super(c, as, defStyle);
    TypedArray a = c.obtainStyledAttributes(as, R.styleable.AspectRatioImageView,
                                            defStyle, 0);
    // aspectMode is a bit set: bit value 1 makes width the driving dimension and bit value 2 makes
    // height the driving dimension, so 3 sets both and the image is fitted inside the box. The
    // default of 0 sets neither.
    widthBased  = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
    heightBased = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
    // -1 means no ancestor limit, and onMeasure tests for exactly this value.
    parentId    = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
    widthRatio  = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();

    // Both bounds come from the spec size whatever the spec mode is, so AT_MOST and EXACTLY are
    // handled the same way here.
    double maxWidth  = (double)(MeasureSpec.getSize(widthMeasureSpec)  - hPadding);
    double maxHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - vPadding);

    // If we have parentId, widthRatio, and heightRatio use them to size us.

    if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
    {
      // Walks up the ancestors and stops at the first view with the matching ID. If none matches,
      // the bounds stay as they are. The search is skipped when both ratios are exactly 1.0.
      View parent = (View)getParent();
      while (parent != null)
      {
        if (parent.getId() == parentId)
        {
          ViewGroup.LayoutParams params = parent.getLayoutParams();
          if (params != null)
          {
            // A positive LayoutParams size is a fixed pixel size and is preferred. MATCH_PARENT
            // and WRAP_CONTENT are not positive, so the ancestor's last measured size is used
            // instead.
            int    pSpecWidth   = (params.width > 0) ? params.width : 
                                      parent.getMeasuredWidth();
            double parentWidth  = (double)pSpecWidth * widthRatio - hPadding;

            int    pSpecHeight  = (params.height > 0) ? params.height :
                                      parent.getMeasuredHeight();
            double parentHeight = pSpecHeight * heightRatio - vPadding;

            // The ancestor can only shrink the bounds, never enlarge them. For example, parent
            // width 400 with ratio 0.5 and padding 20 gives 180, which replaces a maxWidth of 300.
            if ((parentWidth > 0.0) && (maxWidth > parentWidth))
              maxWidth = parentWidth;
            if ((parentHeight > 0.0) && (maxHeight > parentHeight))
              maxHeight = parentHeight;
          }
          break;
        }
        parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
      }
    }

    // Apply constraints to our size.

    Drawable d = getDrawable();
    if (d != null)
    {
      if (widthBased && heightBased)
      {
        double w    = (double)d.getIntrinsicWidth(),
               h    = (double)d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, and the size check sends them to default
        // measuring.
        if ((w > 0.0) && (h > 0.0))
        {
          double w1   = Math.abs(maxWidth  / w),
                 h1   = Math.abs(maxHeight / h);
          // The smaller scale fits both bounds. For example, a 200x100 drawable with bounds of
          // 300x300 gives w1=1.5 and h1=3, so ratio=1.5 and the result is 300x150 before padding.
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          double ratio= Math.min(w1, h1);
          w           = (w * ratio) + 0.5;
          h           = (h * ratio) + 0.5;

          widthSize  = (int)w + hPadding;
          heightSize = (int)h + vPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (widthBased)
      {
        double intrWidth = (double)d.getIntrinsicWidth();
        if (intrWidth > 0.0)
        {
          double intrHeight = (double)d.getIntrinsicHeight();
          // Height follows the width bound. For example, maxWidth 300 with a 200x100 drawable
          // gives 150, plus vertical padding. The width spec is passed on unchanged.
          heightSize = (int)(((maxWidth * intrHeight) / intrWidth) + 0.5);
          heightSize += vPadding;
          super.onMeasure(widthMeasureSpec,
                          MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (heightBased)
      {
        double intrHeight = (double)d.getIntrinsicHeight();
        if (intrHeight > 0.0)
        {
          double intrWidth = (double)d.getIntrinsicWidth();
          // This mirrors the width-based case. For example, maxHeight 150 with a 200x100 drawable
          // gives a width of 300, plus horizontal padding.
          widthSize = (int)(((maxHeight * intrWidth) / intrHeight) + 0.5);
          widthSize += hPadding;
          super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                          heightMeasureSpec);
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
