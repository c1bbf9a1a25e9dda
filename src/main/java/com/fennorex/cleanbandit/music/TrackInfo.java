package com.fennorex.cleanbandit.music;

/** SKELETON: what a track info lookup found (issue 7 fills it in). */
public class TrackInfo
{
  private static final TrackInfo EMPTY = new TrackInfo();

  public int streamStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  private String songTitle = "";

  public static TrackInfo empty() { return EMPTY; }

  public String getSongTitle() { return songTitle; }
}
