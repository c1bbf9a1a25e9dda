package com.fennorex.cleanbandit.music;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of the audio cache by track uri, with their files in the cache folder on external
 * storage. Changes of a record's state or saved flag go to statusCallback; a cached file that a
 * merge leaves without a record is deleted and reported to deleteListener. A cache file is plain
 * UTF-8 text: a header line, then a line a record with key, path, saved, progress and state
 * separated by tabs. Safe to use from several threads.
 */
public class AudioCacheMap
{
  public interface ItemDeleteListener
  {
    void onItemDeleted(String key, String path, boolean success);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);
  private static final String HEADER = "audio_cache 1";

  ItemDeleteListener deleteListener;
  AudioCacheStatusListener.StatusCallback statusCallback;
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

  public AudioCacheMap(ItemDeleteListener deleteListener) { this.deleteListener = deleteListener; }

  public synchronized boolean hasItem(String key) { return items.containsKey(key); }

  /** True when the record says its file is saved; whether the file is still there is not checked. */
  public synchronized boolean hasFile(String key) { return getCacheItem(key).hasFile(); }

  public synchronized CacheItem getCacheItem(String key)
  {
    CacheItem item = items.get(key);
    return (item != null) ? item : CacheItem.empty();
  }

  public synchronized CacheItem.CacheItemState getState(String key) { return getCacheItem(key).state; }

  public void setState(String key, CacheItem.CacheItemState state)
  {
    synchronized (this)
    {
      CacheItem item = item(key);
      if (item.state == state)
        return;
      item.state = state;
    }
    changed(key, state);
  }

  public void setPersisted(String key, boolean persisted)
  {
    CacheItem.CacheItemState state;
    synchronized (this)
    {
      CacheItem item = item(key);
      if (item.saved == persisted)
        return;
      item.saved = persisted;
      state = item.state;
    }
    changed(key, state);
  }

  public synchronized void setProgress(String key, int progress) { item(key).progress = progress; }

  public synchronized void setPath(String key, String path) { item(key).path = path; }

  public synchronized String getFilePath(String key) { return getCacheItem(key).path; }

  public String getDirectory()
  {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.fennorex.cleanbandit.music/cache/audio").getPath();
  }

  /**
   * A path in the cache folder named after the uri's last segment, keeping its extension, with a
   * number added while the name belongs to another record or to a file of no record.
   */
  public synchronized String generatePath(String key)
  {
    String name = Uri.parse(key).getLastPathSegment();
    name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    int dot = name.lastIndexOf('.');
    String base = (dot > 0) ? name.substring(0, dot) : name;
    String extension = (dot > 0) ? name.substring(dot) : "";
    if (base.length() == 0)
      base = "audio";
    File file = new File(getDirectory(), base + extension);
    for (int number = 1; isTaken(file.getPath(), key); number++)
      file = new File(getDirectory(), base + "-" + number + extension);
    return file.getPath();
  }

  private boolean isTaken(String path, String key)
  {
    for (CacheItem item : items.values())
    {
      if (path.equals(item.path))
        return !key.equals(item.fileName);
    }
    return new File(path).exists();
  }

  /**
   * Takes the records of other, which are the newer ones. A record of this map stays only when it
   * has a file and other's has none; when other's record has another file, this one's is deleted.
   */
  public void mergeFrom(AudioCacheMap other)
  {
    List<CacheItem> replaced = new ArrayList<CacheItem>();
    for (CacheItem theirs : other.snapshot())
    {
      synchronized (this)
      {
        CacheItem mine = items.get(theirs.fileName);
        if ((mine != null) && mine.hasFile() && !theirs.hasFile())
          continue;
        if ((mine != null) && mine.hasFile() && !mine.path.equals(theirs.path))
          replaced.add(mine);
        items.put(theirs.fileName, theirs);
      }
    }
    for (final CacheItem item : replaced)
    {
      new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
      {
        public void onComplete(boolean success)
        {
          if (deleteListener != null)
            deleteListener.onItemDeleted(item.fileName, item.path, success);
        }
      }).execute(item.path);
    }
  }

  private synchronized List<CacheItem> snapshot() { return new ArrayList<CacheItem>(items.values()); }

  /** Writes the records to the file, replacing it. */
  public synchronized void writeTo(File file) throws IOException
  {
    Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    try
    {
      writer.write(HEADER + "\n");
      for (CacheItem item : items.values())
        writer.write(item.fileName + "\t" + item.path + "\t" + item.saved + "\t" + item.progress + "\t" + item.state.name() + "\n");
    }
    finally
    {
      writer.close();
    }
  }

  /** Reads a map written by writeTo; throws FileNotFoundException when the file is absent. */
  static AudioCacheMap readFrom(File file, ItemDeleteListener deleteListener) throws IOException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    try
    {
      if (!HEADER.equals(reader.readLine()))
        throw new IOException("Not an audio cache file: " + file);
      AudioCacheMap map = new AudioCacheMap(deleteListener);
      String line;
      while ((line = reader.readLine()) != null)
      {
        String[] fields = line.split("\t", -1);
        if (fields.length != 5)
          throw new IOException("Bad record in " + file + ": " + line);
        CacheItem item = new CacheItem(fields[0]);
        item.path = fields[1];
        item.saved = Boolean.parseBoolean(fields[2]);
        try
        {
          item.progress = Integer.parseInt(fields[3]);
          item.state = CacheItem.CacheItemState.valueOf(fields[4]);
        }
        catch (IllegalArgumentException e)
        {
          throw new IOException("Bad record in " + file + ": " + line, e);
        }
        map.items.put(item.fileName, item);
      }
      return map;
    }
    finally
    {
      reader.close();
    }
  }

  private CacheItem item(String key)
  {
    CacheItem item = items.get(key);
    if (item == null)
    {
      item = new CacheItem(key);
      items.put(key, item);
    }
    return item;
  }

  private void changed(String key, CacheItem.CacheItemState state)
  {
    AudioCacheStatusListener.StatusCallback callback = statusCallback;
    if (callback != null)
      callback.onStatusChanged(key, state);
  }
}
