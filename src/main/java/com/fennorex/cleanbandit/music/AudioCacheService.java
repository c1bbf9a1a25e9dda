package com.fennorex.cleanbandit.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fennorex.cleanbandit.music.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache map in step with download, load and save services through local
 * broadcasts. It runs in the foreground while downloads it started are still active.
 */
public class AudioCacheService extends Service implements AudioCacheStatusListener
{
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.example.cleanbandit.music.extra.AUDIO_CACHE_FILENAME");
			// Downloads are tagged with the cache file that was current when they started. A
			// broadcast is also accepted if its tag is different but the current map holds the
			// uri.
			boolean isCurrentCache = (audioCacheFileName != null) && audioCacheFileName.equals(currentFileName);
		
			if ("com.example.cleanbandit.music.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
			{
				// Mark item as downloading
				String fromUri = intent.getStringExtra("com.example.cleanbandit.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || currentMap.hasItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.example.cleanbandit.music.extra.TO_PATH");
			
					currentMap.setState(fromUri, CacheItemState.DOWNLOADING);
					addPendingDownload(fromUri);
					
					// Re-broadcast
					Intent localIntent = new Intent();
					localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.DOWNLOADING");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.example.cleanbandit.music.extra.FROM_URI", fromUri);
					localIntent.putExtra("com.example.cleanbandit.music.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(localIntent);
				}
			}
			
			if ("com.example.cleanbandit.music.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
			{
				// Mark item as downloaded
				String fromUri = intent.getStringExtra("com.example.cleanbandit.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					// Handle the case where the AudioCacheService is still downloading to the right cache
					if (isCurrentCache || currentMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.example.cleanbandit.music.extra.TO_PATH");
						currentMap.setPersisted(fromUri, true);
						currentMap.setState(fromUri, CacheItemState.DOWNLOADED);
						
						boolean autoplay = intent.getBooleanExtra("com.example.cleanbandit.music.extra.AUTOPLAY", false);
						// A cancelled PendingIntent is ignored. The download is still recorded as
						// done.
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.cleanbandit.music.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
									// Ignore
								}
							}
						}
					
						// Are we in an active sequence of downloads for the current file?
						boolean decrementCount = isCurrentCache || isPending(fromUri);
					
						// Clear any pending download entry
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}
						
						broadcastDownloaded(fromUri, toPath);

