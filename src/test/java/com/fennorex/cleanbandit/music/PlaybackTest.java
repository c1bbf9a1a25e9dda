/*
 * Drives the Audio616908 screen against the AudioService that Host creates and binds, then checks
 * what the views, menus and service report. Each test gets a fresh Host and launched activity in
 * launch(), and close() tears the activity down. Every gesture helper ends with host.run(), so
 * started service intents, background tasks and the main looper have settled before an assertion
 * reads anything. Timing rests on Host.TRACK_MILLIS: every source reports 3000 ms, so the total
 * reads "0:03" and advancing that long reaches a track's end.
 */
package com.fennorex.cleanbandit.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** J2–J9 and J15: playing the list from the screen through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
  /**
   * The remote track's address, expected as the player's data source while it streams and at the
   * end of the shared text; the caching test maps this key to a local file.
   */
  private static final String REMOTE = "http://localhost:8616/music/remote_song.wav";

  private Host host;
  private ActivityController<Audio616908> controller;
  private Audio616908 activity;
  /**
   * The instance Host built and registered for binding, so it is the same object the activity
   * talks to.
   */
  private AudioService service;

  @Before
  public void launch()
  {
    // A new Host per test clears the static state Robolectric carries between tests and registers
    // the bindable services before the activity binds.
    host = new Host();
    controller = host.launch();
    activity = controller.get();
    service = host.service(AudioService.class);
  }

  /** The support library's LocalBroadcastManager outlives a test: its receivers must go. */
  @After
  public void close()
  {
    // Walking pause, stop and destroy in order gives the activity each teardown callback rather
    // than destroy alone.
    controller.pause().stop().destroy();
  }

  @Test
  public void tappingARowPlaysItAndNextMovesOn()
  {
    // Row 1 is "Evening Tide"; its 3000 ms total shows as "0:03".
    tap(1);
    assertEquals("Evening Tide", text(R.id.track_title));
    assertEquals("0:03", text(R.id.time_total));
    assertTrue(activity.findViewById(R.id.pause).isShown());
    assertFalse(activity.findViewById(R.id.play).isShown());
    // After 1000 ms of clock the current time reads "0:01".
    advance(1000);
    assertEquals("0:01", text(R.id.time_current));

    // Next moves the service from index 1 to 2, "Night Drive".
    click(R.id.next);
    assertEquals("Night Drive", text(R.id.track_title));
    assertEquals(2, index());
    assertTrue(service.isPlaying());
  }

  @Test
  public void pauseBlinksPlayResumesAndStopShowsNoTrack()
  {
    tap(1);
    advance(1000);
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(activity.findViewById(R.id.play).isShown());
    // While paused the time view blinks: invisible after 500 ms, visible again after another 500.
    View time = activity.findViewById(R.id.time_current);
    advance(500);
    assertEquals(View.INVISIBLE, time.getVisibility());
    advance(500);
    assertEquals(View.VISIBLE, time.getVisibility());

    click(R.id.play);
    assertTrue(service.isPlaying());
    // Paused at 1000 ms, so resuming continues from there rather than from 0.
    assertTrue(service.getCurrentPosition() >= 1000);

    menu(R.id.stop);
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertTrue(activity.findViewById(R.id.play).isShown());
    assertTrue(service.isStopped());
    // A stopped service reports position -1.
    assertEquals(-1, service.getCurrentPosition());
  }

  @Test
  public void theEndOfATrackObeysTheRepeatMode()
  {
    // Single repeat is set from the indicator; the toast and the options menu check both confirm
    // it.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertTrue(checked(R.id.repeat_mode_single));
    tap(1);
    // Advancing a full track length reaches the end; index stays 1 and the position restarts below
    // 1000.
    advance(Host.TRACK_MILLIS);
    assertEquals(1, index());
    assertTrue(service.isPlaying());
    assertTrue(service.getCurrentPosition() < 1000);

    menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    // With all-tracks repeat, the end of the last row wraps to index 0, "Morning Light".
    tap(last());
    advance(Host.TRACK_MILLIS);
    assertEquals(0, index());
    assertEquals("Morning Light", text(R.id.track_title));

    menu(R.id.repeat_mode_off);
    assertTrue(checked(R.id.repeat_mode_off));
    // With repeat off, the end of the last row stops playback.
    tap(last());
    advance(Host.TRACK_MILLIS);
    assertTrue(service.isStopped());
    assertEquals("No track", text(R.id.track_title));
  }

  @Test
  public void shuffleButtonAndMenuAndTheServiceKeepsTheActivitysOrder()
  {
    // Row 0 plays before shuffle turns on, and the new order starts with it, so next goes to
    // shuffleOrder[1].
    tap(0);
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertTrue(checked(R.id.shuffle_mode_on));
    Playlist mine = ((PlaylistAdapter) list().getAdapter()).playlist;
    // The screen's playlist and the service's hold the same shuffle order.
    assertEquals(mine.shuffleOrder, service.getPlaylist().shuffleOrder);
    assertEquals(0, (int) mine.shuffleOrder.get(0));
    click(R.id.next);
    assertEquals((int) mine.shuffleOrder.get(1), index());

    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    assertTrue(checked(R.id.shuffle_mode_off));
  }

  @Test
  public void draggingTheSeekBarSeeks()
  {
    tap(1);
    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would; 1500 ms then reads "0:01",
    // so the display drops the partial second.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    host.run();
    assertEquals(1500, service.getCurrentPosition());
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void sharesWhatPlaysAndATrackAndGoesToTheCurrentTrack()
  {
    tap(1);
    // sharedText consumes the next started activity, so each share is read once, in order.
    menu(R.id.share);
    assertEquals("Listening to Evening Tide", sharedText());
    // Track 3 is the remote song, and its share text ends with its address.
    context(4, 3);
    assertEquals("Listening to Remote Song " + REMOTE, sharedText());
    menu(R.id.goto_current_track);
    assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void contextHandlersPlayPauseResumeRestartAndStop()
  {
    // Each context item carries a group and the track row as its id; track 2 is "Night Drive", as
    // the title check shows.
    context(14, 2);
    assertEquals("Night Drive", text(R.id.track_title));
    advance(1000);
    context(16, 1);
    assertTrue(service.isPlaying());
    context(16, 2);
    assertTrue(service.isPaused());
    context(15, 2);
    assertTrue(service.isPlaying());
    // The item after the pause resumes from where it stopped, at least 1000 ms in.
    assertTrue(service.getCurrentPosition() >= 1000);
    context(18, 2);
    // This item brings the position back below 1000 without stopping.
    assertTrue(service.getCurrentPosition() < 1000);
    context(17, 2);
    assertTrue(service.isStopped());
    assertEquals("No track", text(R.id.track_title));
  }

  @Test
  public void previousAndNextAtTheEnds()
  {
    // Without repeat, prev at row 0 stays at 0 and next at the last row stays there, both still
    // playing; with all-tracks repeat both wrap.
    tap(0);
    click(R.id.prev);
    assertEquals(0, index());
    assertTrue(service.isPlaying());
    tap(last());
    click(R.id.next);
    assertEquals(last(), index());
    assertTrue(service.isPlaying());
    menu(R.id.repeat_mode_all);
    click(R.id.next);
    assertEquals(0, index());
    click(R.id.prev);
    assertEquals(last(), index());
  }

  @Test
  public void previousAndNextMoveOnlyTheListWhenTheServicePlaysAnother()
  {
    // The service holds and plays a list the screen does not show.
    Playlist other = otherList();
    service.setPlaylist(other);
    host.deliver(new Intent(service.getPlayAction(), null, activity, AudioService.class));
    host.run();
    click(R.id.next);
    click(R.id.next);
    click(R.id.prev);
    // Next, next, prev move only the screen's list, ending at 0, while the service keeps the other
    // list and its "Other" title.
    assertEquals(0, ((PlaylistAdapter) list().getAdapter()).playlist.getCurrentIndex());
    assertSame(other, service.getPlaylist());
    assertEquals("Other", service.getNowPlayingText());
  }

  @Test
  public void aPlayForAListNotHeldLoadsItAndPlaysTheTrackByItsTitle()
  {
    // The id of the list the screen shows, which the service no longer holds.
    String id = ((PlaylistAdapter) list().getAdapter()).playlist.id;
    service.setPlaylist(otherList());
    Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class);
    // Index 0 is Morning Light, but the play ends at index 2, so the title "Night Drive" wins over
    // the index.
    play.putExtra("com.fennorex.cleanbandit.music.extra.TRACK_INDEX", 0);
    play.putExtra("com.fennorex.cleanbandit.music.extra.PLAYLIST_ID", id);
    play.putExtra("com.fennorex.cleanbandit.music.extra.TITLE", "Night Drive");
    Intent load = Audio616908_PlaylistManager.createLoadIntent(activity, "Audio616908_playlist.json");
    // Host runs a service started through a PendingIntent, so the service can reload the list from
    // the saved file.
    play.putExtra("com.fennorex.cleanbandit.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1, load, 0));
    host.deliver(play);
    host.run();
    assertEquals(id, service.getPlaylist().id);
    assertEquals(2, index());
    assertTrue(service.isPlaying());
  }

  @Test
  public void playsAssetsByFileCachedTracksByPathAndOtherwiseStreams() throws Exception
  {
    // Row 0 plays a local asset; row 3 streams from its address.
    tap(0);
    assertFalse(service.isStreaming());
    tap(3);
    assertEquals(DataSource.toDataSource(REMOTE), shadowOf(service.player).getDataSource());
    assertTrue(service.isStreaming());

    File file = new File(activity.getFilesDir(), "remote_song.wav");
    // An empty file is enough: only its path is checked as the data source.
    new FileOutputStream(file).close();
    AudioCacheMap cache = host.service(AudioCacheService.class).currentMap;
    cache.setPath(REMOTE, file.getPath());
    cache.setPersisted(REMOTE, true);
    try
    {
      // Tapping row 2 first moves off the remote track, so the tap on row 3 prepares it again and
      // finds the cached path.
      tap(2);
      tap(3);
      assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player).getDataSource());
      assertFalse(service.isStreaming());
    }
    finally
    {
      // The registered map outlives the test
      cache.setPersisted(REMOTE, false);
    }
  }

  @Test
  public void anErrorIsRetriedOnceThenShown()
  {
    tap(1);
    // The first error is retried and playback goes on; the second stops it and the title shows the
    // failure.
    shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    host.run();
    assertTrue(service.isPlaying());
    shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    host.run();
    assertTrue(service.isStopped());
    assertEquals("Unable to play Evening Tide", text(R.id.track_title));
  }

  /**
   * A one-track list with id "other", which differs from the screen list's id.
   */
  private static Playlist otherList()
  {
    Playlist other = new Playlist();
    other.id = "other";
    other.items.add(new AudioItem("morning_light.wav", "Other", "", AudioItem.Type.FILE));
    return other;
  }

  private RecyclerView list()
  {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Measuring and laying out the list creates its row views, so getChildAt(row) finds the row to
    // click.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    return list;
  }

  private void tap(int row)
  {
    list().getChildAt(row).performClick();
    host.run();
  }

  private void click(int id)
  {
    activity.findViewById(id).performClick();
    host.run();
  }

  private void menu(int id)
  {
    shadowOf(activity).clickMenuItem(id);
    host.run();
  }

  private void context(int group, int track)
  {
    // Calls onContextItemSelected directly with the group and track, without a long press.
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    host.run();
  }

  private boolean checked(int id)
  {
    // Inflates a fresh options menu and prepares it, so the check marks reflect the current modes.
    Menu menu = new MenuBuilder(activity);
    activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
    activity.onPrepareOptionsMenu(menu);
    return menu.findItem(id).isChecked();
  }

  private String sharedText()
  {
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  private void advance(int millis)
  {
    // Advances the main looper's clock and runs what falls due, then host.run settles whatever
    // that started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.run();
  }

  /** The list ends with the remote playlist's tracks when the media server runs, else the stream. */
  private int last() { return list().getAdapter().getItemCount() - 1; }

  /**
   * Read from the service's playlist, not the screen's.
   */
  private int index() { return service.getPlaylist().getCurrentIndex(); }

  private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }
}
