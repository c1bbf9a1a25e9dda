package com.fennorex.cleanbandit.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J17: AspectRatioImageView sizes itself from a 200x100 drawable and its attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * Measures the view as a layout declaring these attributes would, inside a 400x400 parent that
   * is the content of a shown window.
   */
  private int[] measure(String mode, String widthRatio, String parentId, int widthSpec, int heightSpec)
  {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
    if (widthRatio != null)
      attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, parentId);
    AttributeSet set = attrs.build();
    FrameLayout parent = new FrameLayout(activity);
    parent.setId(R.id.recycler);
    activity.setContentView(parent, new ViewGroup.LayoutParams(400, 400));
    AspectRatioImageView view = new AspectRatioImageView(activity, set);
    GradientDrawable drawable = new GradientDrawable();
    drawable.setSize(200, 100);
    view.setImageDrawable(drawable);
    parent.addView(view);
    view.measure(widthSpec, heightSpec);
    return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
  }

  private static int exactly(int size) { return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY); }

  private static int atMost(int size) { return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST); }

  @Test
  public void keepsTheDrawablesAspectFromWidthHeightOrBoth()
  {
    assertEquals(150, measure("widthBased", null, null, exactly(300), atMost(1000))[1]);
    assertEquals(600, measure("heightBased", null, null, atMost(1000), exactly(300))[0]);
    int[] both = measure("widthBased|heightBased", null, null, exactly(300), exactly(300));
    assertEquals(300, both[0]);
    assertEquals(150, both[1]);
  }

  @Test
  public void capsTheSizeAtAShareOfTheAncestorWhenOneHasTheId()
  {
    // Half of the 400 wide parent leaves 200 for a 200x100 drawable.
    int[] both = measure("widthBased|heightBased", "0.5", "@+id/recycler", exactly(300), exactly(300));
    assertEquals(200, both[0]);
    assertEquals(100, both[1]);
    // No ancestor up to the window's root has the id: no cap.
    both = measure("widthBased|heightBased", "0.5", "@+id/toolbar", exactly(300), exactly(300));
    assertEquals(300, both[0]);
    assertEquals(150, both[1]);
  }
}
