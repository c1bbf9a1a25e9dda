package com.fennorex.cleanbandit.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: an asset from the playlist's asset folder, a
 * file the audio cache holds, else the track's URL. Started with the PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT actions and bound for its state; every change goes out as a local broadcast. When a
 * track ends the playlist's repeat and shuffle rules pick the next one.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  public enum State { Stopped, Preparing, Playing, Paused }

  static final String ACTION_PLAY = "com.fennorex.cleanbandit.music.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.fennorex.cleanbandit.music.audio.action.PAUSE";
  static final String ACTION_STOP = "com.fennorex.cleanbandit.music.audio.action.STOP";
  static final String ACTION_PREVIOUS = "com.fennorex.cleanbandit.music.audio.action.PREVIOUS";
  static final String ACTION_NEXT = "com.fennorex.cleanbandit.music.audio.action.NEXT";
  static final String EXTRA_TRACK_INDEX = "com.fennorex.cleanbandit.music.extra.TRACK_INDEX";
  static final String EXTRA_PLAYLIST_ID = "com.fennorex.cleanbandit.music.extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fennorex.cleanbandit.music.extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_TITLE = "com.fennorex.cleanbandit.music.extra.TITLE";
  static final String BROADCAST_STATE_CHANGED = "com.fennorex.cleanbandit.music.broadcast.STATE_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fennorex.cleanbandit.music.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "com.fennorex.cleanbandit.music.broadcast.POSITION_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "com.fennorex.cleanbandit.music.broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = "com.fennorex.cleanbandit.music.broadcast.ERROR";
  static final String EXTRA_STATE = "com.fennorex.cleanbandit.music.extra.STATE";
  static final String EXTRA_PLAYER_TYPE = "com.fennorex.cleanbandit.music.extra.PLAYER_TYPE";
  static final String EXTRA_NOW_PLAYING_TEXT = "com.fennorex.cleanbandit.music.extra.NOW_PLAYING_TEXT";
  static final String EXTRA_SEEK_POSITION = "com.fennorex.cleanbandit.music.extra.SEEK_POSITION";
  static final String EXTRA_ERROR_MESSAGE = "com.fennorex.cleanbandit.music.extra.ERROR_MESSAGE";

  /** How often a track that failed while playing is prepared again before the error is reported. */
  static final int MAX_RETRIES = 1;

  /** The running service, for the playlist manager's static calls. */
  private static volatile AudioService instance;

  /** Errors met by the current track so far; a client resets it when the user picks a track. */
  public int retryCount;

  private Playlist playlist;
  private State state = State.Stopped;
  MediaPlayer player;
  /** The track in the player: it stays when the playlist's current index moves on. */
  private AudioItem item;
  private boolean streaming;
  /** A PLAY that waits for its playlist to be loaded: the list's id, the track and its title. */
  private boolean autoPlay;
  private String pendingPlaylistId;
  private int pendingIndex;
  private String pendingTitle;

  /** Called on the manager's worker thread with a playlist it has loaded. */
  public static void onPlaylistLoaded(final Playlist loaded)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        AudioService service = instance;
        if (service != null)
          service.playLoaded(loaded);
      }
    });
  }

  /** Called on the manager's worker thread with a playlist it has expanded: a loaded list too. */
  public static void onPlaylistExpanded(Playlist playlist) { onPlaylistLoaded(playlist); }

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
  }

  @Override
  public void onDestroy()
  {
    release();
    if (instance == this)
      instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

  /** START asks for nothing more than a running service; the other actions drive the player. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = (intent != null) ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action))
      play(intent);
    else if (ACTION_PAUSE.equals(action))
      pause();
    else if (ACTION_STOP.equals(action))
      stop();
    else if (ACTION_PREVIOUS.equals(action))
    {
      if (playlist != null)
        startTrack(playlist.previous());
    }
    else if (ACTION_NEXT.equals(action))
    {
      if (playlist != null)
        startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
    }
    return START_NOT_STICKY;
  }

  public State getState() { return state; }

  public Playlist getPlaylist() { return playlist; }

  /** Takes the list as it is (not a copy), so the client sees the index move. */
  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    if (playlist != null)
      playlist.playerState = state;
  }

  /** False drops a PLAY that waits for its playlist. */
  public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

  public String getPlayAction() { return ACTION_PLAY; }
  public String getPauseAction() { return ACTION_PAUSE; }
  public String getStopAction() { return ACTION_STOP; }
  public String getPreviousAction() { return ACTION_PREVIOUS; }
  public String getNextAction() { return ACTION_NEXT; }
  public boolean isPlaying() { return state == State.Playing; }
  public boolean isPaused() { return state == State.Paused; }
  public boolean isStopped() { return state == State.Stopped; }

  /** A prepared track is in the player: it has a position and a duration. */
  public boolean isTrackLoaded() { return (player != null) && ((state == State.Playing) || (state == State.Paused)); }

  /** Playing a remote track from its URL, not from the cache. */
  public boolean isStreaming() { return streaming && isPlaying(); }

  public int getCurrentPosition() { return isTrackLoaded() ? player.getCurrentPosition() : -1; }

  public int getDuration() { return isTrackLoaded() ? player.getDuration() : -1; }

  public String getNowPlayingText() { return (item != null) ? item.title : ""; }

  public AudioItem getCurrentItem() { return item; }

  public void seekTo(int millis)
  {
    if (!isTrackLoaded())
      return;
    player.seekTo(millis);
    Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
    intent.putExtra(EXTRA_SEEK_POSITION, millis);
    send(intent);
  }

  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    if (playlist != null)
      playlist.repeatMode = mode;
  }

  public Playlist.RepeatMode getRepeatMode() { return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

  public Playlist.ShuffleMode getShuffleMode() { return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

  /**
   * Plays TRACK_INDEX (else the current track, else the first). A list named by PLAYLIST_ID that
   * isn't held is asked for with PLAYLIST_LOAD_INTENT and played when it arrives.
   */
  private void play(Intent intent)
  {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
    {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if (loadIntent == null)
        return;
      pendingPlaylistId = playlistId;
      pendingIndex = index;
      pendingTitle = intent.getStringExtra(EXTRA_TITLE);
      autoPlay = true;
      try
      {
        loadIntent.send();
      }
      catch (PendingIntent.CanceledException e)
      {
        autoPlay = false;
      }
      return;
    }
    autoPlay = false;
    if (playlist == null)
      return;
    if (!playlist.isValidIndex(index))
      index = Math.max(playlist.getCurrentIndex(), 0);
    playIndex(index);
  }

  /** The track that is paused resumes and the one playing goes on; any other starts. */
  private void playIndex(int index)
  {
    if ((state != State.Stopped) && AudioItem.isSameTrack(playlist.getItem(index), item))
    {
      playlist.setCurrentIndex(index);
      if (state == State.Paused)
      {
        player.start();
        setState(State.Playing);
      }
      return;
    }
    startTrack(index);
  }

  /** Plays the wanted track of a loaded list; its title finds it when the list has changed. */
  private void playLoaded(Playlist loaded)
  {
    if (!autoPlay || (loaded == null) || !ObjectUtils.equal(loaded.id, pendingPlaylistId))
      return;
    autoPlay = false;
    int index = pendingIndex;
    AudioItem wanted = loaded.getItem(index);
    if ((pendingTitle != null) && ((wanted == null) || !pendingTitle.equals(wanted.title)))
    {
      for (int i = 0; i < loaded.size(); i++)
      {
        if (pendingTitle.equals(loaded.getItem(i).title))
        {
          index = i;
          break;
        }
      }
    }
    setPlaylist(loaded);
    if (loaded.isValidIndex(index))
      startTrack(index);
  }

  private void pause()
  {
    if (state != State.Playing)
      return;
    player.pause();
    setState(State.Paused);
  }

  /** Starts the track at index from its beginning; -1 (no track there) leaves things as they are. */
  private void startTrack(int index)
  {
    if ((playlist == null) || !playlist.isValidIndex(index))
      return;
    playlist.setCurrentIndex(index);
    item = playlist.getItem(index);
    retryCount = 0;
    send(broadcast(BROADCAST_TRACK_CHANGED));
    prepare();
  }

  private void prepare()
  {
    release();
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try
    {
      setSource(player, item);
      player.prepareAsync();
    }
    catch (IOException e)
    {
      fail();
      return;
    }
    setState(State.Preparing);
    sendNowPlayingText();
  }

  private void setSource(MediaPlayer mediaPlayer, AudioItem track) throws IOException
  {
    streaming = false;
    if (track.isAsset())
    {
      String folder = playlist.assetFolder;
      AssetFileDescriptor fd = getAssets().openFd(((folder == null) || (folder.length() == 0)) ? track.uri : folder + "/" + track.uri);
      try
      {
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      }
      finally
      {
        fd.close();
      }
      return;
    }
    AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
    if ((cache != null) && cache.hasFile(track.uri))
    {
      String path = cache.getFilePath(track.uri);
      if (new File(path).exists())
      {
        mediaPlayer.setDataSource(path);
        return;
      }
    }
    streaming = track.isRemote();
    mediaPlayer.setDataSource(track.uri);
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer)
  {
    mediaPlayer.start();
    setState(State.Playing);
  }

  /** The playlist picks what follows: the same track, the next, the first again, or none. */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer)
  {
    int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
    if (next == -1)
      stop();
    else
      startTrack(next);
  }

  /** The track is prepared again up to MAX_RETRIES times, then playback stops with the error. */
  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
  {
    if (retryCount < MAX_RETRIES)
    {
      retryCount++;
      prepare();
    }
    else
      fail();
    return true;
  }

  /** Stops and tells why; the message is the last word, so it stays in the client's title. */
  private void fail()
  {
    String message = getString(R.string.error_playing_track, item.title);
    stopPlayback();
    Intent intent = broadcast(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    send(intent);
  }

  private void stop()
  {
    stopPlayback();
    sendNowPlayingText();
    stopSelf();
  }

  private void stopPlayback()
  {
    release();
    item = null;
    streaming = false;
    setState(State.Stopped);
  }

  private void release()
  {
    if (player != null)
    {
      player.release();
      player = null;
    }
  }

  private void setState(State newState)
  {
    state = newState;
    if (playlist != null)
      playlist.playerState = newState;
    Intent intent = broadcast(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
    send(intent);
  }

  private void sendNowPlayingText()
  {
    Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
    send(intent);
  }

  private static Intent broadcast(String action)
  {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  private void send(Intent intent) { LocalBroadcastManager.getInstance(this).sendBroadcast(intent); }
}
