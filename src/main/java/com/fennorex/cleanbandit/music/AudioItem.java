package com.fennorex.cleanbandit.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names an asset under the playlist's asset
 * folder; an http(s) uri is remote.
 */
public class AudioItem implements Parcelable
{
  public enum Type
  {
    FILE,
    LIVE_STREAM;

    public boolean isLiveStream() { return this == LIVE_STREAM; }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

  public String title;
  public String description;
  public String uri;
  public String album = "";
  public String artist = "";
  public String genre = "";
  public Type type;

  public AudioItem(String uri, String title, String description, Type type)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /** One shared item with no uri, for "nothing is playing". */
  public static AudioItem empty() { return EMPTY; }

  public boolean isAsset() { return (uri != null) && (uri.length() > 0) && !uri.contains(":"); }

  public boolean isRemote()
  {
    return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** A remote file can be saved to the cache; a live stream never ends, so it can't. */
  public boolean isDownloadable() { return isRemote() && !type.isLiveStream(); }

  /** Only a remote uri means something to whoever receives a share. */
  public boolean shouldShareUri() { return isRemote(); }

  /** The uri without its query and fragment. Example: "http://h/a.mp3?x=1#t" gives "http://h/a.mp3". */
  public static String getBaseUri(String uri)
  {
    int end = uri.length();
    int query = uri.indexOf('?');
    if (query >= 0)
      end = query;
    int fragment = uri.indexOf('#');
    if ((fragment >= 0) && (fragment < end))
      end = fragment;
    return uri.substring(0, end);
  }

  /** Two items are the same track when their uris name the same file; null matches nothing. */
  public static boolean isSameTrack(AudioItem a, AudioItem b)
  {
    return (a != null) && (b != null) && (a.uri != null) && (b.uri != null)
        && getBaseUri(a.uri).equalsIgnoreCase(getBaseUri(b.uri));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof AudioItem))
      return false;
    AudioItem other = (AudioItem) o;
    return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
        && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
        && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(genre, other.genre)
        && (type == other.type);
  }

  @Override
  public int hashCode() { return (uri != null) ? uri.hashCode() : 0; }

  @Override
  public int describeContents() { return 0; }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(genre);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.genre = in.readString();
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) { return new AudioItem[size]; }
  };
}
