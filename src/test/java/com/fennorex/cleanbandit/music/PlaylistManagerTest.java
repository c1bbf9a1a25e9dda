/*
 * Runs Audio616908_PlaylistManager through Host, with a local MediaServer up or down per test, and
 * compares the list on screen, the saved file and the broadcasts. setUp stops any default server
 * and registers a local receiver that records each PLAYLIST_NOT_LOADED or ERROR broadcast in
 * reports as its last action segment plus status, so tests compare whole sequences. Tests seed,
 * corrupt or delete the file, then launch or deliver manager intents and read results back through
 * load() and titles(). tearDown stops whatever server the test left in server.
 */
package com.fennorex.cleanbandit.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** J10, J11: the playlist is expanded, saved, loaded again and refreshed by the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * The file the manager saves the playlist to and load() reads.
   */
  private static final String FILE = "Audio616908_playlist.json";
  /**
   * Prefixes for the manager's actions and broadcasts and for its extras.
   */
  private static final String MANAGER = "com.example.cleanbandit.music.Audio616908.PlaylistManager.";
  private static final String EXTRA = "com.example.cleanbandit.music.PlaylistManager.extra.";
  /**
   * The titles the resource arrays give, in order: the list before any tracks from the server are
   * added.
   */
  private static final List<String> ARRAY_TITLES = Arrays.asList("Morning Light", "Evening Tide", "Night Drive",
      "Remote Song", "Live Radio");

  /**
   * Folders for server content, removed after each test.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  /**
   * JUnit makes a new test instance per test, so each test gets a fresh Host before setUp runs.
   */
  private final Host host = new Host();
  private final List<String> reports = new ArrayList<String>();
  private MediaServer server;

  @Before
  public void setUp() throws Exception
  {
    // The tests start with the server down, whatever ran before them in this JVM.
    MediaServer.startDefault().stop();
    // Registered on the LocalBroadcastManager instance the new Host has just reset.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        // An action ending in ".PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
        // "PLAYLIST_NOT_LOADED NOT_FOUND".
        reports.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
      }
    }, filter("broadcast.PLAYLIST_NOT_LOADED", "broadcast.ERROR"));
  }

  @After
  public void tearDown()
  {
    if (server != null)
      server.stop();
  }

  @Test
  public void firstStartExpandsAndSavesNextStartReadsTheFileAndRefreshFetchesTheChange() throws Exception
  {
    // With the server up and no file, the first launch reports NOT_FOUND, adds Bonus One and Two
    // from the server and saves.
    server = MediaServer.startDefault();
    ActivityController<Audio616908> first = host.launch();
    List<String> expanded = with(ARRAY_TITLES, "Bonus One", "Bonus Two");
    assertEquals(expanded, titles(first.get()));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), reports);
    assertEquals(expanded, titles(load().items));
    // The file is deleted before the activity is destroyed, so finding it again shows that the
    // teardown saves it.
    host.app.deleteFile(FILE);
    first.pause().stop().destroy();
    host.run();
    assertEquals(expanded, titles(load().items));

    // With the server down, only the saved file can still hold the remote playlist's tracks.
    server.stop();
    server = null;
    Audio616908 second = host.launch().get();
    assertEquals(expanded, titles(second));
    // Still one report: the second launch read the file without a not-loaded broadcast.
    assertEquals(1, reports.size());

    File folder = temp.newFolder();
    // An m3u with one track, Bonus Three, served from a fresh folder.
    write(new File(folder, "playlist.m3u"), "#EXTM3U\n#EXTINF:3,Bonus Three\nbonus_three.wav\n");
    server = MediaServer.start(MediaServer.DEFAULT_PORT, folder);
    MenuItem refresh = ((Toolbar) second.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    second.onOptionsItemSelected(refresh);
    // The refresh action view stays expanded while the refresh runs and collapses once host.run
    // has settled it.
    assertTrue(refresh.isActionViewExpanded());
    host.run();
    assertFalse(refresh.isActionViewExpanded());
    // The refresh replaces Bonus One and Two with Bonus Three, on screen and in the file.
    assertEquals(with(ARRAY_TITLES, "Bonus Three"), titles(second));
    assertEquals(with(ARRAY_TITLES, "Bonus Three"), titles(load().items));

    // A PLAY for this list while the service holds another, with no file to load: the list is
    // expanded again and the wanted track plays from what the server serves now.
    write(new File(folder, "playlist.m3u"), "#EXTM3U\n#EXTINF:3,Bonus Four\nbonus_four.wav\n");
    host.app.deleteFile(FILE);
    AudioService service = host.service(AudioService.class);
    // An empty list, so the service holds another list than the manager's current one.
    service.setPlaylist(new Playlist());
    Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
    play.putExtra("com.fennorex.cleanbandit.music.extra.PLAYLIST_ID", Audio616908_PlaylistManager.getCurrentPlaylist().id);
    play.putExtra("com.fennorex.cleanbandit.music.extra.TITLE", "Bonus Four");
    Intent load = Audio616908_PlaylistManager.createLoadIntent(host.app, FILE);
    play.putExtra("com.fennorex.cleanbandit.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
    host.deliver(play);
    host.run();
    assertEquals("Bonus Four", service.getNowPlayingText());
  }

  @Test
  public void staleOrUnreadableFileIsExpandedAgainAndAnUnreachablePlaylistLeavesTheRest() throws Exception
  {
    Playlist old = new Playlist();
    old.items.add(new AudioItem("old.wav", "Old Song", "", AudioItem.Type.FILE));
    save(old);
    File file = host.app.getFileStreamPath(FILE);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    // Backdating savedAt by 25 hours makes the file stale, reported as STALE, and the list is
    // expanded again from the arrays alone, with no server.
    json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
    write(file, json.toString());

    ActivityController<Audio616908> controller = host.launch();
    assertEquals(ARRAY_TITLES, titles(controller.get()));
    Playlist.Storage saved = new Playlist.Storage();
    saved.load(host.app, FILE);
    assertEquals(ARRAY_TITLES, titles(saved.playlist.items));
    // The rewritten file carries a fresh savedAt, under an hour old.
    assertTrue(System.currentTimeMillis() - saved.savedAtMillis < 3600 * 1000L);
    controller.pause().stop().destroy();
    host.run();

    // A save cut short
    write(file, json.toString().substring(0, 40));
    // The first 40 characters of the JSON cannot be parsed, so loading reports ERROR_LOADING and
    // the list is rebuilt from the arrays.
    assertEquals(ARRAY_TITLES, titles(host.launch().get()));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING"), reports);
    assertEquals(ARRAY_TITLES, titles(load().items));
  }

  @Test
  public void cancelStopsAnExpandWaitingForTheServerAndSaveWithoutAFileNameFails() throws Exception
  {
    // A socket on the server's port that accepts but answers only when the test writes, so the
    // expander blocks on its request.
    ServerSocket silent = new ServerSocket(MediaServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress());
    try
    {
      Playlist.Builder builder = new Playlist.Builder(host.app);
      builder.id = "Audio616908/playlist_1061946_872899_616908";
      // The manager starts from an empty playlist with this id.
      Audio616908_PlaylistManager.setCurrentPlaylist(builder.build());
      Intent expand = manager("action.EXPAND");
      expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio616908_track_files);
      expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio616908_track_titles);
      expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio616908_track_descriptions);
      expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio616908_track_types);
      expand.putExtra(EXTRA + "FILENAME", FILE);
      expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      // Not waiting for the worker lets the expand run while this thread waits at accept.
      host.deliverAsync(expand);
      // If no request comes within 10 s, accept throws instead of hanging the test.
      silent.setSoTimeout(10000);
      Socket held = silent.accept();
      // The request has come: the expander waits for the answer while CANCEL arrives.
      new BufferedReader(new InputStreamReader(held.getInputStream())).readLine();
      // CANCEL arrives while the expander is blocked on the answer.
      host.deliverAsync(manager("action.CANCEL"));
      // A valid m3u answer still comes, yet the result is CANCELLED_EXPANDING, no saved file and
      // an empty playlist.
      held.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\nbonus_one.wav\n".getBytes("UTF-8"));
      held.close();
      // Idling the manager's worker lets it finish the expand and the queued CANCEL.
      shadowOf(Host.workerLooper(host.service(Audio616908_PlaylistManager.class))).idle();
    }
    finally
    {
      silent.close();
    }
    // The main looper delivers the local broadcasts to the recording receiver.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), reports);
    assertFalse(host.app.getFileStreamPath(FILE).exists());
    assertTrue(Audio616908_PlaylistManager.getCurrentPlaylist().items.isEmpty());

    // SAVE without a file name fails, both as a broadcast and as the stored status.
    host.deliver(manager("action.SAVE"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("ERROR ERROR_SAVING", reports.get(1));
    assertEquals(PlaylistStatus.ERROR_SAVING, Audio616908_PlaylistManager.getStatus(host.app));
  }

  @Test
  public void storageKeepsTheListAndExpanderReadsPls() throws Exception
  {
    File folder = temp.newFolder();
    // Entries are out of order; only File1 has a title, and its path is relative.
    write(new File(folder, "list.pls"), "[playlist]\nNumberOfEntries=2\nFile2=two.wav\nTitle1=One\nFile1=sub/one.wav\n");
    server = MediaServer.start(MediaServer.DEFAULT_PORT, folder);
    Playlist.Expander expander = new Playlist.Expander("id", "name");
    expander.attributes = new HashMap<String, String>();
    expander.attributes.put("colour", "blue");
    Playlist playlist = expander.expand(new String[] { "a.wav", "http://localhost:8616/music/list.pls" },
        new String[] { "A", "List" }, new String[] { "First", "" }, new String[] { "FILE", "FILE" }).toPlaylist();
    // A titled entry keeps its title, an untitled one falls back to its file name, and the
    // relative path resolves against the playlist's own address.
    assertEquals(Arrays.asList("A", "One", "two.wav"), titles(playlist.items));
    assertEquals("http://localhost:8616/music/sub/one.wav", playlist.getItemUri(1));

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.setCurrentIndex(2);
    // After shuffling with current index 2, the loaded copy has position 2 and shufflePosition 0.
    playlist.shuffle();
    ArrayList<Integer> order = playlist.shuffleOrder;
    save(playlist);
    Playlist loaded = load();
    // Items, shuffle order, repeat mode and attributes all survive the write and load.
    assertEquals(playlist.items, loaded.items);
    assertEquals(order, loaded.shuffleOrder);
    assertEquals(0, loaded.shufflePosition);
    assertEquals(2, loaded.position);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertEquals("blue", loaded.attributes.get("colour"));
  }

  private void save(Playlist playlist) throws Exception
  {
    // Mode 0 is Context.MODE_PRIVATE; Storage.write writes the same format that load() reads.
    DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0));
    new Playlist.Storage(playlist).write(out);
    out.close();
  }

  private Playlist load() throws Exception
  {
    Playlist.Storage storage = new Playlist.Storage();
    storage.load(host.app, FILE);
    return new Playlist(storage, host.app);
  }

  private Intent manager(String action)
  {
    // The explicit class lets Host find the service to deliver to.
    return new Intent(MANAGER + action, null, host.app, Audio616908_PlaylistManager.class);
  }

  private static IntentFilter filter(String... actions)
  {
    IntentFilter filter = new IntentFilter();
    for (String action : actions)
      filter.addAction(MANAGER + action);
    // The default category is added so broadcasts carrying it still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  private static List<String> with(List<String> list, String... more)
  {
    List<String> all = new ArrayList<String>(list);
    all.addAll(Arrays.asList(more));
    return all;
  }

  private static List<String> titles(List<AudioItem> items)
  {
    List<String> titles = new ArrayList<String>();
    for (AudioItem item : items)
      titles.add(item.title);
    return titles;
  }

  /** The titles the list shows, laid out on a phone-sized screen. */
  private static List<String> titles(Audio616908 activity)
  {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // 3000 px is tall enough to lay out every row, since only laid-out children are read.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 3000);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < list.getChildCount(); i++)
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    return titles;
  }

  private static void write(File file, String text) throws Exception
  {
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }
}
