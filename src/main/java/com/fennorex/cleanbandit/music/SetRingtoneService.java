package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset, a file the audio cache holds, or the remote file) into the public
 * ringtones, notifications or alarms folder, adds the copy to the MediaStore as that kind of sound
 * and makes it the default sound of its type. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService
{
  public static final String ACTION_RINGTONE_SET = "com.fennorex.cleanbandit.music.SetRingtoneService.RINGTONE_SET";
  public static final String ACTION_ERROR = "com.fennorex.cleanbandit.music.SetRingtoneService.ERROR";
  public static final String EXTRA_AUDIO_ITEM = "com.fennorex.cleanbandit.music.SetRingtoneService.AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = "com.fennorex.cleanbandit.music.SetRingtoneService.AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = "com.fennorex.cleanbandit.music.SetRingtoneService.RINGTONE_TYPE";
  public static final String EXTRA_URI = "com.fennorex.cleanbandit.music.SetRingtoneService.URI";
  public static final String EXTRA_MESSAGE = "com.fennorex.cleanbandit.music.SetRingtoneService.MESSAGE";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    Intent result;
    try
    {
      Uri uri;
      InputStream in = open(item, folder);
      try
      {
        uri = save(in, item, type);
      }
      finally
      {
        in.close();
      }
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = new Intent(ACTION_RINGTONE_SET);
      result.putExtra(EXTRA_URI, uri.toString());
    }
    catch (IOException | SecurityException | IllegalArgumentException e)
    {
      result = new Intent(ACTION_ERROR);
      result.putExtra(EXTRA_MESSAGE, e.toString());
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /** The track's asset, the file the audio cache holds for it, or else its remote file. */
  private InputStream open(AudioItem item, String folder) throws IOException
  {
    if (item.isAsset())
      return getAssets().open(((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri);
    AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
    if ((cache != null) && cache.hasFile(item.uri))
      return new FileInputStream(cache.getFilePath(item.uri));
    HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
    int status = connection.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK)
    {
      connection.disconnect();
      throw new IOException(item.uri + ": HTTP " + status);
    }
    return connection.getInputStream();
  }

  /**
   * Puts the copy, named as the last segment of the track's uri, in the public folder of the type
   * and adds it to the MediaStore as that kind of sound. From Android 10 the MediaStore creates
   * the file and it is written through its uri; before, the file is written and then added by path.
   */
  private Uri save(InputStream in, AudioItem item, int type) throws IOException
  {
    String path = AudioItem.getBaseUri(item.uri);
    String name = path.substring(path.lastIndexOf('/') + 1);
    String folder = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
        : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      uri = insert(resolver, values);
      copy(in, resolver.openOutputStream(uri));
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
    }
    else
    {
      File dir = Environment.getExternalStoragePublicDirectory(folder);
      File file = new File(dir, name);
      if (!dir.isDirectory() && !dir.mkdirs())
        throw new IOException("Unable to create " + dir);
      copy(in, new FileOutputStream(file));
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      uri = insert(resolver, values);
    }
    return uri;
  }

  private static Uri insert(ContentResolver resolver, ContentValues values) throws IOException
  {
    Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    if (uri == null)
      throw new IOException("The MediaStore did not add " + values);
    return uri;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException
  {
    try
    {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1)
        out.write(buffer, 0, count);
    }
    finally
    {
      out.close();
    }
  }
}
