/*
 * Keeps an ordered track list with a current index, shuffle order and repeat setting, and steps
 * through it with next and previous. Builder makes a playlist from parallel track arrays; Expander
 * does likewise but fetches each remote M3U or PLS entry and splices in its tracks; Storage turns
 * a playlist into JSON and back. The Storage constructor adopts the loaded playlist and calls
 * repair, since stored indices are not checked on load. setCurrentIndex, shuffle and repair each
 * keep shufflePosition as position's place within shuffleOrder.
 */
package com.fennorex.cleanbandit.music;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An ordered list of tracks with a current position. In shuffle mode the tracks are visited in
 * shuffleOrder, and shufflePosition is the place in that order; position is always the index of
 * the current track in items (-1 for none).
 */
public class Playlist
{
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum Type { AUTOMATIC }

  /** Why the playlist moves on: a user's request, or the end of the current track. */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }

  /** The assets folder that holds the tracks named without a scheme. */
  static final String DEFAULT_ASSET_FOLDER = "audio";

  /**
   * position and shuffleOrder hold indices into this list, so changing it without repair can leave
   * them past the end.
   */
  public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * Null until shuffle runs or an order is loaded; next and previous rebuild it when its size
   * differs from items.
   */
  public ArrayList<Integer> shuffleOrder;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public int position = -1;
  /**
   * Meaningful only with a non-null shuffleOrder; -1 means no current track, so next starts at the
   * order's head.
   */
  public int shufflePosition = -1;
  /**
   * Neither copied by the Storage constructor nor saved by toJson, so a playlist from storage
   * starts at Stopped.
   */
  public AudioService.State playerState = AudioService.State.Stopped;
  public String id;
  public String name;
  public Type type = Type.AUTOMATIC;
  public String ownerClassName;
  public String assetFolder = DEFAULT_ASSET_FOLDER;
  public Map<String, String> metadata = new HashMap<String, String>();
  public Map<String, String> extras = new HashMap<String, String>();
  public Map<String, String> properties = new HashMap<String, String>();
  public Map<String, String> attributes = new HashMap<String, String>();

  Playlist() {}

  /** Takes over the playlist that storage has loaded. */
  Playlist(Storage storage, Context context)
  {
    // The loaded list and maps are assigned, not copied, so changes through either object show in
    // the other.
    Playlist loaded = storage.playlist;
    items = loaded.items;
    shuffleOrder = loaded.shuffleOrder;
    shuffleMode = loaded.shuffleMode;
    repeatMode = loaded.repeatMode;
    position = loaded.position;
    shufflePosition = loaded.shufflePosition;
    id = loaded.id;
    name = loaded.name;
    type = loaded.type;
    ownerClassName = loaded.ownerClassName;
    assetFolder = loaded.assetFolder;
    metadata = loaded.metadata;
    extras = loaded.extras;
    properties = loaded.properties;
    attributes = loaded.attributes;
    // fromJson keeps position and shuffleOrder as written, so repair must bring them back in range
    // here.
    repair();
  }

  public int size() { return items.size(); }

  public boolean isValidIndex(int index) { return (index >= 0) && (index < items.size()); }

  public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

  public String getItemUri(int index)
  {
    AudioItem item = getItem(index);
    return (item != null) ? item.uri : null;
  }

  public int getCurrentIndex() { return position; }

  public AudioItem getCurrentItem() { return getItem(position); }

  /**
   * The -1 check keeps isCurrentIndex(-1) false although position is -1 when nothing is selected.
   */
  public boolean isCurrentIndex(int index) { return (index != -1) && (index == position); }

  public void setCurrentIndex(int index)
  {
    position = isValidIndex(index) ? index : -1;
    // For order [2, 0, 1] and index 0, shufflePosition becomes 1; an index missing from the order
    // gives -1.
    shufflePosition = ((shuffleOrder != null) && (position != -1)) ? shuffleOrder.indexOf(position) : -1;
  }

  /** The same list is the one with the same id from the same owner, whatever it holds now. */
  public boolean isSameAs(Playlist other)
  {
    // Two nulls count as equal, so two playlists with neither id nor owner class are the same.
    return (other != null) && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClassName, other.ownerClassName);
  }

  /** A new random order that starts with the current track, so playback goes on from it. */
  public void shuffle()
  {
    ArrayList<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++)
      order.add(i);
    Collections.shuffle(order);
    if (position != -1)
    {
      // Integer.valueOf selects remove(Object), removing the value rather than the element at that
      // index. With four items, position 2 and a draw of [3, 2, 0, 1], the order becomes [2, 3, 0,
      // 1].
      order.remove(Integer.valueOf(position));
      order.add(0, position);
    }
    shuffleOrder = order;
    shufflePosition = (position != -1) ? 0 : -1;
  }

  /**
   * Moves to the next track and returns its index, or -1 when the list ends. ONE_TRACK repeats
   * only a track that ended; ALL_TRACKS wraps around; OFF stops after the last track.
   */
  public int next(AdvanceReason reason)
  {
    if (items.isEmpty())
      return -1;
    // A manual skip under ONE_TRACK still moves on; only a track that ended is replayed.
    if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && (position != -1))
      return position;
    if (shuffleMode == ShuffleMode.SHUFFLE)
    {
      // Rebuilds a missing or stale order; a rebuilt one starts with the current track, so with
      // two or more tracks the step below moves off it.
      if ((shuffleOrder == null) || (shuffleOrder.size() != items.size()))
        shuffle();
      int next = shufflePosition + 1;
      // At the end of the order, OFF and a manual skip under ONE_TRACK return -1 and leave
      // position unchanged; ALL_TRACKS wraps to the head.
      if (next >= shuffleOrder.size())
      {
        if (repeatMode != RepeatMode.ALL_TRACKS)
          return -1;
        next = 0;
      }
      shufflePosition = next;
      position = shuffleOrder.get(next);
      return position;
    }
    // From -1 this starts at track 0. With three items at position 2, OFF returns -1 and
    // ALL_TRACKS moves to 0.
    int next = position + 1;
    if (next >= items.size())
    {
      if (repeatMode != RepeatMode.ALL_TRACKS)
        return -1;
      next = 0;
    }
    // setCurrentIndex also keeps shufflePosition in step when an order exists, so switching to
    // shuffle later resumes from here.
    setCurrentIndex(next);
    return position;
  }

  /** Moves to the previous track: ALL_TRACKS wraps to the last one, otherwise the first stays. */
  public int previous()
  {
    if (items.isEmpty())
      return -1;
    if (shuffleMode == ShuffleMode.SHUFFLE)
    {
      if ((shuffleOrder == null) || (shuffleOrder.size() != items.size()))
        shuffle();
      // Before the head of the order, ALL_TRACKS wraps to the last entry and other modes stay on
      // the first; ONE_TRACK acts like OFF here.
      int previous = shufflePosition - 1;
      if (previous < 0)
        previous = (repeatMode == RepeatMode.ALL_TRACKS) ? shuffleOrder.size() - 1 : 0;
      shufflePosition = previous;
      position = shuffleOrder.get(previous);
      return position;
    }
    int previous = position - 1;
    if (previous < 0)
      previous = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
    setCurrentIndex(previous);
    return position;
  }

  /** Points position and the shuffle order back into items, dropping an order that doesn't fit. */
  void repair()
  {
    if (!isValidIndex(position))
      position = -1;
    // Equal size and holding every index 0 to size - 1 means each appears once; for three items,
    // [0, 1, 1] passes the size test but lacks 2 and is dropped.
    if ((shuffleOrder != null) && ((shuffleOrder.size() != items.size()) || !shuffleOrder.containsAll(indicesOf(items.size()))))
      shuffleOrder = null;
    // Always recomputed from position, so a stale shufflePosition is never kept.
    shufflePosition = ((shuffleOrder != null) && (position != -1)) ? shuffleOrder.indexOf(position) : -1;
  }

  private static ArrayList<Integer> indicesOf(int size)
  {
    ArrayList<Integer> indices = new ArrayList<Integer>();
    for (int i = 0; i < size; i++)
      indices.add(i);
    return indices;
  }

  /** Repairs the playlist the manager holds before others compare against it. */
  static void checkIntegrity()
  {
    Playlist current = Audio616908_PlaylistManager.getCurrentPlaylist();
    if (current != null)
      current.repair();
  }

  /** True when the context's track list holds a remote playlist (M3U or PLS) to expand. */
  static boolean isExpandable(Context context)
  {
    Resources resources = context.getResources();
    // The array is looked up by name: a context class named MainActivity reads array
    // MainActivity_track_files, and getIdentifier returns 0 when there is none.
    int filesResId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_files", "array", context.getPackageName());
    if (filesResId == 0)
      return false;
    for (String file : resources.getStringArray(filesResId))
    {
      if (isRemotePlaylist(file))
        return true;
    }
    return false;
  }

  static boolean isRemotePlaylist(String uri)
  {
    if ((uri == null) || !(uri.startsWith("http://") || uri.startsWith("https://")))
      return false;
    // The extension is tested on AudioItem.getBaseUri's result lowercased, so .M3U and .PLS match
    // too.
    String path = AudioItem.getBaseUri(uri).toLowerCase();
    return path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
  }

  static ArrayList<AudioItem> itemsFromArrays(String[] files, String[] titles, String[] descriptions, String[] types)
  {
    ArrayList<AudioItem> list = new ArrayList<AudioItem>();
    // files sets the count; titles, descriptions or types that run short give "", "" and FILE, and
    // surplus entries are ignored.
    for (int i = 0; i < files.length; i++)
    {
      String title = (i < titles.length) ? titles[i] : "";
      String description = (i < descriptions.length) ? descriptions[i] : "";
      // valueOf throws IllegalArgumentException for a string that names no AudioItem.Type
      // constant.
      AudioItem.Type trackType = (i < types.length) ? AudioItem.Type.valueOf(types[i]) : AudioItem.Type.FILE;
      list.add(new AudioItem(files[i], title, description, trackType));
    }
    return list;
  }

  /** Builds a playlist from settings and, for Source.ARRAYS, the four track arrays. */
  public static class Builder
  {
    public enum Source { ARRAYS }

    private ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    public String id;
    public String name;
    public Type type = Type.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public Source source;

    /** The context the arrays come from; the caller reads them and hands them to setTracks. */
    public Builder(Context context) {}

    public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      tracks = itemsFromArrays(files, titles, descriptions, types);
    }

    public Playlist build()
    {
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.type = type;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.ownerClassName = ownerClassName;
      // Copied, so the playlist's list is separate from the builder's; position stays -1 with no
      // track selected.
      playlist.items = new ArrayList<AudioItem>(tracks);
      // Shuffling with nothing selected leaves shufflePosition -1, so the first next call plays
      // the order's first entry.
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
      return playlist;
    }
  }

  /**
   * Reads and writes a playlist as JSON, with the time it was saved. Loading a file that isn't
   * there throws FileNotFoundException.
   */
  public static class Storage
  {
    public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Public and volatile so another thread can set CANCELLED, which load checks after each read.
     */
    public volatile State state = State.PENDING;
    public long savedAtMillis;
    Playlist playlist;

    public Storage() {}

    public Storage(Playlist playlist) { this.playlist = playlist; }

    public boolean isCancelled() { return state == State.CANCELLED; }

    public void load(Context context, String filename) throws IOException
    {
      state = State.RUNNING;
      InputStream in = context.openFileInput(filename);
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while (((count = in.read(buffer)) != -1) && !isCancelled())
          bytes.write(buffer, 0, count);
        // A cancelled load returns normally with playlist unchanged and state CANCELLED, so
        // callers must check isCancelled, not expect an exception.
        if (isCancelled())
          return;
        // fromJson assigns playlist only once every field has parsed, so a failure part-way leaves
        // the previous playlist in place.
        fromJson(new JSONObject(bytes.toString("UTF-8")));
        state = State.FINISHED;
      }
      catch (JSONException e)
      {
        state = State.FAILED;
        // Malformed JSON and missing required keys both end here, with state FAILED before the
        // IOException.
        throw new IOException("Unreadable playlist file " + filename, e);
      }
      finally
      {
        in.close();
      }
    }

    public void write(DataOutputStream out) throws IOException
    {
      try
      {
        // The stream is neither flushed nor closed here; that is left to the caller.
        out.write(toJson().toString().getBytes("UTF-8"));
      }
      catch (JSONException e)
      {
        throw new IOException(e);
      }
    }

    private JSONObject toJson() throws JSONException
    {
      JSONObject json = new JSONObject();
      json.put("savedAt", System.currentTimeMillis());
      // put with a null value removes the key, so a null id or name is absent from the file.
      json.put("id", playlist.id);
      json.put("name", playlist.name);
      json.put("type", playlist.type.name());
      json.put("owner", playlist.ownerClassName);
      json.put("assetFolder", playlist.assetFolder);
      json.put("shuffleMode", playlist.shuffleMode.name());
      json.put("repeatMode", playlist.repeatMode.name());
      // Only position is stored; repair rebuilds shufflePosition from it when the Storage
      // constructor runs.
      json.put("position", playlist.position);
      if (playlist.shuffleOrder != null)
        json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items)
      {
        JSONObject jsonItem = new JSONObject();
        jsonItem.put("uri", item.uri);
        jsonItem.put("title", item.title);
        jsonItem.put("description", item.description);
        jsonItem.put("album", item.album);
        jsonItem.put("artist", item.artist);
        jsonItem.put("genre", item.genre);
        jsonItem.put("type", item.type.name());
        items.put(jsonItem);
      }
      json.put("items", items);
      json.put("metadata", new JSONObject(playlist.metadata));
      json.put("extras", new JSONObject(playlist.extras));
      json.put("properties", new JSONObject(playlist.properties));
      json.put("attributes", new JSONObject(playlist.attributes));
      return json;
    }

    private void fromJson(JSONObject json) throws JSONException
    {
      Playlist loaded = new Playlist();
      // savedAt, type, shuffleMode, repeatMode, position, items and each item's uri and type are
      // required; a missing one throws JSONException, which load reports as IOException.
      savedAtMillis = json.getLong("savedAt");
      loaded.id = json.optString("id", null);
      loaded.name = json.optString("name", null);
      loaded.type = Type.valueOf(json.getString("type"));
      // isNull is true for a missing key and for an explicit JSON null; either gives a null owner.
      loaded.ownerClassName = json.isNull("owner") ? null : json.optString("owner", null);
      loaded.assetFolder = json.optString("assetFolder", DEFAULT_ASSET_FOLDER);
      loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      loaded.position = json.getInt("position");
      JSONArray order = json.optJSONArray("shuffleOrder");
      if (order != null)
      {
        loaded.shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < order.length(); i++)
          loaded.shuffleOrder.add(order.getInt(i));
      }
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++)
      {
        JSONObject jsonItem = items.getJSONObject(i);
        // optString with no fallback gives "" for a missing title, description, album, artist or
        // genre.
        AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.optString("title"),
            jsonItem.optString("description"), AudioItem.Type.valueOf(jsonItem.getString("type")));
        item.album = jsonItem.optString("album");
        item.artist = jsonItem.optString("artist");
        item.genre = jsonItem.optString("genre");
        loaded.items.add(item);
      }
      // A missing object becomes an empty map, so these fields are never null after loading.
      loaded.metadata = toMap(json.optJSONObject("metadata"));
      loaded.extras = toMap(json.optJSONObject("extras"));
      loaded.properties = toMap(json.optJSONObject("properties"));
      loaded.attributes = toMap(json.optJSONObject("attributes"));
      playlist = loaded;
    }

    private static Map<String, String> toMap(JSONObject json) throws JSONException
    {
      Map<String, String> map = new HashMap<String, String>();
      if (json != null)
      {
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
          String key = keys.next();
          // getString coerces numbers and booleans, so such values load as text.
          map.put(key, json.getString(key));
        }
      }
      return map;
    }
  }

  /**
   * Builds a playlist from the four track arrays, replacing each remote M3U or PLS entry with the
   * tracks it lists. An entry that can't be fetched is left out and the rest of the list stays.
   */
  public static class Expander
  {
    public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    private static final int TIMEOUT_MILLIS = 10000;

    public volatile State state = State.PENDING;
    /**
     * Optional maps the caller may set before toPlaylist; any left null keeps the playlist's empty
     * map.
     */
    public Map<String, String> metadata;
    public Map<String, String> extras;
    public Map<String, String> properties;
    public Map<String, String> attributes;
    private final String id;
    private final String name;
    /**
     * expand appends here, so calling it twice gathers both calls' tracks.
     */
    private final ArrayList<AudioItem> expanded = new ArrayList<AudioItem>();

    public Expander(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    public boolean isCancelled() { return state == State.CANCELLED; }

    public void cancel() { state = State.CANCELLED; }

    public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      if (isCancelled())
        return this;
      state = State.RUNNING;
      for (AudioItem item : itemsFromArrays(files, titles, descriptions, types))
      {
        // Cancellation is checked between entries; a fetch under way stops reading lines, yet what
        // it parsed is still added to expanded.
        if (isCancelled())
          return this;
        if (isRemotePlaylist(item.uri))
        {
          try
          {
            expanded.addAll(fetch(item.uri));
          }
          catch (IOException e)
          {
            // The entry is left out; the other tracks stay
            e.printStackTrace();
          }
        }
        else
          expanded.add(item);
      }
      if (!isCancelled())
        state = State.FINISHED;
      return this;
    }

    /** The expanded playlist, or null when expanding was cancelled. */
    public Playlist toPlaylist()
    {
      // PENDING and RUNNING also return null, so only a finished expand yields a playlist.
      if (state != State.FINISHED)
        return null;
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.items = new ArrayList<AudioItem>(expanded);
      // Unlike the item list, these maps are handed over by reference.
      if (metadata != null)
        playlist.metadata = metadata;
      if (extras != null)
        playlist.extras = extras;
      if (properties != null)
        playlist.properties = properties;
      if (attributes != null)
        playlist.attributes = attributes;
      return playlist;
    }

    private ArrayList<AudioItem> fetch(String playlistUri) throws IOException
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(playlistUri).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      try
      {
        // Anything but 200 is an IOException, which expand catches, skipping this entry.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        ArrayList<String> lines = new ArrayList<String>();
        String line;
        while (((line = reader.readLine()) != null) && !isCancelled())
          lines.add(line.trim());
        // The format is chosen by extension alone: .pls goes to parsePls, and .m3u and .m3u8 to
        // parseM3u.
        return AudioItem.getBaseUri(playlistUri).toLowerCase().endsWith(".pls")
            ? parsePls(playlistUri, lines) : parseM3u(playlistUri, lines);
      }
      finally
      {
        connection.disconnect();
      }
    }

    /** "#EXTINF:seconds,title" names the entry on the next line; other # lines are comments. */
    private static ArrayList<AudioItem> parseM3u(String playlistUri, ArrayList<String> lines) throws IOException
    {
      ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
      String title = null;
      for (String line : lines)
      {
        if (line.startsWith("#EXTINF:"))
        {
          int comma = line.indexOf(',');
          // The title is the text after the first comma; with no comma it is null, and track falls
          // back to the file name.
          title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
        }
        else if ((line.length() > 0) && !line.startsWith("#"))
        {
          tracks.add(track(playlistUri, line, title));
          // Reset so a title applies only to the entry right after its #EXTINF line.
          title = null;
        }
      }
      return tracks;
    }

    /** "FileN=uri" and "TitleN=title" pairs, in the order of N. */
    private static ArrayList<AudioItem> parsePls(String playlistUri, ArrayList<String> lines) throws IOException
    {
      // TreeMap keeps entries sorted by number, so File2 written before File1 still yields File1
      // first.
      Map<Integer, String> files = new java.util.TreeMap<Integer, String>();
      Map<Integer, String> titles = new HashMap<Integer, String>();
      for (String line : lines)
      {
        int equals = line.indexOf('=');
        if (equals < 0)
          continue;
        // Lowercased, so File1 and file1 both match; for a repeated number the later line wins.
        String key = line.substring(0, equals).toLowerCase();
        String value = line.substring(equals + 1).trim();
        try
        {
          // Keys such as NumberOfEntries match neither prefix; a key like filex fails parseInt and
          // the catch skips it.
          if (key.startsWith("file"))
            files.put(Integer.parseInt(key.substring(4)), value);
          else if (key.startsWith("title"))
            titles.put(Integer.parseInt(key.substring(5)), value);
        }
        catch (NumberFormatException e)
        {
          // Not an entry line
        }
      }
      ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
      for (Map.Entry<Integer, String> file : files.entrySet())
        tracks.add(track(playlistUri, file.getValue(), titles.get(file.getKey())));
      return tracks;
    }

    /** Entries are resolved against the playlist's own uri, so relative names work. */
    private static AudioItem track(String playlistUri, String entry, String title) throws IOException
    {
      String uri = new URL(new URL(playlistUri), entry).toString();
      if ((title == null) || (title.length() == 0))
        title = uri.substring(uri.lastIndexOf('/') + 1);
      return new AudioItem(uri, title, "", AudioItem.Type.FILE);
    }
  }
}
