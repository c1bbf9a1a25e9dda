package com.fennorex.cleanbandit.music;

/** SKELETON: the cache records by track uri (issue 6 fills it in). */
public class AudioCacheMap
{
  public interface ItemDeleteListener
  {
    void onItemDeleted(String key, String path, boolean success);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  ItemDeleteListener deleteListener;
  AudioCacheStatusListener.StatusCallback statusCallback;

  public AudioCacheMap(ItemDeleteListener deleteListener) { this.deleteListener = deleteListener; }

  public boolean hasItem(String key) { return false; }
  public boolean hasFile(String key) { return false; }
  public CacheItem getCacheItem(String key) { return CacheItem.empty(); }
  public CacheItem.CacheItemState getState(String key) { return CacheItem.CacheItemState.NONE; }
  public void setState(String key, CacheItem.CacheItemState state) {}
  public void setPersisted(String key, boolean persisted) {}
  public void setProgress(String key, int progress) {}
  public void setPath(String key, String path) {}
  public String getFilePath(String key) { return ""; }
  public String getDirectory() { return ""; }
  public String generatePath(String key) { return ""; }
  public void mergeFrom(AudioCacheMap other) {}
}
