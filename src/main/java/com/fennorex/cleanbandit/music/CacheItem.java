package com.fennorex.cleanbandit.music;

/**
 * One record of the audio cache: the track's uri (its key), the path of its cached file, whether
 * that file is saved, the playback progress and the state of its download or playback.
 */
public class CacheItem
{
  public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  private static final CacheItem EMPTY = new CacheItem("");

  public String fileName;
  public String path = "";
  public boolean saved;
  public int progress;
  public CacheItemState state = CacheItemState.NONE;

  public CacheItem(String fileName) { this.fileName = fileName; }

  /** The one record that stands for none; it is never stored in a map. */
  public static CacheItem empty() { return EMPTY; }

  boolean hasFile() { return saved && (path.length() > 0); }
}
