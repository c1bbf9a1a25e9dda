/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with a
 * second binding to AudioCacheService for downloaded copies. The playlist is either built directly
 * from resource arrays or, when expandable, obtained from the Audio616908_PlaylistManager service,
 * whose results arrive as local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop undoes all of it and saves the playlist. When
 * AudioService connects, the activity's playlist field is reconciled with the service's, so the
 * two may end up sharing one instance. Context menu actions set ringtones after storage and
 * write-settings permission steps, share tracks, manage downloads and open a track info dialog
 * filled by background info tasks.
 */
package com.fennorex.cleanbandit.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport and mode buttons, and as the item-click and
 * context-menu listener for PlaylistAdapter rows. The row positions the adapter reports are used
 * as indexes into playlist.
 */
public class Audio616908
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * -1 marks "nothing pending" for both pendingRequestCode and pendingTrackIndex; the two
     * are set and cleared together.
     */
    private static final int PERMISSIONS_REQUEST_NONE = -1;
    /**
     * Request codes 1 to 3 name the sound type being saved. They travel through requestPermissions
     * and come back in onRequestPermissionsResult, where each is mapped to a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_SAVE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SAVE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SAVE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the pending save, so it must stay distinct from the permission codes above.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds the dialog for each id and
     * onPrepareDialog fills it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while each item's
     * own id carries the playlist index of the row it was opened on, so the action and the track
     * travel separately.
     */
    private static final int MENU_SAVE_RINGTONE = 1;
    private static final int MENU_SAVE_NOTIFICATION_SOUND = 2;
    private static final int MENU_SAVE_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PODCAST_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_PODCAST_DOWNLOAD = 12;
    private static final int MENU_PODCAST_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_PODCAST_DELETE = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one reachability checker;
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Broadcast receivers registered with localBroadcastManager. Each is null whenever it is
     * unregistered, which lets onStart register each one exactly once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service binds. The download and delete context actions call it directly
     * when it is set, and otherwise fall back to startService intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started anew on each cache-service connection and cancelled in onStop, so its background
     * loop stops reading this activity's fields.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Non-null once onCreateDialog has inflated the track info layout. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents. fillTrackInfo writes them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog shows each non-empty one. trackInfoScrollY
     * is the dialog's scroll offset and is reset to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is parcelled into
     * the saved state, so onPrepareDialog can start the lookup again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoTask pendingTask;
    /**
     * Compared by isNewHtml to decide whether a live stream's info is fetched. It is restored from
     * the saved state; volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadSource;
    /**
     * True when the playlist comes from the manager's JSON file rather than straight from resource
     * arrays. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready.
     * onServiceConnected and updatePlaylistView consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * configuration change in progress.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh entry; it is null before the menu is built or after the
     * entry is removed. refreshAnimating records a refresh animation requested before the item
     * existed, which onCreateOptionsMenu replays. needRefresh decides whether the entry is kept at
     * all.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needRefresh;
    /**
     * True while the track info dialog should be visible. Its OK button and cancel listener clear
     * it, and onPrepareDialog checks it before filling the dialog.
     */
    boolean trackInfoShowing;
    /**
     * The list shown by the adapter. onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist; after that, changes made through either reference show
     * on both.
     */
    private Playlist playlist;
    private AudioCacheStatusListener cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is absent. It picks
     * the activity title used as the fallback share text.
     */
    int activityIndex = -1;
    private int pendingRequestCode = PERMISSIONS_REQUEST_NONE;
    private int pendingTrackIndex = PERMISSIONS_REQUEST_NONE;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. applyThemeColors recomputes both from the toolbar theme or the
     * palette swatch. The shuffle and repeat indicators use activeColor when on and inactiveColor
     * when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound tracks a live connection. serviceBinding is set as soon as bindService is
     * called, so onStart does not bind a second time before the connection arrives. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches, all starting true. They decide which context menu entries are added and
     * handled, and whether the share entry appears as a toolbar icon.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * The visibility that the next blink tick applies to the current time text; the tick flips it
     * after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. Info task callbacks
     * use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * played once and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles playback when AudioService binds: it refreshes the UI, aligns the activity and
     * service playlists, and starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. The null checks that follow
            // allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused session of this playlist starts the time text blinking straight away,
            // matching what the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist receives ours. A non-empty one is adopted only
                // when isSameAs reports the same list, so a different playlist already in the
                // service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's instance keeps the current index, shuffle order
                        // and player state in step with what the service reports.
                        playlist = servicePlaylist;
                        // Retry count and auto-play are reset whenever the activity installs or
                        // adopts a playlist, so the service handles the next track under fresh
                        // settings.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over the generic pending
                // auto-play. For example, AutoPlayTrack 3 plays index 3 and clears both flags,
                // while a bare pending request plays index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On cache-service binding, switches the service to the shared cache file, asks for this
     * activity's older cache file to be merged into it, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if ("audio_cache.dat".length() > 0) {
                // Three cases are handled: no map loaded yet, a map from an unnamed file, or a map
                // from another named file. In the last case the map is registered and saved under
                // its own name before switching to the shared file.
                if (audioCacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerMap(audioCacheService.currentFileName, audioCacheService.currentMap);
                            audioCacheService.saveFile(audioCacheService.currentFileName);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            // Runs only while isNotFound reports the per-activity file present and that file is
            // not already the current one. AudioCacheLoader is asked to merge the file and then
            // delete it.
            if ("Audio616908_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, "Audio616908_cache.dat")
                    && !"Audio616908_cache.dat".equals(audioCacheService.currentFileName)) {
                // Merge the old per-activity cache file into the shared one
                Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.example.cleanbandit.music.extra.FILENAME", "Audio616908_cache.dat");
                mergeIntent.putExtra("com.example.cleanbandit.music.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(mergeIntent);
            }
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio616908.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text once a second while the service is playing. It reposts
     * itself only while isPlaying holds, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means no position is known; the bar receives -1 and the text shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then album, artist and genre in parentheses
     * separated by commas, then the URI when the item wants it shared. For title "Song", album
     * "A", artist "B" and no genre, the argument is "Song (A, B)". Without a title the URI alone
     * is used; with neither, an empty argument goes into the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String genre = item.genre;
                boolean albumSet = (albumTitle != null && albumTitle.length() > 0);
                boolean artistSet = (artistName != null && artistName.length() > 0);
                boolean genreSet = (genre != null && genre.length() > 0);
                if (albumSet || artistSet || genreSet) {
                    title += " (";
                    if (albumSet) {
                        title += albumTitle;
                        if (artistSet) {
                            title += ", " + artistName;
                        }
                        if (genreSet) {
                            title += ", " + genre;
                        }
                    } else if (artistSet) {
                        title += artistName;
                        if (genreSet) {
                            title += ", " + genre;
                        }
                    } else if (genreSet) {
                        title += genre;
                    }
                    title += ")";
                }
                // When shouldShareUri holds, the address is appended after a space.
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records a sound type and track index. If storage write permission is already held,
     * setRingtone runs at once; otherwise the permission flow starts and its answer lands in
     * onRequestPermissionsResult. The pending pair is cleared on every path that finishes or is
     * refused.
     */
    private void setSoundWithPermission(int requestCode, int contextMenuIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextMenuIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains first. OK requests
            // the permission with the saved code, while Cancel or dismissal drops the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog hands this same listener to both buttons, so
                                // the which argument tells them apart.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio616908.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = PERMISSIONS_REQUEST_NONE;
                                        pendingTrackIndex = PERMISSIONS_REQUEST_NONE;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = PERMISSIONS_REQUEST_NONE;
                                pendingTrackIndex = PERMISSIONS_REQUEST_NONE;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held: the request code is mapped to its RingtoneManager type
            // and the sound is saved directly.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_SAVE_RINGTONE:
                    setRingtone(contextMenuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SAVE_NOTIFICATION_SOUND:
                    setRingtone(contextMenuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SAVE_ALARM_SOUND:
                    setRingtone(contextMenuIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = PERMISSIONS_REQUEST_NONE;
            pendingTrackIndex = PERMISSIONS_REQUEST_NONE;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillisecs is passed through as the
     * manager's age limit for the file.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.example.cleanbandit.music.Audio616908.PlaylistManager.action.LOAD",
                null, this, Audio616908_PlaylistManager.class);
        intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME",
                "Audio616908_playlist.json");
        intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Turns an item and its fetched info into the dialog fields. With real info, the stream's song
     * title is added after a blank line, so "Radio" and "Song" become "Radio", an empty line, then
     * "Song". The Shoutcast text lists status, listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are cleared, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastStatusText;
        // TrackInfo.empty() is compared by identity, so only that exact object counts as having no
        // info.
        if (info != null && info != TrackInfo.empty()) {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastStatusText =
                    getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastStatusText = "";
        }
        trackInfoShoutcast = shoutcastStatusText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from an info task's listener. It clears the pending lookup at once, then on the main
     * thread replaces the progress dialog with the filled track info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup behind the progress dialog is over: its task and item are dropped, as in
     * showTrackInfo.
     */
    void dismissProgress() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Drops a track info dialog built earlier, so the next showDialog builds it from the fields.
     */
    void refreshTrackInfoDisplay() {
        if (trackInfoView != null) {
            removeDialog(DIALOG_TRACK_INFO);
            trackInfoView = null;
        }
    }

    /**
     * New info opens scrolled to the top.
     */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveColor. SHUFFLE keeps the current icon and uses
     * activeColor. Any other value resets the icon, tints it inactive and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service playlist, which may be
     * the same object. It then updates the indicator, stores the mode under PLAYLIST_MODE and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order for the service playlist when the sizes match
                boolean needShuffle = true;
                // Copying the order makes the service play the same sequence the list shows. For
                // example, an order of 10 entries is copied into a service list of 10 items or
                // into an empty one, but a service list of 12 items is shuffled on its own.
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (serviceList.items == null ||
                            serviceList.items.size() == 0 ||
                            playlist.shuffleOrder.size() == serviceList.items.size()) {
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // getShuffleMode reads this name back through valueOf, so it must stay the name of
                // a ShuffleMode constant. commit writes synchronously.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon, ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain
     * icon. OFF ends tinted inactiveColor and the other two activeColor. Unknown values reset to
     * the plain inactive icon and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, redraws the indicator, and stores
     * the mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons report to positiveListener, which must switch on the button id. Back or a touch
     * outside the dialog reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener);
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A request to show pause is honoured only while the service is playing this playlist, and the
     * play and pause buttons are set to opposite visibilities. Both views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        showPauseButton = (showPauseButton && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache service's path for it. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null source other than lastBadSource. With lastBadSource null, every
     * non-null source counts.
     */
    private boolean isNewHtml(String source) {
        return (source != null && !source.equals(lastBadSource));
    }

    /**
     * Records the pending save and asks the user to open the system write-settings screen for this
     * package. OK launches it for a result with REQUEST_MANAGE_WRITE_SETTINGS so onActivityResult
     * can resume the save; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextMenuIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextMenuIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fennorex.cleanbandit.music"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = PERMISSIONS_REQUEST_NONE;
                                pendingTrackIndex = PERMISSIONS_REQUEST_NONE;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = PERMISSIONS_REQUEST_NONE;
                        pendingTrackIndex = PERMISSIONS_REQUEST_NONE;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                Playlist current = playlist;
                boolean same = true;
                // same stays true when the activity already shares the service's instance or every
                // listed field matches; only then is the current-track search skipped.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.position, current.position)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.shufflePosition, current.shufflePosition)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // If the service is on a different playlist, the loaded one is not handed to
                    // it at all.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (loadedPlaylist.items != null) {
                                int size = loadedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (loadedPlaylist.items != null && uri != null) {
                                    int size = loadedPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A result of -1, or any other invalid index, leaves the loaded playlist's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's player state, so the row display matches
                // what is playing.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 asks for the toolbar theme's text color; any other value is used directly.
     * inactiveColor is then derived from the theme text and activeColor, or equals activeColor
     * when the theme attribute is absent. Both are applied to the controls, with the indicators
     * starting in the inactive tint.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // If the theme attribute is missing, activeColor keeps its previous value.
            int customToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (customToolbarTheme != 0) {
                textColor = ThemeUtils.toControlColor(ThemeUtils.getThemeTextColor(this, customToolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int customToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (customToolbarTheme != 0) {
            inactiveColor = ThemeUtils.toInactiveColor(ThemeUtils.getThemeTextColor(this, customToolbarTheme), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows its own long toast. On success, SetRingtoneService receives the item, asset folder and
     * type, and reports back with a SetRingtoneService broadcast.
     */
    private void setRingtone(final int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fennorex.cleanbandit.music.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fennorex.cleanbandit.music.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.fennorex.cleanbandit.music.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Marks the position as current, hands the playlist to the service and sends it a play intent
     * for that index. The item is looked up through the adapter's playlist, so nothing is played
     * when the adapter, its playlist or the service is missing.
     */
    private void playTrack(int position) {
        // Make sure the selected track is the current track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null && audioService != null) {
            // Make sure the service has the correct playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The intent carries the service's own play action. When no connection exists, the
            // same intent is reused to bind.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fennorex.cleanbandit.music.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not yet bound, this binds now and leaves the UI refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three handled types.
     */
    private String getRingtoneTypeName(final int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * statusText keeps the last title shown. It is saved across recreation and compared with the
     * no_track string to decide whether later updates may replace it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file. A playlist built with the stored modes is handed over through
     * setCurrentPlaylist before the service starts. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and updateRefreshItem starts the toolbar progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.cleanbandit.music.Audio616908.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio616908_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio616908/playlist_1061946_872899_616908";
        playlistBuilder.type = Playlist.Type.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio616908_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio616908_track_files);
        intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio616908_track_titles);
        intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio616908_track_descriptions);
        intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio616908_track_types);
        intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME",
                "Audio616908_playlist.json");
        intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, restores the
     * saved scroll row, then honours any auto-play request.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from getAppPreferences;
        // savePlaybackState writes listIndex there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollToPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToPos);
            }
        }

        // If the playlist or the service is missing, both auto-play values stay set, so
        // onServiceConnected can use them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistSet = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a paused session of this playlist is not restarted from the
                // beginning.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSet)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is used at most once, even when playback was not started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaylistSet = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSet)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named file that any activity opening the same name shares. It holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fennorex.cleanbandit.music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null and throws on a name that
     * is not a RepeatMode constant, so the playlist and service fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Follows the same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a playlist
     * exists, in this activity's preferences. A result of -1 means no row is fully visible and is
     * stored as 0. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist is the same as the one shown; most controls
     * act through the service only in this case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases have no such runtime check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE counts as having no telephony; a missing TelephonyManager
     * counts as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Starts the refresh progress by expanding the refresh item's action view when the menu
     * exists. Otherwise refreshAnimating records the request for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the player controls from the service. While the service plays this playlist with a
     * track loaded, the bar's maximum becomes the duration, the title is filled if none is shown,
     * the times are set and the progress loop starts if playing. Otherwise everything resets to
     * no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // seekBar is looked up every time, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing title is kept unless it is the no_track text, so a newer title
                    // set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTimeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Drag changes seek the service only while it is on this playlist; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setCurrentPlaylist, which must
     * happen before the SAVE intent is started. PLAYLIST_SAVED or ERROR follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.cleanbandit.music.Audio616908.PlaylistManager.action.SAVE", null,
                this, Audio616908_PlaylistManager.class);
        intent.putExtra("com.example.cleanbandit.music.PlaylistManager.extra.FILENAME",
                "Audio616908_playlist.json");
        Audio616908_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps a second call from posting the runnable twice.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up. After that, it cancels the next tick
     * and leaves the text visible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored preferences, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int contextMenuIndex) {
        if (playlist != null && playlist.isValidIndex(contextMenuIndex)) {
            AudioItem item = playlist.getItem(contextMenuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, contextMenuIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_SAVE_RINGTONE, contextMenuIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_SAVE_NOTIFICATION_SOUND, contextMenuIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_SAVE_ALARM_SOUND, contextMenuIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, contextMenuIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616908_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen: if writing is now allowed, the pending save
     * continues through the storage permission step; if not, the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != PERMISSIONS_REQUEST_NONE &&
                        pendingTrackIndex != PERMISSIONS_REQUEST_NONE) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = PERMISSIONS_REQUEST_NONE;
                pendingTrackIndex = PERMISSIONS_REQUEST_NONE;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist. Prev and next use the service only when it is on
     * this playlist; otherwise they just move the playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View viewClicked) {
        Intent intent;
        if (viewClicked != null) {
            int vid = viewClicked.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fennorex.cleanbandit.music.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.fennorex.cleanbandit.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast at each step.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is passed to the superclass; any other id is taken as the row index.
        int contextMenuIndex = item.getItemId();
        if (contextMenuIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only stores the item and shows the progress dialog; onPrepareDialog then
        // starts the matching info task.
        if (groupId == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(contextMenuIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // Each save needs the write-settings grant first and storage permission second. The
            // chosen type and row travel through pendingRequestCode and pendingTrackIndex across
            // both system screens.
            case MENU_SAVE_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SAVE_RINGTONE, contextMenuIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SAVE_RINGTONE, contextMenuIndex);
                    }
                }
                return true;
            case MENU_SAVE_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SAVE_NOTIFICATION_SOUND, contextMenuIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SAVE_NOTIFICATION_SOUND, contextMenuIndex);
                    }
                }
                return true;
            case MENU_SAVE_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SAVE_ALARM_SOUND, contextMenuIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SAVE_ALARM_SOUND, contextMenuIndex);
                    }
                }
                return true;
            case MENU_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(contextMenuIndex);
                        if (shareItem != null) {
                            String text = formatNowPlaying(shareItem);
                            // If formatting yields an empty string, the share text falls back to
                            // the activity title.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // The download receives a PendingIntent for AudioService's PLAY action. It carries the
            // row index, playlist id, manager action prefix and optional title, plus a second
            // PendingIntent built from the manager's load intent for the JSON file.
            case MENU_PODCAST_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate IdGenerator request codes keep the two PendingIntents distinct,
                        // because getService with an equal intent and the same request code
                        // returns the existing one.
                        int playAfterDownloadRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playAfterDownloadIntent = new Intent("com.fennorex.cleanbandit.music.audio.action.PLAY",
                                null, this, AudioService.class);
                        playAfterDownloadIntent.putExtra("com.fennorex.cleanbandit.music.extra.TRACK_INDEX", contextMenuIndex);
                        playAfterDownloadIntent.putExtra("com.fennorex.cleanbandit.music.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playAfterDownloadIntent.putExtra("com.fennorex.cleanbandit.music.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playAfterDownloadIntent.putExtra("com.fennorex.cleanbandit.music.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio616908_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playAfterDownloadIntent.putExtra("com.fennorex.cleanbandit.music.extra.TITLE", trackTitle);
                        }
                        Intent playlistIntent = Audio616908_PlaylistManager.createLoadIntent(this, "Audio616908_playlist.json");
                        playAfterDownloadIntent.putExtra("com.fennorex.cleanbandit.music.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent playAfterDownloadPendingIntent = PendingIntent.getService(this,
                                playAfterDownloadRequestCode, playAfterDownloadIntent, 0);
                        // A null PendingIntent ends with an error toast. On success the switch
                        // breaks, so the analytics calls at the end run.
                        if (playAfterDownloadPendingIntent != null) {
                            if (audioCacheService != null) {
                                // When bound, the cache service is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true reaches it through
                                // startService.
                                audioCacheService.download(audioItem.uri, false, true, playAfterDownloadPendingIntent);
                            } else {
                                intent = new Intent("com.example.cleanbandit.music.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.cleanbandit.music.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.cleanbandit.music.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.cleanbandit.music.extra.AUTOPLAY_INTENT", playAfterDownloadPendingIntent);
                                startService(intent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case MENU_PODCAST_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.example.cleanbandit.music.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.cleanbandit.music.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.example.cleanbandit.music.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case MENU_PODCAST_CANCEL_DOWNLOAD: {
                // Cancellation is sent to FileDownloader only while the cache map lists the URL as
                // QUEUED or DOWNLOADING. The request is tagged with the current time and the cache
                // file name.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuIndex);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        if (audioCacheService.currentMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheItemState state = audioCacheService.currentMap.getState(url);
                            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.example.cleanbandit.music.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.cleanbandit.music.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.example.cleanbandit.music.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.cleanbandit.music.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            // Play and resume both go through playTrack, then fall through to the analytics calls
            // after the switch.
            case MENU_PLAY:
            case MENU_RESUME:
                playTrack(contextMenuIndex);
                break;
            case MENU_PAUSE:
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_RESTART: {
                // Restart seeks to 0 when the row is the service's current track and also zeroes
                // its saved progress in the cache. For any other row, only the saved progress is
                // zeroed. The rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(contextMenuIndex), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(contextMenuIndex), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MENU_PODCAST_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuIndex);
                    if (audioItem != null) {
                        // Deletion goes to the cache service directly when bound, and otherwise as
                        // a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.example.cleanbandit.music.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.cleanbandit.music.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the controls and the list, works out activityIndex and restores saved fields. It
     * then obtains the playlist: built at once from resource arrays, or requested from the
     * playlist manager when the playlist is expandable. If the manager is already loading or
     * expanding, its broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio616908_activity_title);
        // The controls live in a ViewStub. setInflatedId(NO_ID) leaves the inflated layout's own
        // id in place, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // playTrack, refreshPlaybackUi and the receivers use recyclerView without null checks, so
        // the layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1) {
            // Find this activity's position in the list of activity classes
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int foundIndex = -1;
            for (int index = 0; index < classNames.length; index++) {
                if (className.equals(prefix + classNames[index])) {
                    foundIndex = index;
                    break;
                }
            }
            activityIndex = foundIndex;
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadSource = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info lookup counts as restoring the track info dialog, so the playlist
            // load below passes 0 instead of the usual age.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshAnimating, needRefresh and playlistExpandable are restored, so the menu and
            // refresh progress match the state before recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the playlist is either loaded from JSON or built from four
        // parallel resource arrays: files, titles, descriptions and types.
        if (!Audio616908_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 0 while the track info dialog is showing or being restored, and
                // 86400000 otherwise.
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio616908/playlist_1061946_872899_616908";
                playlistBuilder.source = Playlist.Builder.Source.ARRAYS;
                Resources resources = getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio616908_track_files),
                        resources.getStringArray(R.array.Audio616908_track_titles),
                        resources.getStringArray(R.array.Audio616908_track_descriptions),
                        resources.getStringArray(R.array.Audio616908_track_types));
                playlistBuilder.type = Playlist.Type.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                updatePlaylistView();
            }
        } else {
            // The manager is busy, so only flags are set; on a fresh start the expandable state is
            // read, and a running expansion gets the refresh progress.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio616908_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive colors from the toolbar theme; onToolbarSwatchReady
        // later applies the palette colors.
        applyThemeColors(-1);
    }

    /**
     * Builds the dialogs for showDialog. The track info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and both its OK button and its cancel clear
     * trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the info task and forgets the lookup; with
                // no task running, the listener does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry is pinned as an icon when shareIconEnabled is set, and removed otherwise.
     * The refresh entry is kept only when needRefresh is set, and a refresh started before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task and drops the service reference before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text when a track is loaded and the
                // text is not no_track, adding the URI when the current item shares it. Otherwise
                // the playlist's current item is formatted, and the activity title is the last
                // fallback.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingString = audioService.getNowPlayingText();
                    if (nowPlayingString != null && nowPlayingString.length() > 0 &&
                            !nowPlayingString.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingString);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so they also reach the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Each pause stores the list position and player state and marks the end of any configuration
     * change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Either fills the track info dialog from the fields or starts the info lookup for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A rebuilt dialog that is not meant to show is left unfilled.
                if (!trackInfoShowing) {
                    return;
                }

                // Each section (artist, album, year, Shoutcast, description) shows its heading,
                // divider and text only when its text is non-empty; otherwise all three are set to
                // GONE.
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the new text has been laid out,
                                // so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A null pendingItem means no lookup is pending, and the progress dialog is then
                // removed. Otherwise the item is stored again before its task starts.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream fetches stream info only when its URI differs from
                    // lastBadSource; otherwise the dialog shows without stream details.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            InfoTask.Listener listener = new InfoTask.Listener() {
                                @Override
                                public final void onInfoTaskFinished(
                                        InfoTaskStatus status, final TrackInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                        return;
                    }

                    pendingItem = item;
                    final InfoTask.Listener listener = new InfoTask.Listener() {
                        @Override
                        public final void onInfoTaskFinished(
                                InfoTaskStatus status, final TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Asset items are opened from the assets inside the playlist's asset folder,
                    // or DEFAULT_ASSET_FOLDER without a playlist. For folder "music" and uri
                    // "a.mp3" the path is "music/a.mp3"; an empty folder uses the uri as is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String assetPath = item.uri;
                            String assetsSubfolder = (playlist != null) ? playlist.assetFolder : Playlist.DEFAULT_ASSET_FOLDER;
                            if (assetsSubfolder != null && !"".equals(assetsSubfolder)) {
                                assetPath = assetsSubfolder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any other item is looked up by its URI.
                    UrlInfoTask task = new UrlInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the radio entries that match the stored shuffle and repeat modes; repeat falls back
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code gives the sound type and pendingTrackIndex gives the row; a refusal or an
     * empty result just ends the flow. The pending pair is cleared after every result, including
     * codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SAVE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SAVE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SAVE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = PERMISSIONS_REQUEST_NONE;
        pendingTrackIndex = PERMISSIONS_REQUEST_NONE;
    }

    /**
     * On return from a stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED runs expansion again, and SAVED reloads the JSON with the usual
     * age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio616908_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, dialog flags, fields and status text that onCreate reads back. The
     * scroll offset is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadSource);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action unless it is bound or binding, binds the cache
     * service, registers the three local receivers, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fennorex.cleanbandit.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fennorex.cleanbandit.music.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.cleanbandit.music.broadcast.STATE_CHANGED");
            filter.addAction("com.fennorex.cleanbandit.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fennorex.cleanbandit.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.fennorex.cleanbandit.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.fennorex.cleanbandit.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennorex.cleanbandit.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fennorex.cleanbandit.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is busy with it, cancels the cache sync, unbinds both
     * services and unregisters the receivers. It also forgets the cached views, so they are looked
     * up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio616908_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A backgroundSwatch of -1 means no background color; the title swatch is still passed to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int titleSwatch) {
        if (backgroundSwatch != -1) {
            toolbarColor = backgroundSwatch;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fennorex.cleanbandit.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fennorex.cleanbandit.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. For a loaded or expanded playlist, the stored
     * modes override those in the file, the service is synchronised, and the list and indicators
     * are redrawn. NOT_LOADED falls back to expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // usesSamePlaylist is computed before playlist is replaced. It is false when the
                // service is unbound or holds another playlist, and true when the service holds
                // none or the same one.
                boolean usesSamePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    usesSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio616908_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved back at once. An expanded one is not saved here,
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (usesSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused session of the new playlist starts the blink.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usesSamePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    usesSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio616908_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (usesSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress stops whether or not a playlist came back.
                hideRefreshProgress();
            } else if (!"com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.cleanbandit.music.Audio616908.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS is parsed with valueOf; only ERROR_EXPANDING changes the UI, by stopping
                // the refresh progress.
                String statusString = intent.getStringExtra("com.example.cleanbandit.music.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Anything that arrives while the service
     * is on another playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fennorex.cleanbandit.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fennorex.cleanbandit.music.extra.STATE");
                intent.getIntExtra("com.fennorex.cleanbandit.music.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zeroes the time. Stopped resets the bar and
                // blanks any title other than no_track. Playing rebuilds the controls. Paused
                // shows play and starts the blink. Every state change redraws the rows.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fennorex.cleanbandit.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.fennorex.cleanbandit.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.fennorex.cleanbandit.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingString = intent.getStringExtra("com.fennorex.cleanbandit.music.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title is not
                // no_track, an incoming text blanks the title instead of replacing it.
                if (nowPlayingString == null || nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Suppress now playing updates while stopped
                    nowPlayingString = "";
                }
                setTrackTitle(nowPlayingString);
            } else if (!"com.fennorex.cleanbandit.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fennorex.cleanbandit.music.broadcast.ERROR".equals(action)) {
                // An error with a message is shown in the title line.
                String errorMsg = intent.getStringExtra("com.fennorex.cleanbandit.music.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // Brings the cache records of the playlist's tracks in line with the files and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheServiceConnection before execute; doInBackground reads the owner's fields
         * from the background thread.
         */
        Audio616908 owner;

        /**
         * Walks every playlist item that has a cache record and corrects it. A saved file that is
         * gone loses its persisted flag; a DOWNLOADED record becomes persisted if its file exists
         * and NONE if not. With the service bound, it also starts queued auto-downloads and brings
         * play states in line. Returns whether any record changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean refreshNeeded = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                String extStorageState = Environment.getExternalStorageState();
                // Read-only storage also counts as available for the existence checks.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(extStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
                boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = owner.playlist.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends the walk
                    // early.
                    for (int currentIndex = 0; currentIndex < size && !isCancelled(); currentIndex++) {
                        AudioItem item = owner.playlist.getItem(currentIndex);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = false;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // Items are matched to the service's current item by base URI,
                                // ignoring case, so two URIs whose getBaseUri results differ only
                                // in letter case count as the same track.
                                isCurrentItem = AudioItem.getBaseUri(item.uri).equalsIgnoreCase(AudioItem.getBaseUri(currentItem.uri));
                            }
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        // The saved file is gone, so update this record
                                        owner.audioCacheService.setItemPersisted(url, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPersisted(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                                CacheItem.CacheItemState playerState = cacheItem.state;
                                // QUEUED records start downloading only when auto-download is on
                                // and the item is a downloadable track that is not a live stream.
                                // Records marked PLAYING or STREAMING that are not the service's
                                // current track of this playlist are reset to STOPPED.
                                if (autoDownloadEnabled && playerState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((playerState == CacheItem.CacheItemState.PLAYING || playerState == CacheItem.CacheItemState.STREAMING)
                                        && (!playingPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheItemState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; other service states leave its record
                            // unchanged.
                            if (playingPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheItemState.PLAYING);
                                    }
                                    refreshNeeded = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheItemState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run. Records whose saved file is
                    // confirmed, and records that are neither saved nor DOWNLOADED, are skipped
                    // without counting as a change.
                    int size = owner.playlist.size();
                    for (int currentIndex = 0; currentIndex < size && !isCancelled(); currentIndex++) {
                        AudioItem item = owner.playlist.getItem(currentIndex);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemPersisted(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPersisted(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            return refreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows on the main thread when a record changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean refreshNeeded) {
            if (!isCancelled() && refreshNeeded && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
