package com.fennorex.cleanbandit.music;

/** SKELETON: one record of the audio cache, keyed by the track's uri (issue 6 fills it in). */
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

  public static CacheItem empty() { return EMPTY; }
}
