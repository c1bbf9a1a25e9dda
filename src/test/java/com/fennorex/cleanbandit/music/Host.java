package com.fennorex.cleanbandit.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The part of Android that Robolectric leaves to the host: bound services are created and
 * registered for binding, every service the app starts (also through a PendingIntent) is run in a
 * real instance with its intent, IntentServices on their worker thread, and MediaPlayer, the
 * stand-in for the audio device, gets media info for every source.
 */
final class Host
{
  static final int TRACK_MILLIS = 3000;

  final Application app = RuntimeEnvironment.getApplication();
  final ShadowApplication shadowApp = shadowOf(app);
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();
  private int startId;
  private Intent lastStarted;

  Host()
  {
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
    {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source)
      {
        return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
      }
    });
    newProcess();
    bindable(AudioService.class, "com.fennorex.cleanbandit.music.audio.action.START",
        "com.fennorex.cleanbandit.music.audio.action.PLAY");
    bindable(AudioCacheService.class, (String) null);
  }

  /**
   * A new start of the app is a new process: no static state of an earlier Host (Robolectric
   * keeps static fields between tests), so its services no longer hear the local broadcasts, and
   * the shared storage of a phone mounted.
   */
  private static void newProcess()
  {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    Audio616908_PlaylistManager.setCurrentPlaylist(null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /** Creates a service the app binds to, as Android does on its first bind, for each bind action. */
  private void bindable(Class<? extends Service> serviceClass, String... actions)
  {
    Intent intent = new Intent(app, serviceClass);
    ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
    running.put(serviceClass, controller);
    ComponentName component = new ComponentName(app, serviceClass);
    for (String action : actions)
    {
      Intent bindIntent = new Intent(action, null, app, serviceClass);
      shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, controller.get().onBind(bindIntent));
    }
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> serviceClass)
  {
    ServiceController<? extends Service> controller = running.get(serviceClass);
    return (controller != null) ? (T) controller.get() : null;
  }

  /** Opens the app from the launcher intent of its manifest and lets it settle. */
  ActivityController<Audio616908> launch()
  {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<Audio616908> controller = Robolectric.buildActivity(Audio616908.class, launcher).setup();
    run();
    return controller;
  }

  /**
   * Delivers every started service intent, lets background work and AsyncTasks end, and idles
   * the main looper, until nothing is left to do.
   */
  void run()
  {
    for (int round = 0; round < 10000; round++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowApp.getNextStartedService();
      if (next != null)
      {
        if (!isBind(next))
          deliver(next);
        lastStarted = next;
        continue;
      }
      ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
      if ((pool.getActiveCount() == 0) && pool.getQueue().isEmpty() && !serialTaskActive())
      {
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowApp.peekNextStartedService() == null)
          return;
      }
      else
        sleep(10);
    }
    throw new AssertionError("The app did not settle");
  }

  /**
   * The pool does not count a task handed to its thread before the thread begins it; the serial
   * executor that AsyncTask.execute uses holds the task as active from before that until its end.
   */
  private static boolean serialTaskActive()
  {
    try
    {
      Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
      active.setAccessible(true);
      synchronized (AsyncTask.SERIAL_EXECUTOR)
      {
        return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
      }
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * Robolectric records a bindService as a start too. The app binds with an intent of its own,
   * without an action for the cache, or with the one it has just started (playTrack).
   */
  private boolean isBind(Intent intent)
  {
    return (intent == lastStarted)
        || "com.fennorex.cleanbandit.music.audio.action.START".equals(intent.getAction())
        || ((intent.getAction() == null) && (serviceClass(intent) == AudioCacheService.class));
  }

  /** Runs one started intent in its service, creating the service when none is running. */
  void deliver(Intent intent)
  {
    Service service = deliverAsync(intent);
    if (service instanceof IntentService)
    {
      shadowOf(workerLooper((IntentService) service)).idle();
      if (shadowOf(service).isStoppedBySelf())
        running.remove(service.getClass()).destroy();
    }
  }

  /** Starts an intent in its service without waiting for an IntentService's worker. */
  Service deliverAsync(Intent intent)
  {
    Class<? extends Service> serviceClass = serviceClass(intent);
    ServiceController<? extends Service> controller = running.get(serviceClass);
    if (controller == null)
    {
      controller = Robolectric.buildService(serviceClass, intent).create();
      running.put(serviceClass, controller);
    }
    controller.get().onStartCommand(intent, 0, ++startId);
    return controller.get();
  }

  @SuppressWarnings("unchecked")
  private Class<? extends Service> serviceClass(Intent intent)
  {
    try
    {
      return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    }
    catch (ClassNotFoundException e)
    {
      throw new AssertionError(e);
    }
  }

  static Looper workerLooper(IntentService service)
  {
    try
    {
      Field field = IntentService.class.getDeclaredField("mServiceLooper");
      field.setAccessible(true);
      return (Looper) field.get(service);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }
}
