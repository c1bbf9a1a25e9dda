/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent at a
 * time. Results go out as local broadcasts. Each step's status is committed to SharedPreferences,
 * so the static getStatus-based queries can read it from other components. A loaded or expanded
 * playlist is stored in a static field, and that field is the input for later EXPAND and SAVE
 * requests. CANCEL is handled on the main thread in onStartCommand by setting flags that the
 * worker checks after loading or expanding.
 */
package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616908_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are written by the worker thread and read by onStartCommand and onDestroy on the
   * main thread, so they are volatile.
   */
  private volatile Playlist.Storage playlistIo;
  private volatile Playlist.Expander playlistExpander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This field is shared by every instance of the service and outlives any single one. It is set
   * after a successful load or expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio616908_PlaylistManager() { super("Audio616908_PlaylistManager"); }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.example.cleanbandit.music.Audio616908.PlaylistManager.action.LOAD", null, context, Audio616908_PlaylistManager.class);
    intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
    // accepted.
    intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.MAX_AGE_MILLISECS",  0L);
    return intent;
  }

  /**
   * Returns a playlist only when the file loads and passes the age check. If storage was cancelled
   * or failed, it returns null without setting a new status.
   */
  private Playlist loadPlaylist(String filename, long maxAgePlaylist)
  {
    playlistIo = new Playlist.Storage();
    if (playlistIo == null)
      return null;

    Playlist playlist = null;
    try
    {
      long nowMillis = System.currentTimeMillis();
      playlistIo.load(this, filename);
      if (!playlistIo.isCancelled() && playlistIo.state != Playlist.Storage.State.FAILED)
      {
        long ageMillis = nowMillis - playlistIo.savedAtMillis;
        // For example, with maxAge 1000 a file saved 500 ms ago is FRESH and one saved 2000 ms ago
        // is STALE. A save time in the future makes the age negative, which is also STALE unless
        // maxAge is 0 or less.
        if ((maxAgePlaylist <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgePlaylist)))
        {
          playlist = new Playlist(playlistIo, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else
          setStatus(PlaylistStatus.STALE);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Reads the last committed status, or UNKNOWN if none was ever stored. Enum.valueOf throws
   * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.example.cleanbandit.music.Audio616908.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS"))
    {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * Every action and broadcast name this service uses starts with this prefix.
   */
  public static String getActionPrefix() { return "com.example.cleanbandit.music.Audio616908.PlaylistManager."; }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio616908_PlaylistManager.currentPlaylist = playlist; }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null or empty filename, or a null playlist, fails before any file is opened. The error
    // broadcast then carries ERROR_SAVING.
    if (((playlist == null) || (filename == null)) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    playlistIo = new Playlist.Storage(playlist);
    if (playlistIo == null)
      return;

    try
    {
      DataOutputStream dataOut = null;
      try
      {
        playlistIo.state = Playlist.Storage.State.RUNNING;
        // openFileOutput in MODE_PRIVATE replaces any existing file with the same name in
        // app-private storage.
        dataOut = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
        playlistIo.write(dataOut);
        playlistIo.state = Playlist.Storage.State.FINISHED;
      }
      catch (IOException e)
      {
        playlistIo.state = Playlist.Storage.State.FAILED;
        throw e;
      }
      finally
      {
        // Flush and close run even when the write fails, and close even when flush fails. An
        // exception thrown here replaces the one from write.
        if (dataOut != null)
        {
          try
          {
            dataOut.flush();
          }
          finally
          {
            dataOut.close();
          }
        }
      }

      // The status becomes SAVED, and the broadcast is sent, only after write, flush and close
      // have all succeeded.
      setStatus(PlaylistStatus.SAVED);

      Intent intent = new Intent();

      intent.setAction("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    // This point is reached only through the IOException catch above.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a getStatus call made after this returns already sees the
   * new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    SharedPreferences prefs = getSharedPreferences("com.example.cleanbandit.music.Audio616908.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString("STATUS", status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * The current status name tells receivers which operation failed and why, for example NOT_FOUND
   * or CANCELLED_EXPANDING.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return Audio616908_PlaylistManager.currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // IntentService calls onCreate before delivering any intent, so broadcastManager is set before
    // onHandleIntent uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save is running, the storage object is not marked cancelled, so the write in
    // progress is left to finish.
    if (status != PlaylistStatus.SAVING)
    {
      if ((playlistIo != null) && ((playlistIo.state == Playlist.Storage.State.PENDING) || (playlistIo.state == Playlist.Storage.State.RUNNING)))
        playlistIo.state = Playlist.Storage.State.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.state == Playlist.Expander.State.PENDING) || (playlistExpander.state == Playlist.Expander.State.RUNNING)))
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.example.cleanbandit.music.Audio616908.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME");
        // If the extra is missing, this default caps the accepted age. Intents from
        // createLoadIntent pass 0, which accepts any age.
        long maxAgePlaylist = intent.getLongExtra("com.example.cleanbandit.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgePlaylist);
          // Catches a CANCEL handled by onStartCommand while loadPlaylist ran, whether through the
          // instance flag or through the storage or expander state.
          if ((cancelled) || ((playlistIo != null) && (playlistIo.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent bcIntent = new Intent();
                bcIntent.setAction("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_LOADED");
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast goes out, so receivers calling
                // getCurrentPlaylist see the new playlist.
                Audio616908_PlaylistManager.currentPlaylist = playlist;
                bcIntent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME", filename);
                bcIntent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(bcIntent);
              }

              return;
            }

            Intent bcIntent = new Intent();
            bcIntent.setAction("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status at this point tells receivers why nothing was loaded, for example STALE
            // or NOT_FOUND.
            bcIntent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.STATUS", status.name());
            bcIntent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(bcIntent);
          }
        }
      }
      else
      {
        if ("com.example.cleanbandit.music.Audio616908.PlaylistManager.action.EXPAND".equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);

          // EXPAND works on whatever playlist an earlier LOAD or setCurrentPlaylist left. Without
          // one, it reports ERROR_EXPANDING with no IDs.
          Playlist playlist = currentPlaylist;
          if (playlist != null)
          {
            Playlist expandedPlaylist = null;
            String playlistId = playlist.id;
            // Each resource ID defaults to 0 when its extra is missing.
            int filesResId = intent.getIntExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.example.cleanbandit.music.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.example.cleanbandit.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.example.cleanbandit.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME");
            // A save is requested only when the filename is not empty and the flag is true. A null
            // filename still passes this check, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfter = (!"".equals(filename)) && (intent.getBooleanExtra("com.example.cleanbandit.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
            }
            else if (playlist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                this.playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
                if (playlistExpander != null)
                {
                  String[] filenames = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The expander takes the source playlist's metadata, extras, properties and
                  // attributes, so the expanded playlist keeps them.
                  playlistExpander.metadata = playlist.metadata;
                  playlistExpander.extras = playlist.extras;
                  playlistExpander.properties = playlist.properties;
                  playlistExpander.attributes = playlist.attributes;
                  expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                }
              }
            }

            // Checked after expansion because a CANCEL arriving during expand() only flags the
            // expander.
            if ((playlistExpander != null) && (playlistExpander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else
            {
              if (expandedPlaylist != null)
              {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                {
                  Intent bcIntent = new Intent();
                  bcIntent.setAction("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  Audio616908_PlaylistManager.currentPlaylist = expandedPlaylist;
                  bcIntent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  broadcastManager.sendBroadcast(bcIntent);
                }

                // When saveAfter is set, a save runs after the EXPANDED status and broadcast, and
                // its status replaces EXPANDED.
                if (saveAfter)
                  savePlaylist(expandedPlaylist, filename);
              }
              else
              {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
              }
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else
        {
          if ("com.example.cleanbandit.music.Audio616908.PlaylistManager.action.SAVE".equals(action))
          {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME");
            // Saves the current playlist. If none was loaded or expanded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
          }
          // CANCEL is handled in onStartCommand.
        }
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
   * is still busy. The CANCEL intent is then queued as well, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.example.cleanbandit.music.Audio616908.PlaylistManager.action.CANCEL".equals(action))
      {
        // Nothing resets this flag, so any LOAD or EXPAND handled later by this same instance
        // reports a cancellation.
        cancelled = true;
        if (playlistIo != null)
          playlistIo.state = Playlist.Storage.State.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
