/*
 * Drives the audio cache through Audio616908's context menu and direct service calls, and checks
 * the cached files, the item states and the records written to disk. Each test calls launch, which
 * starts the activity through Host, takes the AudioCacheService and registers a receiver. The
 * receiver turns each cache broadcast into a short string in heard and records the download
 * notification's progress. The tests cover downloading, playing, reloading after a restart,
 * deleting, cancelling, errors, merging an older cache file, and switching cache files. saved
 * reads a map back from its file, so assertions on it check what was persisted rather than the
 * live map.
 */
package com.fennorex.cleanbandit.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fennorex.cleanbandit.music.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J14 and J16: the audio cache downloads, plays, cancels and deletes tracks and keeps its records. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
  private static final String REMOTE = "http://localhost:8616/music/remote_song.wav";
  private static final String STREAM = "http://localhost:8616/stream";
  /**
   * Prefix of every action and extra name the tests send or listen for.
   */
  private static final String ACTION = "com.example.cleanbandit.music.";

  /**
   * One entry per broadcast, in arrival order. For example, an AudioCache.broadcast.ERROR carrying
   * file F and message M is stored as "ERROR F: M", and a DELETED broadcast without extras is
   * stored as "DELETED".
   */
  private final List<String> heard = new ArrayList<String>();
  private final List<Integer> notifiedProgress = new ArrayList<Integer>();
  private final Application app = RuntimeEnvironment.getApplication();
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String file = intent.getStringExtra(ACTION + "extra.FILE");
      String message = intent.getStringExtra(ACTION + "extra.ERROR_MESSAGE");
      heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + ((file != null) ? " " + file : "")
          + ((message != null) ? ": " + message : ""));
      Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
      // Only PROGRESS broadcasts that arrive while the download notification is posted are
      // counted, so notifiedProgress holds the bar's value each time it moves.
      if (intent.getAction().endsWith("PROGRESS") && (notification != null))
        notifiedProgress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
    }
  };
  private Host host;
  private ActivityController<Audio616908> controller;
  private Audio616908 activity;
  private AudioCacheService cache;

  @Before
  public void setUp() throws IOException
  {
    // Runs before each test; every track the tests fetch comes from localhost:8616.
    MediaServer.startDefault();
  }

  @After
  public void tearDown()
  {
    // Unregisters after each test so one test's receiver does not record broadcasts from the next.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  private void launch()
  {
    host = new Host();
    controller = host.launch();
    activity = controller.get();
    cache = host.service(AudioCacheService.class);
    heard.clear();
    // After the cache service's receiver, so a PROGRESS finds the notification it posted.
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] { "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS" })
      filter.addAction(ACTION + action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // launch can run twice in one test, as in the first test; unregistering first leaves a single
    // registration, so each broadcast is recorded once.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  private void menu(int group, int index)
  {
    RoboMenuItem item = new RoboMenuItem(index);
    item.setGroupId(group);
    // Sends a context menu choice with this group and index to the activity, then lets the
    // resulting work run before the caller asserts.
    activity.onContextItemSelected(item);
    host.run();
  }

  private AudioCacheMap saved(String filename) throws IOException
  {
    // Reads the file anew each call, so a test sees only what the cache has written to disk.
    return AudioCacheMap.readFrom(host.app.getFileStreamPath(filename), null);
  }

  @Test
  public void downloadsAndPlaysTheRemoteTrackKeepsItOverARestartAndDeletesIt() throws IOException
  {
    launch();
    // This choice is expected to download REMOTE into the cache and play it, as the checks that
    // follow assert.
    menu(11, 3);
    File file = new File(cache.getItemPath(REMOTE));
    assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote_song.wav").toPath()), Files.readAllBytes(file.toPath()));
    assertEquals(CacheItemState.DOWNLOADED, cache.getItem(REMOTE).state);
    // The last progress the notification showed must be 100, so the bar reached the end before the
    // download finished.
    assertEquals(100, (int) notifiedProgress.get(notifiedProgress.size() - 1));
    assertPlaysFromTheCache();
    // The track is already downloaded, so this choice is answered with ALREADY_IN_CACHE and the
    // service leaves the foreground.
    menu(12, 3);
    assertTrue(heard.contains("ALREADY_IN_CACHE"));
    assertTrue(shadowOf(cache).isForegroundStopped());

    // The process ends; the next one finds the record in audio_cache.dat.
    launch();
    assertTrue(cache.isCached(REMOTE));
    // After the restart, the record read back from audio_cache.dat must point at the same file
    // path as before.
    assertEquals(file.getPath(), cache.getItemPath(REMOTE));
    menu(11, 3);
    assertPlaysFromTheCache();

    menu(19, 3);
    assertFalse(file.exists());
    assertTrue(heard.contains("DELETED"));
    assertFalse(cache.isCached(REMOTE));
  }

  private void assertPlaysFromTheCache()
  {
    AudioService audio = host.service(AudioService.class);
    assertEquals(REMOTE, audio.getCurrentItem().uri);
    // Playing but not streaming means the player took the cached file rather than the remote URL.
    assertTrue(audio.isPlaying() && !audio.isStreaming());
  }

  @Test
  public void refusedTypesAndMissingFilesEndInErrorAndTheLastDownloadEndsTheForeground() throws IOException
  {
    launch();
    String page = "http://localhost:8616/7.html";
    String missing = "http://localhost:8616/music/missing.wav";
    // Queues two downloads: the 7.html page, refused because its type is text/html, and a URL that
    // answers 404. Both calls return true because they are accepted before any fetch happens.
    assertTrue(cache.downloadFile(page) && cache.downloadFile(missing));
    host.deliver(host.shadowApp.getNextStartedService());
    shadowOf(Looper.getMainLooper()).idle();
    // After only the first download has run, the foreground must still be held, because the second
    // download is pending.
    assertEquals(CacheItemState.ERROR, cache.getItem(page).state);
    assertFalse(shadowOf(cache).isForegroundStopped());
    host.run();
    assertEquals(CacheItemState.ERROR, cache.getItem(missing).state);
    // Only when the last queued download has ended does the service stop the foreground.
    assertTrue(shadowOf(cache).isForegroundStopped());
    assertEquals("ERROR " + page + ": Unable to download " + page + " (text/html)", heard.get(0));
    assertEquals("ERROR " + missing + ": Unable to download " + missing + " (HTTP 404)", heard.get(1));
    // Neither failed download may leave a file or a partial file in the cache directory.
    assertEquals(0, new File(cache.currentMap.getDirectory()).list().length);
    // The ERROR state must also reach audio_cache.dat, not just the live map.
    assertEquals(CacheItemState.ERROR, saved("audio_cache.dat").getState(missing));

    // A download that can't start does not enter the foreground.
    ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // With no active network, downloadFile returns false, adds no item and starts no service.
    assertFalse(cache.downloadFile(REMOTE));
    assertFalse(cache.hasItem(REMOTE));
    assertNull(host.shadowApp.getNextStartedService());
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void cancelStopsARunningDownload()
  {
    launch();
    cache.downloadFile(STREAM);
    // Runs the download off the test thread, so the loop below can watch the .part file grow.
    host.deliverAsync(host.shadowApp.getNextStartedService());
    File part = new File(cache.getItemPath(STREAM) + ".part");
    // Waits until bytes have arrived, so the cancel hits a download that is running rather than
    // one still queued.
    while (part.length() == 0)
      Host.sleep(10);
    menu(13, 4);
    assertEquals(CacheItemState.CANCELLED, cache.getItem(STREAM).state);
    // A cancel must remove both the partial file and any final file.
    assertFalse(part.exists() || new File(cache.getItemPath(STREAM)).exists());
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void mergesTheOldCacheFileOnConnectAndSavesAndLoadsTheMap() throws IOException
  {
    String both = "http://localhost/both.wav";
    String old = "http://localhost/old.wav";
    AudioCacheMap current = new AudioCacheMap(null);
    // audio_cache.dat holds a record for both and an ERROR record for old. The older
    // Audio616908_cache.dat holds its own file for both and a file for old. This sets up the merge
    // on connect.
    File newer = record(current, both, "newer.wav");
    current.setState(old, CacheItemState.ERROR);
    current.writeTo(app.getFileStreamPath("audio_cache.dat"));
    AudioCacheMap previous = new AudioCacheMap(null);
    File older = record(previous, both, "older.wav");
    File song = record(previous, old, "old.wav");
    previous.writeTo(app.getFileStreamPath("Audio616908_cache.dat"));

    launch();
    // The newer record of audio_cache.dat wins, and its file replaces the other; only when it
    // has no file does the old record stay.
    assertEquals(newer.getPath(), cache.getItemPath(both));
    assertFalse(older.exists());
    assertEquals(song.getPath(), cache.getItemPath(old));
    assertTrue(cache.isCached(old) && cache.isCached(both));
    // Once merged, the old cache file is deleted and marked as not found.
    assertFalse(host.app.getFileStreamPath("Audio616908_cache.dat").exists());
    assertTrue(AudioCacheService.isNotFound(host.app, "Audio616908_cache.dat"));

    host.deliver(new Intent(ACTION + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
    host.run();
    assertTrue(saved("audio_cache.dat").hasFile(old));
    AudioCacheMap before = cache.currentMap;
    host.deliver(new Intent(ACTION + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
    host.run();
    // LOAD_CACHE without a filename must build a new map object, so identity shows whether it was
    // reloaded.
    assertTrue(cache.currentMap != before);
    assertTrue(cache.isCached(old) && cache.isCached(both));

    // A cache of another name is switched to, and can be loaded again.
    String other = "http://localhost/other.wav";
    AudioCacheMap otherMap = new AudioCacheMap(null);
    File otherFile = record(otherMap, other, "other.wav");
    otherMap.writeTo(app.getFileStreamPath("other_cache.dat"));
    Intent load = new Intent(ACTION + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
    load.putExtra(ACTION + "extra.FILENAME", "other_cache.dat");
    host.deliver(load);
    host.run();
    // The FILENAME extra switches the current cache to that file.
    assertEquals("other_cache.dat", cache.currentFileName);
    assertEquals(otherFile.getPath(), cache.getItemPath(other));
    before = cache.currentMap;
    host.deliver(load);
    host.run();
    // Loading the same name again replaces the map once more rather than keeping the one already
    // loaded.
    assertTrue(cache.currentMap != before);
  }

  /**
   * Writes a one-byte file in the map's directory and records it as that key's persisted path.
   */
  private static File record(AudioCacheMap map, String key, String name) throws IOException
  {
    File file = new File(map.getDirectory(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[] { 1 });
    map.setPath(key, file.getPath());
    map.setPersisted(key, true);
    return file;
  }

  @Test
  public void aDownloadTaggedWithAnotherCacheIsRecordedInThatFile() throws IOException
  {
    launch();
    String path = new File(cache.currentMap.getDirectory(), "tagged.wav").getPath();
    new File(path).getParentFile().mkdirs();
    Intent download = new Intent(app, FileDownloader.class);
    download.putExtra(ACTION + "extra.FROM_URI", REMOTE);
    download.putExtra(ACTION + "extra.TO_PATH", path);
    // The download is tagged with other_cache.dat, so its record must land in that file and not in
    // the current cache.
    download.putExtra(ACTION + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
    host.deliver(download);
    host.run();
    assertEquals(path, saved("other_cache.dat").getFilePath(REMOTE));
    assertTrue(saved("other_cache.dat").hasFile(REMOTE) && new File(path).exists());
    // The current cache, which was not tagged, must not learn of the item.
    assertFalse(cache.hasItem(REMOTE));
  }

  @Test
  public void aVanishedFileIsDownloadedAgainAndItsRecordFixed()
  {
    launch();
    menu(12, 3);
    File file = new File(cache.getItemPath(REMOTE));
    assertTrue(file.delete());
    menu(12, 3);
    assertTrue(file.exists());
    assertFalse(heard.contains("ALREADY_IN_CACHE"));

    assertTrue(file.delete());
    // Stopping and starting the activity after the file vanishes again is expected to leave the
    // record with saved set to false.
    controller.stop().start();
    host.run();
    assertFalse(cache.getItem(REMOTE).saved);
  }
}
