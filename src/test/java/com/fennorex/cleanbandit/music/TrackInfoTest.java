/*
 * Opens the track info dialog from a row's context menu and checks what it shows for the live
 * stream with and without server statistics, for assets, on cancel and across activity recreation,
 * plus how StreamInfoTask.parse reads a statistics page. Lookups show a progress dialog first and
 * are finished by host.run before the dialog is inspected. The expected figures come from the
 * local server's own page, split the way the app must split it, so the comparison holds whatever
 * the server has counted.
 */
package com.fennorex.cleanbandit.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** J12: the track info dialog from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
  /**
   * Row index of the live stream in the launched playlist; rows 0 and 1 are assets.
   */
  private static final int STREAM = 4;
  /**
   * Dialog texts join their lines with the platform separator, so expected strings are built with
   * it.
   */
  private static final String NL = System.getProperty("line.separator");

  @Test
  public void liveStreamShowsItsSongAndTheFiguresTheServerCounts() throws IOException
  {
    MediaServer server = MediaServer.startDefault();
    Host host = new Host();
    Audio616908 activity = host.launch().get();
    String[] counted;
    HttpURLConnection player = (HttpURLConnection) new URL("http://localhost:8616/stream").openConnection();
    try
    {
      // Reading from the stream registers this connection as a listener before the lookup runs, so
      // the server counts exactly one.
      player.getInputStream().read(new byte[64]);
      askTrackInfo(activity, STREAM);
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      host.run();
      // Tags are stripped and the line split into at most 7 fields, so the song title in field 6
      // keeps any commas; for 1,1,3,32,1,64,title, counted[2] is peak 3, counted[3] max 32 and
      // counted[5] bitrate 64.
      counted = server.stats().replaceAll("<[^>]*>", "").split(",", 7);
    }
    finally
    {
      player.disconnect();
    }

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Live Radio" + NL + NL + counted[6], text(dialog, R.id.title_text));
    // Current and unique listeners are fixed at 1, the one open connection, while peak and max
    // come from the page, as peak keeps the highest count since that server started.
    assertEquals("Stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: " + counted[2] + NL
        + "Max listeners: " + counted[3] + NL + "Bitrate: " + counted[5] + " kbps", text(dialog, R.id.shoutcast_text));
    assertEquals("The server's live stream.", text(dialog, R.id.description_text));
    assertShown(dialog, false, R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.year_heading);
  }

  /**
   * Without statistics (the stream's server down, an asset, an asset that can't be opened) the
   * same dialog shows only title and description.
   */
  @Test
  public void withoutStatisticsOnlyTitleAndDescriptionShow() throws IOException
  {
    // Stopping the shared default server leaves its port closed, so the stream's lookup fails and
    // there are no statistics.
    MediaServer.startDefault().stop();
    Host host = new Host();
    Audio616908 activity = host.launch().get();
    Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
    // Item 1 now points at an asset that does not exist, the case of an asset that can't be
    // opened.
    playlist.getItem(1).uri = "missing.wav";
    // Each row pairs with the expected title and description at the same index.
    int[] rows = { STREAM, 0, 1 };
    String[][] expected = { { "Live Radio", "The server's live stream." },
        { "Morning Light", "A calm tone to start the day." }, { "Evening Tide", "Two notes rising and falling." } };
    for (int i = 0; i < rows.length; i++)
    {
      askTrackInfo(activity, rows[i]);
      host.run();
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals(expected[i][0], text(dialog, R.id.title_text));
      assertEquals(expected[i][1], text(dialog, R.id.description_text));
      assertShown(dialog, false, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.artist_heading, R.id.album_heading);
      // The positive button must close the dialog, checked before the next row opens its own.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      host.run();
      assertFalse(dialog.isShowing());
    }
  }

  /** The lookup still waits on a server that does not answer when the progress is cancelled. */
  @Test
  public void cancellingTheProgressStopsTheLookup() throws IOException
  {
    Host host = new Host();
    Audio616908 activity = host.launch().get();
    // Port 0 takes any free port; this socket accepts connections but never answers, so the lookup
    // waits until it is cancelled.
    ServerSocket silent = new ServerSocket(0);
    Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
    playlist.getItem(STREAM).uri = "http://localhost:" + silent.getLocalPort() + "/stream";
    askTrackInfo(activity, STREAM);
    Dialog progress = ShadowDialog.getLatestDialog();
    // Read before the cancel so the same task can be checked after it.
    InfoTask task = activity.pendingTask;
    progress.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    silent.close();
    host.run();

    assertTrue(task.isCancelled());
    assertFalse(progress.isShowing());
    // No dialog appears after the cancel: the latest is still the progress, and the activity no
    // longer counts the info as showing.
    assertSame(progress, ShadowDialog.getLatestDialog());
    assertFalse(activity.trackInfoShowing);
  }

  @Test
  public void survivesRecreationWhileLookingUpAndWhileShowing() throws IOException
  {
    MediaServer.startDefault();
    Host host = new Host();
    ActivityController<Audio616908> controller = host.launch();
    askTrackInfo(controller.get(), STREAM);
    // Recreating during the stream lookup: the result must still reach the new activity and show
    // there.
    controller.recreate();
    host.run();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    String title = text(dialog, R.id.title_text);
    // The song part comes from the server's title list, whose entries all start with this prefix.
    assertTrue(title.startsWith("Live Radio" + NL + NL + "Fennorex Radio - "));
    String figures = text(dialog, R.id.shoutcast_text);

    controller.recreate();
    host.run();
    Dialog restored = ShadowDialog.getLatestDialog();
    // A second recreation rebuilds the dialog as a new object with the same texts and sections
    // shown.
    assertNotSame(dialog, restored);
    assertTrue(restored.isShowing());
    assertEquals(title, text(restored, R.id.title_text));
    assertEquals(figures, text(restored, R.id.shoutcast_text));
    assertShown(restored, true, R.id.shoutcast_heading, R.id.description_text);

    // An asset's lookup, restored while the list is being loaded again.
    askTrackInfo(controller.get(), 0);
    controller.recreate();
    host.run();
    assertEquals("Morning Light", text(ShadowDialog.getLatestDialog(), R.id.title_text));
  }

  /** The song title, the page's last value, may hold commas; any other page is no statistics. */
  @Test
  public void readsTheStatisticsPage()
  {
    // Fields are read by position: 3 current, 1 status, 7 peak, 32 max, 2 unique, 128 bitrate, and
    // the rest, commas included, as the song title; the upper-case tags are read as well.
    TrackInfo info = StreamInfoTask.parse("<HTML><body>3,1,7,32,2,128,Artist, Band - Song, Part 1</body></html>");
    assertEquals(3, info.currentListeners);
    assertEquals(7, info.peakListeners);
    assertEquals(2, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals("Artist, Band - Song, Part 1", info.getSongTitle());
    // A page without the comma fields, or a body that is not HTML at all, gives null.
    assertNull(StreamInfoTask.parse("<html><body>Not found</body></html>"));
    assertNull(StreamInfoTask.parse("RIFF....WAVEfmt "));
  }

  /** Long-presses the row (its context menu) and picks "Track info". */
  private static void askTrackInfo(Audio616908 activity, int row)
  {
    // Layout at 1080x1920 makes the rows exist, and with the list unscrolled a child's index is
    // its row index.
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    // The row's view builds its context menu, so the items are those the app registers, and the
    // wanted one is found by its title string.
    list.getChildAt(row).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      if (item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info)))
      {
        activity.onContextItemSelected(item);
        return;
      }
    }
    throw new AssertionError("No track info in the context menu");
  }

  private static String text(Dialog dialog, int id)
  {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private static void assertShown(Dialog dialog, boolean shown, int... ids)
  {
    // Hidden parts must be GONE, not INVISIBLE, so they take no space in the dialog.
    for (int id : ids)
      assertEquals(shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
  }
}
