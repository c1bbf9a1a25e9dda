package com.fennorex.cleanbandit.music;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content, the toolbar and the Up button, then hands the
 * toolbar's colours to the subclass once its own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  protected abstract void setContentView();
  protected abstract boolean isToolbarEnabled();
  protected abstract boolean isParentReachable();
  public abstract String[] getParentClassNamesArray();
  protected abstract String getActivityTitleForAnalytics();
  protected abstract String getActivityTypeForAnalytics();
  protected abstract boolean getHandleCustomWindowColor();
  protected abstract boolean isDetailActivity();

  /** Gets the toolbar's background and title colours, each -1 when the toolbar has none. */
  protected void onToolbarSwatchReady(int backgroundSwatch, int titleSwatch) {}

  /** Called when a delayed ad may load; the stand-in ad network has none. */
  public void onDelayedAdLoad() {}

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled())
    {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null)
        setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
  }

  /** Runs after the subclass's onCreate, so the views it adds get the colours too. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    int background = -1;
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null)
    {
      Drawable drawable = toolbar.getBackground();
      if (drawable instanceof ColorDrawable)
        background = ((ColorDrawable) drawable).getColor();
    }
    onToolbarSwatchReady(background, -1);
  }

  protected void setToolbarTitle(int titleResId)
  {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
      actionBar.setTitle(titleResId);
    else
      setTitle(titleResId);
  }

  /** Finishes the options menu that the subclass inflated. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch)
  {
    return super.onCreateOptionsMenu(menu);
  }

  /** Tells whether one of the activity's parent screens exists in this app. */
  static class ParentReachability
  {
    boolean isReachable(AndromoActivity activity, String style)
    {
      String[] classNames = activity.getParentClassNamesArray();
      if (classNames == null)
        return false;
      String prefix = activity.getPackageName() + ".";
      for (String className : classNames)
      {
        String fullName = prefix + className;
        if (fullName.equals(activity.getClass().getName()))
          continue;
        try
        {
          Class.forName(fullName);
          return true;
        }
        catch (ClassNotFoundException e)
        {
          // Not part of this app
        }
      }
      return false;
    }
  }
}