						// If we were actually active
						if (decrementCount)
						{
							// Counts down one download that download() counted up. The clamp at
							// zero covers broadcasts for downloads this instance never counted.
							// When the last download ends, the cache is saved and the foreground
							// notification is removed.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

					// Handle the case where the AudioCacheService is downloading to some other cache
					if (!isCurrentCache)
					{
						String toPath = intent.getStringExtra("com.example.cleanbandit.music.extra.TO_PATH");
					
						// Pass the download on to the mapper so it can be added to the mapped cache
						if (audioCacheFileName != null && audioCacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							// The tagged cache is not the current one, so AudioCacheUpdater
							// records the file in that cache. Its SAVED, CANCELLED or ERROR reply
							// is handled by AudioCacheUpdaterReceiver.
							Intent setDownloadedIntent = new Intent("com.example.cleanbandit.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) { setDownloadedIntent.putExtras(intent.getExtras()); }
							setDownloadedIntent.putExtra("com.example.cleanbandit.music.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							setDownloadedIntent.putExtra("com.example.cleanbandit.music.extra.KEY", fromUri);
							setDownloadedIntent.putExtra("com.example.cleanbandit.music.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
						}
					}
				}
			}
			else if ("com.example.cleanbandit.music.FileDownloader.broadcast.PROGRESS".equals(intentAction))
			{
				// Mark item download progress
				String fromUri = intent.getStringExtra("com.example.cleanbandit.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || currentMap.hasItem(fromUri)))
				{
					long progressBytes = intent.getLongExtra("com.example.cleanbandit.music.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.cleanbandit.music.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.example.cleanbandit.music.extra.TO_PATH");

					// Show only the file name part of the path
					int separatorIndex;
					String text = "";
					if (toPath != null)
					{
						text = toPath;
						
						// Keeps only the file name. Example: "/data/cache/song.mp3" gives
						// "song.mp3". A backslash is tried only when no slash is present.
						separatorIndex = text.lastIndexOf('/');
						if (separatorIndex < 0) { separatorIndex = text.lastIndexOf('\\'); }
						if (separatorIndex >= 0)
						{
							text = text.substring(separatorIndex + 1);
						}
					}
					Notification notification = getNotificationBuilder().setContentText(text).setProgress(100, (totalBytes > 0) ? (int)(progressBytes * 100 / totalBytes) : 0, totalBytes <= 0).build();
					// Updates the foreground notification that download() started, because the id
					// is the same.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.cleanbandit.music.FileDownloader.broadcast.CANCELLED".equals(intentAction))
			{
				// Mark item as cancelled
				String fromUri = intent.getStringExtra("com.example.cleanbandit.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || currentMap.hasItem(fromUri)))
				{
					currentMap.setState(fromUri, CacheItemState.CANCELLED);
					
					// Are we in an active sequence of downloads for the current file?
					boolean decrementCount = isCurrentCache || isPending(fromUri);
					
					// Clear any pending download entry
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
					}

					// If we were actually active
					if (decrementCount)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.cleanbandit.music.FileDownloader.broadcast.ERROR".equals(intentAction))
			{
				// Mark item as error
				String fromUri = intent.getStringExtra("com.example.cleanbandit.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || currentMap.hasItem(fromUri)))
				{
					currentMap.setState(fromUri, CacheItemState.ERROR);

					// Broadcast the error to anyone who's listening
					String errorMessage = intent.getStringExtra("com.example.cleanbandit.music.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						// Re-broadcast, including the download message
						Intent localIntent = new Intent();
						localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.ERROR");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.example.cleanbandit.music.extra.ERROR_MESSAGE", errorMessage);
						localIntent.putExtra("com.example.cleanbandit.music.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					else
					{
						// Send out a generic error
						sendError();
					}
					
					// Are we in an active sequence of downloads for the current file?
					boolean decrementCount = isCurrentCache || isPending(fromUri);
					
					// Clear any pending download entry
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
					}
					
					// If we were actually active
					if (decrementCount)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.example.cleanbandit.music.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					// Record when the save completed
					lastSaveTime = System.currentTimeMillis();
					
					// Broadcast what happened
					Intent localIntent = new Intent();
					localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.example.cleanbandit.music.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(localIntent);
					
					// Update state
					savingFileName = "";
					
					// Load any queued items
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.example.cleanbandit.music.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					// Broadcast what happened
					broadcastCancelled(filename);
					
					// Update state
					savingFileName = "";

					// Load any queued items
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.example.cleanbandit.music.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					// Broadcast what happened
					sendError();
					
					// Update state
					savingFileName = "";
					
					// Load any queued items
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.example.cleanbandit.music.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// MERGE_AND_DELETE means the loaded file is folded into the current cache and
					// then removed. Otherwise it is a normal switch to the loaded cache.
					if (intent.getBooleanExtra("com.example.cleanbandit.music.extra.MERGE_AND_DELETE", false))
					{
						boolean processed = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
						{
							// Merge the current map into the previously loaded one
							AudioCacheMap map = AudioCacheService.getMap(filename);
							if (map != null)
							{
								if (map != null)
								{
									map.deleteListener = mapListener;
									map.statusCallback = mapStatusCallback;
									
									if (map != currentMap && currentMap != null)
									{
										map.mergeFrom(currentMap);
									}
									currentMap = map;

									// Store the map under the current file name
									AudioCacheService.registerMap(currentFileName, currentMap);
								}

								// Delete the file
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
									{
										public void onComplete(boolean success)
										{
											// Nothing to do once the file is deleted
										}
									}).execute(path);
								}
								// Records the merged file as gone, so later lookups through
								// isNotFound report it without reading storage again.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
								{
									// The merged map was registered under currentFileName just
									// above, and filename differs from currentFileName, so this
									// removes only the stale entry for the deleted file.
									cacheMaps.remove(filename);
								}
								processed = true;
							}
						}

						// If the file has been processed, complete the load lifecycle
						if (processed)
						{
							// Record when the load occurred
							lastActivityTime = System.currentTimeMillis();
							
							broadcastLoaded(filename);
						}
					}
					else
					{
						// Process the file if it is the cache the user is actually asking for
						if (filename.equals(currentFileName) || filename.equals(loadingFileName))
						{
							// The map was registered by the loader. If it was not, setCurrentFile
							// calls loadFile, and that call does nothing because loadingFileName
							// still equals this file name. loadingFileName is cleared only below.
							setCurrentFile(filename, true);
							
							// If the queued file was loaded, clear the queue file name
							if (filename.equals(queuedFileName))
							{
								queuedFileName = "";
							}
							
							// Record when the load occurred
							lastActivityTime = System.currentTimeMillis();
							
							broadcastLoaded(filename);
							
							// Allow subsequent loads
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.example.cleanbandit.music.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
				{
					// Broadcast what happened
					broadcastCancelled(filename);
					
					// Allow subsequent loads
					loadingFileName = "";
				}
			}
			else if ("com.example.cleanbandit.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");

				// For a merge, a missing file is remembered in preferences and loadingFileName is
				// left unchanged.
				if (intent.getBooleanExtra("com.example.cleanbandit.music.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						// Broadcast what happened
						sendError();
					
						// Allow subsequent loads
						loadingFileName = "";
					}
				}
			}
			else if ("com.example.cleanbandit.music.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");

				// Errors during a merge are ignored, and loadingFileName is left unchanged.
				if (!intent.getBooleanExtra("com.example.cleanbandit.music.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFileName))
					{
						// Broadcast what happened
						sendError();
					
						// Allow subsequent loads
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.example.cleanbandit.music.AudioCacheUpdater.broadcast.SAVED".equals(intentAction))
			{
				String key = intent.getStringExtra("com.example.cleanbandit.music.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.example.cleanbandit.music.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.cleanbandit.music.extra.AUTOPLAY", false);
					// A cancelled PendingIntent is ignored. The download is still recorded as
					// done.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.cleanbandit.music.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
								// Ignore
							}
						}
					}

					// Are we in an active sequence of downloads for the current file?
					if (isPending(key))
					{
						// Clear any pending download entry
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}

						broadcastDownloaded(key, path);
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.example.cleanbandit.music.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction))
			{
				String key = intent.getStringExtra("com.example.cleanbandit.music.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Are we in an active sequence of downloads for the current file?
					if (isPending(key))
					{
						// Clear any pending download entry
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.cleanbandit.music.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
			{
				String key = intent.getStringExtra("com.example.cleanbandit.music.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Are we in an active sequence of downloads for the current file?
					if (isPending(key))
					{
						// Clear any pending download entry
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * A reference to the local broadcast manager, used mostly to broadcast intents to other components of the application
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * The currently active audio cache
	 */
	AudioCacheMap currentMap;
	
	/**
	 * The current file selected by the user
	 */
	String currentFileName = "";

	/**
	 * A file name queued for loading once the active save has finished
	 */
	private String queuedFileName = "";

	/**
	 * The file being saved to, if any
	 */
	private String savingFileName;

	/**
	 * The file being loaded from, if any
	 */
	private String loadingFileName;
	
	/*
	 * Time elapsed since MIDNIGHT, 1 January 1970 UTC
	 */
	private long lastActivityTime;
	/**
	 * Set only when the saver reports SAVED for savingFileName. hasUnsavedChanges compares
	 * lastActivityTime against it.
	 */
	private long lastSaveTime;
	/**
	 * Uris with a download in flight. The set is null whenever it is empty, so every reader must
	 * check for null. addPendingDownload creates it again when needed.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads counted by download() and not yet finished. Reaching zero triggers a save and
	 * leaves the foreground state.
	 */
	private int activeDownloads;
	
	/**
	 * A list of all the cache maps that are accessible
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/*
	 * Status listener
	 */
	private AudioCacheStatusListener.StatusCallback statusListener;
	
	/*
	 * Broadcast Receivers
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private AudioCacheMap.ItemDeleteListener mapListener = new AudioCacheMap.ItemDeleteListener()
	{
		public void onItemDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				// On failure, an error message naming the path is broadcast instead of DELETED.
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	private AudioCacheStatusListener.StatusCallback mapStatusCallback = new AudioCacheStatusListener.StatusCallback()
	{
		public void onStatusChanged(String key, CacheItemState state)
		{
			// Any status change counts as unsaved activity for hasUnsavedChanges.
			lastActivityTime = System.currentTimeMillis();

			// Publish status
			Intent localIntent = new Intent();
			localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.example.cleanbandit.music.extra.STATUS", state.name());
			localIntent.putExtra("com.example.cleanbandit.music.extra.FILE", key);
			localBroadcastManager.sendBroadcast(localIntent);
			
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, state);
			}
		}
	};
	
	public AudioCacheService()
	{
		// Start with an empty cache index until a file is loaded
		currentMap = new AudioCacheMap(mapListener);
	}
	
	/**
	 * Register a map so that it can receive uris saved to a different cache
	 */
	public static void registerMap(String fileName, AudioCacheMap map)
	{
		// A null or empty name is ignored. A null map removes the entry for the name.
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(fileName, map);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
		
	}
	
	/**
	 * Get a map from any registered cache
	 */
	public static AudioCacheMap getMap(String fileName)
	{
		// Returns null for an empty name or when no map has been registered yet.
		if (fileName != null && fileName.length() > 0)
		{
			if ((cacheMaps != null))
			{
				return cacheMaps.get(fileName);
			}
		}
		return null;
	}
	
	/**
	 * Returns true if the file has been marked as not found.
	 */
	static boolean isNotFound(Context context, String fileName)
	{
		if (fileName.length() > 0)
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				// Keys have the form "notfound_" plus the file name, in the preferences file named
				// after this class.
				return sharedPreferences.getBoolean("notfound_" + fileName, false);
			}
		}
		return false;
	}
	
	/**
	 * Mark that a file has not been found
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					// apply writes in the background, so an isNotFound call right after this may
					// run before the write reaches disk.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns true if there are any changes being tracked that have not yet been saved
	 */
	private boolean hasUnsavedChanges()
	{
		// Example: activity at 1000 ms and a save at 1500 ms give false. New activity at 1600 ms
		// gives true again.
		return (lastActivityTime > lastSaveTime);
	}
	
	/**
	 * Save the current file name if there are changes
	 */
	private void saveCurrent()
	{
		// Does nothing when no activity happened after the last completed save.
		if (hasUnsavedChanges())
		{
			startSave(currentFileName, currentMap);
		}
	}
	
	/**
	 * Basic save
	 */
	private void startSave(String filename, AudioCacheMap map)
	{
		// Ignores an empty name, a missing map, or a file already being saved. The map is
		// registered first so the saver can find it by file name.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName))
		{
			// Save at the next reasonable opportunity
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		
			// Register the map
			AudioCacheService.registerMap(filename, map);
		
			// Save to the specified cache
			saveIntent.putExtra("com.example.cleanbandit.music.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}
	
	/**
	 * Starts a load, if appropriate
	 */
	final void loadFile(String filename)
	{
		// Ignores an empty name or a file that is already loading. loadingFileName stays set until
		// the loader reports back.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			
			loadIntent.putExtra("com.example.cleanbandit.music.extra.FILENAME", filename);
			loadingFileName = filename;

			// Now run the service
			startService(loadIntent);
			
			// Reset queued files
			if (filename.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.example.cleanbandit.music.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.example.cleanbandit.music.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	final void broadcastDeleted(String key, String path)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.example.cleanbandit.music.extra.FROM_URI", key);
		localIntent.putExtra("com.example.cleanbandit.music.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	final void broadcastErrorMessage(String fileName, String text)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.example.cleanbandit.music.extra.ERROR_MESSAGE", text);
		localIntent.putExtra("com.example.cleanbandit.music.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.example.cleanbandit.music.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}
	
	final void broadcastCancelled(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.example.cleanbandit.music.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	final void sendError()
	{
        Intent localIntent = new Intent();
		localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.example.cleanbandit.music.extra.FILE", "");
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
    	if (notificationBuilder == null)
		{
			// The channel id must match the channel created in onCreate on Android O and later.
			// The builder is shared, so text set for one notification carries into the next build
			// unless it is reset.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
			
		}
		return notificationBuilder;
	}
	
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fromUri);
	}
	
	final boolean isPending(String fromUri)
	{
		return (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
	}

	@Override
	public final void setItemPersisted(String key, boolean persisted)
	{
		if (currentMap != null) { currentMap.setPersisted(key, persisted); }
	}

	@Override
	public final void setItemProgress(String key, int progress)
	{
		if (currentMap != null) { currentMap.setProgress(key, progress); }		
	}

	@Override
	public final void setItemState(String key, CacheItemState state)
	{
		if (currentMap != null) { currentMap.setState(key, state); }
	}
	
	/**
	 * Switches to the map registered for filename. If none is registered, it starts with an empty
	 * map and loads the file into it. With merge set, the items of the outgoing map are merged
	 * into the incoming one.
	 */
	final void setCurrentFile(String filename, boolean merge)
	{
		// Now that the cache is loaded, switch to it
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map == null)
		{
			// Create a new cache index
			currentMap = new AudioCacheMap(mapListener);
			currentMap.statusCallback = mapStatusCallback;

			// Store it
			AudioCacheService.registerMap(filename, currentMap);

			// Load it
			loadFile(filename);
		}
		else
		{
			map.deleteListener = mapListener;
			map.statusCallback = mapStatusCallback;
			
			if (merge && currentMap != null && map != currentMap)
			{
				map.mergeFrom(currentMap);
			}
			currentMap = map;
		}
		
		// Indicate the current cache
		currentFileName = filename;
	}
	
	   @Override
	    public IBinder onBind(Intent intent)
	    {
	        // Return a new holder instance
	        return new ServiceBinder<>(this);
	    }
	    
	    @Override
	    public void onCreate()
	    {
	        super.onCreate();
	        
	        localBroadcastManager = LocalBroadcastManager.getInstance(this);
			notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			
			// NotificationChannel exists only from API 26. Earlier versions use the builder
			// without a channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		        notificationChannel.setShowBadge(false);
		        notificationChannel.enableLights(false);
		        notificationChannel.enableVibration(false);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			
			// Ensure the current map is initialized and has the listener set
			if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			{
				currentMap = new AudioCacheMap(mapListener);
			}
			currentMap.statusCallback = mapStatusCallback;
			
	        // Create the receivers
			if (downloaderReceiver == null)
			{
				IntentFilter statusIntentFilter = new IntentFilter("com.example.cleanbandit.music.FileDownloader.broadcast.DOWNLOADED");
				statusIntentFilter.addAction("com.example.cleanbandit.music.FileDownloader.broadcast.DOWNLOADING");
				statusIntentFilter.addAction("com.example.cleanbandit.music.FileDownloader.broadcast.PROGRESS");
				statusIntentFilter.addAction("com.example.cleanbandit.music.FileDownloader.broadcast.CANCELLED");
				statusIntentFilter.addAction("com.example.cleanbandit.music.FileDownloader.broadcast.ERROR");
				statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				downloaderReceiver = new FileDownloaderReceiver();
				if (downloaderReceiver != null) { localBroadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter); }
			}
			
			if (saverReceiver == null)
			{
				IntentFilter statusIntentFilter = new IntentFilter("com.example.cleanbandit.music.AudioCacheSaver.broadcast.SAVED");
				statusIntentFilter.addAction("com.example.cleanbandit.music.AudioCacheSaver.broadcast.CANCELLED");
				statusIntentFilter.addAction("com.example.cleanbandit.music.AudioCacheSaver.broadcast.ERROR");
				statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				saverReceiver = new AudioCacheSaverReceiver();
				if (saverReceiver != null)
				{
					localBroadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
					// Cleared when the receiver is registered, so the first save is not mistaken
					// for a duplicate.
					savingFileName = "";
				}
			}
			
			if (loaderReceiver == null)
			{
				IntentFilter statusIntentFilter = new IntentFilter("com.example.cleanbandit.music.AudioCacheLoader.broadcast.LOADED");
				statusIntentFilter.addAction("com.example.cleanbandit.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				statusIntentFilter.addAction("com.example.cleanbandit.music.AudioCacheLoader.broadcast.CANCELLED");
				statusIntentFilter.addAction("com.example.cleanbandit.music.AudioCacheLoader.broadcast.ERROR");
				statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				loaderReceiver = new AudioCacheLoaderReceiver();
				if (loaderReceiver != null)
				{
					localBroadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
					// Cleared when the receiver is registered, so the first load is not mistaken
					// for a duplicate.
					loadingFileName = "";
				}
			}
			
			if (updaterReceiver == null)
			{
				IntentFilter statusIntentFilter = new IntentFilter("com.example.cleanbandit.music.AudioCacheUpdater.broadcast.SAVED");
				statusIntentFilter.addAction("com.example.cleanbandit.music.AudioCacheUpdater.broadcast.CANCELLED");
				statusIntentFilter.addAction("com.example.cleanbandit.music.AudioCacheUpdater.broadcast.ERROR");
				statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				updaterReceiver = new AudioCacheUpdaterReceiver();
				if (updaterReceiver != null)
				{
					localBroadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
				}
			}

	    }

	    @Override
	    public void onDestroy()
	    {
	    	if (downloaderReceiver != null)
    		{
    			localBroadcastManager.unregisterReceiver(downloaderReceiver);
    			downloaderReceiver = null;
    		}

	    	if (saverReceiver != null)
    		{
    			localBroadcastManager.unregisterReceiver(saverReceiver);
    			saverReceiver = null;
    			savingFileName = "";
    		}
	    	
	    	if (loaderReceiver != null)
    		{
    			localBroadcastManager.unregisterReceiver(loaderReceiver);
    			loaderReceiver = null;
    			loadingFileName = "";
    		}
	    	
	    	if (updaterReceiver != null)
    		{
    			localBroadcastManager.unregisterReceiver(updaterReceiver);
    			updaterReceiver = null;
    		}
	        
	    	// Save immediately
	        saveCurrent();
	        
	        // The map can stay in the static cacheMaps after this service is gone. Detaching the
	        // callbacks stops it from calling back into a destroyed service.
	        if (currentMap != null)
    		{
	        	currentMap.statusCallback = null;
	        	currentMap.deleteListener = null;
    		}
	        currentMap = null;

	        super.onDestroy();
	    }

	    @Override
	    public void onLowMemory()
	    {
	        super.onLowMemory();
	    }

	    @Override
	    public int onStartCommand(final Intent intent, int flags, int startId)
	    {
	        String action = intent.getAction();
	        
	        if (action.equals("com.example.cleanbandit.music.AudioCache.action.START"))
	        {
	        	// Nothing happens, but this guarantees the service is started
	        }
			else if (action.equals("com.example.cleanbandit.music.AudioCache.action.SAVE_CACHE"))
			{
				String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");
				// With no file name given, the current cache is used. If that is also empty,
				// startSave ignores the request.
				if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				{
					filename = currentFileName;
				}
				
				boolean onlyIfChanged = intent.getBooleanExtra("com.example.cleanbandit.music.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED, the save is skipped unless there was activity after the
				// last completed save.
				if (!onlyIfChanged || hasUnsavedChanges())
				{
					// Save to the specified cache
					saveFile(filename);
				}
			}
	        else if (action.equals("com.example.cleanbandit.music.AudioCache.action.LOAD_CACHE"))
	        {
				String filename = intent.getStringExtra("com.example.cleanbandit.music.extra.FILENAME");
				// With no file name given, the current cache is used. If that is also empty,
				// loadFile ignores the request.
				if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				{
					filename = currentFileName;
				}

				// Load from the specified cache
				loadFile(filename);
	        }
			else if (action.equals("com.example.cleanbandit.music.AudioCache.action.SET_ITEM"))
			{
	        }
	        else if (action.equals("com.example.cleanbandit.music.AudioCache.action.DOWNLOAD"))
	        {
	        	String fromUri = intent.getStringExtra("com.example.cleanbandit.music.extra.FROM_URI");
	        	boolean overwrite = intent.getBooleanExtra("com.example.cleanbandit.music.extra.OVERWRITE", false);
	        	boolean autoplay = intent.getBooleanExtra("com.example.cleanbandit.music.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.cleanbandit.music.extra.AUTOPLAY_INTENT");
				download(fromUri, overwrite, autoplay, autoplayIntent);
	        }
	        else if (action.equals("com.example.cleanbandit.music.AudioCache.action.DELETE"))
	        {
	        	String fromUri = intent.getStringExtra("com.example.cleanbandit.music.extra.FROM_URI");
	        	deleteCachedFile(fromUri);
	        }

	        // Don't restart this service until it is really needed
	        return START_NOT_STICKY;
	    }

	    @Override
	    public void onTaskRemoved(Intent rootIntent)
	    {
	        super.onTaskRemoved(rootIntent);
	    }

	    @Override
	    public boolean onUnbind(Intent intent)
	    {
	    	// Allow rebind
	        return true;
	    }

	    /**
	     * Saves the current cached file
	     */
	    final void saveFile(String filename)
    	{
			startSave(filename, currentMap);
    	}
	    
	    
	    /**
	     * Download a file.
	     * 
	     * @param fromUri The file on the internet to download
	     * @param overwrite If true, overwrites the existing local file.  Should be false to avoid re-downloading the file.
	     * @return true if the download is in progress or complete and false if it cannot be processed.
	     */
	    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	    {
	    	// A uri that is already pending counts as in progress, and returns true without being
	    	// counted again.
	    	boolean result = isPending(fromUri);
	    	
	    	if (!result)
	    	{
	    		if (currentMap != null && fromUri != null && fromUri.length() > 0)
	    		{
		    		// Check to see if the file has been downloaded before
		    		if (!overwrite && currentMap.hasFile(fromUri))
		    		{
		    			String filePath = currentMap.getFilePath(fromUri);
			
		    			// Does the file exist?
		    			File file = new File(filePath);
		   				// The map can list a file that was removed from storage. In that case the
		   				// file is downloaded again below.
		   				if (file.exists())
		    			{
		    				currentMap.setState(fromUri, CacheItemState.READY);

		    				// Broadcast the file exists
							Intent localIntent = new Intent();
							localIntent.setAction("com.example.cleanbandit.music.AudioCache.broadcast.ALREADY_IN_CACHE");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.example.cleanbandit.music.extra.FROM_URI", fromUri);
							localIntent.putExtra("com.example.cleanbandit.music.extra.TO_PATH", filePath);
			                localBroadcastManager.sendBroadcast(localIntent);
							if (autoplay && autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
									// Ignore
								}
							}

		    				// Success!
			    			result = true;
			    		}
			    	}
		    		
		    		// Download the file, if it isn't already in cache or it needs to be overwritten
		    		if (!result) 
		    		{
		    			// When offline, nothing is queued and the method returns false. The item
		    			// state is left as it was.
		    			if (NetworkUtils.isOnline())
		    			{
							// Starting a download, so keep the process running. Counted only here,
							// as only a started download ends with a broadcast that counts it down.
							Notification notification = getNotificationBuilder().setContentText("").build();
							activeDownloads++;
							// Uses the same id as the progress notification, so progress updates replace this
							// notification instead of adding a new one.
							startForeground(R.id.audio_download_notification, notification);

		    				// Mark item as queued
		    				currentMap.setState(fromUri, CacheItemState.QUEUED);
		    			
		    				// Ensure the cache directory exists
		    				File file = new File(currentMap.getDirectory());
		    				file.mkdirs();
		    				
		    				// The path is stored first, so getFilePath below returns this
		    				// generated path.
		    				String filePath = currentMap.generatePath(fromUri);
		    				currentMap.setPath(fromUri, filePath);

			    			// Fire off another intent to start the download
		    				Intent downloadIntent = new Intent(this, FileDownloader.class);

			                // Pass the remote URL and the download destination
		    				downloadIntent.putExtra("com.example.cleanbandit.music.extra.FROM_URI", fromUri);
		    				downloadIntent.putExtra("com.example.cleanbandit.music.extra.TO_PATH", currentMap.getFilePath(fromUri));

		    				downloadIntent.putExtra("com.example.cleanbandit.music.extra.ACCEPT_HEADER", "audio/*");

		    				// Pass along the autoplay intent
		    				downloadIntent.putExtra("com.example.cleanbandit.music.extra.AUTOPLAY", autoplay);
		    				// Lets later broadcasts for this download be matched to this cache
		    				// even if the user switches caches before it ends.
		    				downloadIntent.putExtra("com.example.cleanbandit.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
		    				downloadIntent.putExtra("com.example.cleanbandit.music.extra.TIMESTAMP", System.currentTimeMillis());
		    				if (autoplayIntent != null) { downloadIntent.putExtra("com.example.cleanbandit.music.extra.AUTOPLAY_INTENT", autoplayIntent); }

		                    // Do not overwrite! (item is not in cache or was deleted)
		                    downloadIntent.putExtra("com.example.cleanbandit.music.extra.OVERWRITE", false);

		                    // Do not accept HTML content
		    				ArrayList<String> values = new ArrayList<>();
		                    values.add("text/html");
		                    downloadIntent.putStringArrayListExtra("com.example.cleanbandit.music.extra.UNACCEPTABLE_MIME_TYPES", values);

		    				// Now that everything is ready, start it!
		                    startService(downloadIntent);
		                    
		                    // This download is in progress
		    				addPendingDownload(fromUri);
		    			
		    				// Success!
			                result = true;
			            }
		    		}
	    		}
	    	}
	    	
	    	return result;
	    }

	    public final boolean downloadFile(String fromUri)
	    {
	    	// Downloads without overwrite or autoplay.
	    	return download(fromUri, false, false, null);
	    }

	    /**
	     * Deletes the locally cached file of an item
	     */
	    public final boolean deleteCachedFile(final String fileName)
	    {
	    	boolean result = false;
	    	
	    	// Returns false, and deletes nothing, when offline or when the map holds no file for
	    	// the name.
	    	if (currentMap != null && fileName != null && fileName.length() > 0 && NetworkUtils.isOnline() && currentMap.hasFile(fileName))
			{
	    		final String path = currentMap.getFilePath(fileName);
		
	    		if (path != null && path.length() > 0)
		    	{
	    			File file = new File(path);
		   			if (file.exists())
		   			{
			    		// The deletion runs asynchronously. Map state and broadcasts change only
			    		// in the callback, so true means the deletion was started, not finished.
			    		new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
				    	{
							public void onComplete(boolean success)
							{
								if (success)
								{
									currentMap.setPersisted(fileName, false);
									currentMap.setState(fileName, CacheItemState.READY);
									broadcastDeleted(fileName, path);
								}
								else
								{
									// The file could not be deleted
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
			    	}
		   			else
		   			{
		   				// The file has already been deleted
		   				currentMap.setPersisted(fileName, false);
						currentMap.setState(fileName, CacheItemState.READY);
		   			}
		   			result = true;
		    	}
		   		else
		   		{
		   			// If there is no path, then it was probably never downloaded
		   			result = true;
		   		}
			}
	    	
	    	return result;
	    }
	    
	    public final CacheItem getItem(String key)
	    {
	    	if (currentMap != null) { return currentMap.getCacheItem(key); }
	    	// Without a map, an empty item is returned instead of null.
	    	return CacheItem.empty();
	    }
	    
	    public final boolean hasItem(String key)
	    {
	    	if (currentMap != null) { return currentMap.hasItem(key); }
	    	return false;
	    }
	    
	    public final boolean isCached(String key)
	    {
	    	if (currentMap != null) { return currentMap.hasFile(key); }
	    	return false;
	    }
	    
	    public final String getItemPath(String key)
	    {
	    	if (currentMap != null) { return currentMap.getFilePath(key); }
	    	return "";
	    }
}
