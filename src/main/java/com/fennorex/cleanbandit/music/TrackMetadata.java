package com.fennorex.cleanbandit.music;

/** Tags read from a track. */
final class TrackMetadata
{
  String artist;
  String album;
  String year;
}
