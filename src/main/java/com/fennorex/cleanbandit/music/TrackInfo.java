package com.fennorex.cleanbandit.music;

/**
 * What a track info lookup found: a live stream's statistics and the song it plays now.
 * {@link #empty()} is the one instance that holds none, for a track that is not a stream or whose
 * statistics could not be read.
 */
public class TrackInfo
{
  private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;
  /** 1 while the stream has a source feeding it, 0 when it is down. */
  public final int streamStatus;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  /** In kbit/s. */
  public final int bitrate;
  private final String songTitle;

  /** The values in the order of a SHOUTcast v1 statistics page. */
  TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
  {
    this.currentListeners = currentListeners;
    this.streamStatus = streamStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  public static TrackInfo empty() { return EMPTY; }

  /** The song the stream plays now; empty when none is known. */
  public String getSongTitle() { return songTitle; }
}
