package com.fennorex.cleanbandit.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's statistics from the SHOUTcast v1 page /7.html of the stream's server:
 * {@code <html><body>current,status,peak,max,unique,bitrate,song title</body></html>}.
 */
public class StreamInfoTask extends InfoTask<String>
{
  public StreamInfoTask(Listener listener) { super(listener); }

  /** Null when the server can't be reached or does not answer with a statistics page. */
  @Override
  protected TrackInfo doInBackground(String... streamUris)
  {
    try
    {
      URL stream = new URL(streamUris[0]);
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      HttpURLConnection connection = (HttpURLConnection) page.openConnection();
      // A SHOUTcast v1 server sends the page only to a browser; anyone else gets the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try
      {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
          return null;
        return parse(read(connection.getInputStream()));
      }
      finally
      {
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** The song title, the last value, may itself hold commas. Null when the page is not one. */
  static TrackInfo parse(String page)
  {
    String lower = page.toLowerCase(Locale.US);
    int start = lower.indexOf("<body>");
    int end = lower.lastIndexOf("</body>");
    if ((start < 0) || (end < start))
      return null;
    String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
    if (values.length < 7)
      return null;
    try
    {
      return new TrackInfo(number(values[0]), number(values[1]), number(values[2]), number(values[3]),
          number(values[4]), number(values[5]), values[6].trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  private static int number(String value) { return Integer.parseInt(value.trim()); }

  private static String read(InputStream in) throws IOException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = in.read(buffer)) > 0)
        out.write(buffer, 0, count);
      return out.toString("UTF-8");
    }
    finally
    {
      in.close();
    }
  }
}
