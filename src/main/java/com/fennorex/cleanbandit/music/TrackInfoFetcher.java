package com.fennorex.cleanbandit.music;

/** Names what hears a track info fetch: its status for the source it reads, then the info. */
final class TrackInfoFetcher
{
  private TrackInfoFetcher() {}

  interface Listener
  {
    /** Statuses -1 and -3 tell of a bad source; Audio616908 keeps it as LastBad7Html. */
    void onStatus(String source, int status);

    void onTrackInfo(TrackInfo trackInfo);
  }
}
