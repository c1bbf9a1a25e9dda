package com.fennorex.cleanbandit.music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: plays a playlist's tracks with MediaPlayer (issue 4 fills it in). */
public class AudioService extends Service
{
  public enum State { Stopped, Preparing, Playing, Paused }

  public int retryCount;

  public static void onPlaylistLoaded(Playlist playlist) {}

  public static void onPlaylistExpanded(Playlist playlist) {}

  @Override
  public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

  public State getState() { return State.Stopped; }
  public Playlist getPlaylist() { return null; }
  public void setPlaylist(Playlist playlist) {}
  public void setAutoPlay(boolean autoPlay) {}
  public String getPlayAction() { return "com.fennorex.cleanbandit.music.audio.action.PLAY"; }
  public String getPauseAction() { return "com.fennorex.cleanbandit.music.audio.action.PAUSE"; }
  public String getStopAction() { return "com.fennorex.cleanbandit.music.audio.action.STOP"; }
  public String getPreviousAction() { return "com.fennorex.cleanbandit.music.audio.action.PREVIOUS"; }
  public String getNextAction() { return "com.fennorex.cleanbandit.music.audio.action.NEXT"; }
  public boolean isPlaying() { return false; }
  public boolean isPaused() { return false; }
  public boolean isStopped() { return true; }
  public boolean isTrackLoaded() { return false; }
  public boolean isStreaming() { return false; }
  public int getCurrentPosition() { return -1; }
  public int getDuration() { return -1; }
  public String getNowPlayingText() { return ""; }
  public AudioItem getCurrentItem() { return null; }
  public void seekTo(int millis) {}
  public void setRepeatMode(Playlist.RepeatMode mode) {}
  public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
  public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
