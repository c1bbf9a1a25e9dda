package com.fennorex.cleanbandit.music;

/** Sets the records of the audio cache. */
public interface AudioCacheStatusListener
{
  /** Told of every change of a record's state. */
  interface StatusCallback
  {
    void onStatusChanged(String key, CacheItem.CacheItemState state);
  }

  void setItemPersisted(String key, boolean persisted);

  void setItemProgress(String key, int progress);

  void setItemState(String key, CacheItem.CacheItemState state);
}
