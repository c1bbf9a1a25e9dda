package com.fennorex.cleanbandit.music;

/** Receives the tags read from a track, or null when it has none. */
interface TrackMetadataCallback
{
  void onTrackMetadata(TrackMetadata trackMetadata);
}
