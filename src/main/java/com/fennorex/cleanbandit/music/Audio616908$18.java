package com.fennorex.cleanbandit.music;

/**
 * Shows only the item's title and description, with the other fields blank, after closing dialog
 * 3.
 */
final class Audio616908$18 implements Runnable
{
  final Audio616908 audio;
  final AudioItem item;

  Audio616908$18(Audio616908 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.dismissProgress();
    // The state reset runs before the fields are filled, so it cannot clear them.
    audio.resetTrackInfoState();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoDisplay();
    audio.trackInfoShowing = true;
    audio.showDialog(2);
  }
}
