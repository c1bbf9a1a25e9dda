package com.fennorex.cleanbandit.music;

final class ShowTrackInfoListener implements TrackInfoFetcher.Listener
{
  final Audio616908 audio;
  final AudioItem item;

  ShowTrackInfoListener(Audio616908 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStatus(String source, int status)
  {
    // Records the source only for statuses -3 and -1; other statuses leave lastBadSource
    // unchanged.
    if ((status == -3) || (status == -1))
      audio.lastBadSource = source;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.showTrackInfo(item, trackInfo);
  }
}
