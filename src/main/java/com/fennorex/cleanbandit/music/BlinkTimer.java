package com.fennorex.cleanbandit.music;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread. Whoever starts it posts runnable and sets
 * running; clearing running (and removing the callbacks) stops it.
 */
final class BlinkTimer
{
  final Handler handler = new Handler();
  final long intervalMillis = 500L;
  volatile boolean running;
  final Runnable runnable;

  BlinkTimer(final Runnable task)
  {
    runnable = new Runnable()
    {
      @Override
      public void run()
      {
        if (running)
        {
          task.run();
          handler.postDelayed(this, intervalMillis);
        }
      }
    };
  }
}
