package com.fennorex.cleanbandit.music;

final class Audio616908$17 implements TrackMetadataCallback
{
  final Audio616908 audio;
  final AudioItem item;

  Audio616908$17(Audio616908 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata trackMetadata)
  {
    // Dialog 3 and the progress indicator close first, and the fields are set before
    // showDialog(2), so the dialog opens with the new values.
    audio.removeDialog(3);
    audio.dismissProgress();
    audio.trackInfoTitle = item.title;
    // Null metadata still shows the title and description, with artist, album and year blank.
    if (trackMetadata != null)
    {
      audio.trackInfoArtist = trackMetadata.artist;
      audio.trackInfoAlbum = trackMetadata.album;
      audio.trackInfoYear = trackMetadata.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoDisplay();
    audio.trackInfoShowing = true;
    audio.resetTrackInfoState();
    audio.showDialog(2);
  }
}
