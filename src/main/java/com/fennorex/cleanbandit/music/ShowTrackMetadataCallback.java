package com.fennorex.cleanbandit.music;

final class ShowTrackMetadataCallback implements TrackMetadataCallback
{
  final Audio616908 audio;
  final AudioItem item;

  ShowTrackMetadataCallback(Audio616908 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata trackMetadata)
  {
    // The progress dialog closes first, and the fields are set before the track info dialog is
    // shown, so it opens with the new values.
    audio.removeDialog(Audio616908.DIALOG_GETTING_TRACK_INFO);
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
    audio.showDialog(Audio616908.DIALOG_TRACK_INFO);
  }
}
