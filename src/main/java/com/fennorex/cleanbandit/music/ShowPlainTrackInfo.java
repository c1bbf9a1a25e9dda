package com.fennorex.cleanbandit.music;

/**
 * Shows only the item's title and description, with the other fields blank, after closing the
 * progress dialog.
 */
final class ShowPlainTrackInfo implements Runnable
{
  final Audio616908 audio;
  final AudioItem item;

  ShowPlainTrackInfo(Audio616908 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(Audio616908.DIALOG_GETTING_TRACK_INFO);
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
    audio.showDialog(Audio616908.DIALOG_TRACK_INFO);
  }
}
