package com.fennorex.cleanbandit.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time on the worker thread, and tells
 * AudioCacheService with DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying
 * the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. A response
 * other than 200 or of a refused MIME type is an error. The body goes to a ".part" file that is
 * moved to TO_PATH once complete. CANCEL is handled in onStartCommand so it reaches the running
 * download: it stops the downloads of its uri that were asked for up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
  private static final String EXTRA = "com.example.cleanbandit.music.extra.";
  private static final String CANCEL = "com.example.cleanbandit.music.FileDownloader.action.CANCEL";
  private static final int TIMEOUT_MILLIS = 30000;
  /** PROGRESS is sent for every hundredth of a known length, else every so many bytes. */
  private static final long PROGRESS_STEP_BYTES = 8 * 1024;

  /** The TIMESTAMP of the last CANCEL for each uri. */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

  public FileDownloader() { super("FileDownloader"); }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && CANCEL.equals(intent.getAction()))
    {
      String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
      if (fromUri != null)
        cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    }
    // The CANCEL intent is queued too, so the service stops only after it; onHandleIntent skips it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (CANCEL.equals(intent.getAction()))
      return;
    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    if (isCancelled(intent))
      send(reply(intent, "CANCELLED"));
    else if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
      send(reply(intent, "DOWNLOADED"));
    else
      download(intent, file);
  }

  private void download(Intent intent, File file)
  {
    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    send(reply(intent, "DOWNLOADING"));
    File part = new File(file.getPath() + ".part");
    String failure = null;
    boolean complete = false;
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      String type = connection.getContentType();
      type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
      List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (code != HttpURLConnection.HTTP_OK)
        failure = "HTTP " + code;
      else if ((refused != null) && refused.contains(type))
        failure = type;
      else
        complete = copy(intent, connection.getInputStream(), part, Math.max(connection.getContentLength(), 0));
    }
    catch (IOException e)
    {
      failure = e.toString();
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
    if ((failure == null) && complete && part.renameTo(file))
    {
      send(reply(intent, "DOWNLOADED"));
      return;
    }
    part.delete();
    if ((failure == null) && !complete)
      send(reply(intent, "CANCELLED"));
    else
      send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, fromUri, (failure != null) ? failure : file.getPath())));
  }

  /** Copies the body to the file with PROGRESS on the way; false when cancelled first. */
  private boolean copy(Intent intent, InputStream in, File part, long totalBytes) throws IOException
  {
    OutputStream out = new FileOutputStream(part);
    try
    {
      byte[] buffer = new byte[8192];
      long progressBytes = 0;
      long reportedBytes = 0;
      long stepBytes = (totalBytes > 0) ? Math.max(totalBytes / 100, 1) : PROGRESS_STEP_BYTES;
      int count;
      while ((count = in.read(buffer)) != -1)
      {
        if (isCancelled(intent))
          return false;
        out.write(buffer, 0, count);
        progressBytes += count;
        if ((progressBytes - reportedBytes >= stepBytes) || (progressBytes == totalBytes))
        {
          send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progressBytes).putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
          reportedBytes = progressBytes;
        }
      }
      return !isCancelled(intent);
    }
    finally
    {
      out.close();
      in.close();
    }
  }

  private boolean isCancelled(Intent intent)
  {
    Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
    return (cancelTime != null) && (intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime);
  }

  private Intent reply(Intent request, String status)
  {
    Intent reply = new Intent("com.example.cleanbandit.music.FileDownloader.broadcast." + status);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
    reply.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
    reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    reply.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
    if (autoplayIntent != null)
      reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
    return reply;
  }

  private void send(Intent reply) { LocalBroadcastManager.getInstance(this).sendBroadcast(reply); }
}
