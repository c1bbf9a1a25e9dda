package com.fennorex.cleanbandit.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does, with the stand-in media server up: the launcher intent opens
 * the playlist screen, which is written to target/screen.png, and its visible texts are printed.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    MediaServer server = MediaServer.startDefault();
    try
    {
      Host host = new Host();
      Audio616908 activity = host.launch().get();
      View root = activity.getWindow().getDecorView();
      Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(screen));
      FileOutputStream out = new FileOutputStream("target/screen.png");
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
      printTexts(root);
    }
    finally
    {
      server.stop();
    }
  }

  private static void printTexts(View view)
  {
    if (!view.isShown())
      return;
    if ((view instanceof TextView) && (((TextView) view).getText().length() > 0))
      System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
