package com.fennorex.cleanbandit.music;

/** SKELETON (issue 7 fills it in). */
final class TrackInfoFetcher
{
  interface Listener
  {
    void onStatus(String source, int status);

    void onTrackInfo(TrackInfo trackInfo);
  }
}
