/*
 * Serves HTTP on the loopback address: /stream writes a 44-byte WAV header and then a sine tone in
 * 100 ms chunks until stop, /7.html returns one comma-separated statistics line, /music/ returns
 * files of one folder, and anything else gets 404. The listener list, guarded by the instance
 * lock, feeds the current, peak and unique counts of that line, and a stream request at
 * maxListeners gets 503. startDefault keeps one shared instance on port 8616 until stop clears it,
 * and stop sets the flag the stream loops check and interrupts the worker threads.
 */
package com.fennorex.cleanbandit.music;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote media server, which can't be had here: on localhost it serves a folder
 * of files under /music/ (the remote audio file and the M3U playlist), an endless live stream at
 * /stream (a generated 8 kHz 8-bit mono WAV tone whose song title moves on over time), and that
 * stream's SHOUTcast v1 statistics page /7.html, computed from the connections it really has.
 * Run it with {@code java -cp target/classes com.fennorex.cleanbandit.music.MediaServer [port] [folder]}.
 */
public final class MediaServer
{
  public static final int DEFAULT_PORT = 8616;
  static final int SAMPLE_RATE = 8000;
  static final int BITS = 8;
  static final int MAX_LISTENERS = 32;
  static final long TITLE_MILLIS = 30000;
  static final String[] TITLES = { "Fennorex Radio - Morning Light", "Fennorex Radio - Evening Tide",
      "Fennorex Radio - Night Drive" };
  private static final int CHUNK_MILLIS = 100;
  private static MediaServer running;

  private final HttpServer server;
  private final ExecutorService executor;
  private final File folder;
  private final int maxListeners;
  private final long titleMillis;
  private final long startedAt = System.currentTimeMillis();
  private final List<HttpExchange> listeners = new ArrayList<HttpExchange>();
  private int peak;
  private volatile boolean stopped;

  private MediaServer(int port, File folder, int maxListeners, long titleMillis) throws IOException
  {
    this.folder = folder;
    this.maxListeners = maxListeners;
    this.titleMillis = titleMillis;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", new HttpHandler()
    {
      @Override
      public void handle(HttpExchange exchange) throws IOException
      {
        try
        {
          String path = exchange.getRequestURI().getPath();
          if (path.equals("/stream"))
            stream(exchange);
          else if (path.equals("/7.html"))
            send(exchange, 200, "text/html", stats().getBytes("UTF-8"));
          else if (path.startsWith("/music/"))
            file(exchange, path.substring("/music/".length()));
          else
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
        finally
        {
          exchange.close();
        }
      }
    });
    server.start();
  }

  public static MediaServer start(int port, File folder) throws IOException
  {
    return new MediaServer(port, folder, MAX_LISTENERS, TITLE_MILLIS);
  }

  /** Starts the server on the default port serving stubs/media, or returns the one running. */
  public static synchronized MediaServer startDefault() throws IOException
  {
    if (running == null)
      running = start(DEFAULT_PORT, new File("stubs/media"));
    return running;
  }

  /** Stops serving and closes the open stream connections. */
  public void stop()
  {
    synchronized (MediaServer.class)
    {
      if (running == this)
        running = null;
    }
    stopped = true;
    server.stop(0);
    executor.shutdownNow();
  }

  /** The index in TITLES of the song the stream plays now; it moves on every titleMillis. */
  int currentSong()
  {
    return (int) (((System.currentTimeMillis() - startedAt) / titleMillis) % TITLES.length);
  }

  /** SHOUTcast v1: current,status,peak,max,unique,bitrate,song title. */
  synchronized String stats()
  {
    Set<String> addresses = new HashSet<String>();
    for (HttpExchange listener : listeners)
      addresses.add(listener.getRemoteAddress().getAddress().getHostAddress());
    return "<html><body>" + listeners.size() + "," + (stopped ? 0 : 1) + "," + peak + "," + maxListeners
        + "," + addresses.size() + "," + (SAMPLE_RATE * BITS / 1000) + "," + TITLES[currentSong()]
        + "</body></html>";
  }

  private void file(HttpExchange exchange, String name) throws IOException
  {
    File file = new File(folder, name);
    if (name.indexOf('/') >= 0 || name.startsWith(".") || !file.isFile())
    {
      send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
      return;
    }
    String lower = name.toLowerCase();
    String type = lower.endsWith(".wav") ? "audio/wav" : lower.endsWith(".m3u") ? "audio/x-mpegurl"
        : lower.endsWith(".html") ? "text/html" : "application/octet-stream";
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, file.length());
    InputStream in = new FileInputStream(file);
    try
    {
      OutputStream out = exchange.getResponseBody();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) > 0)
        out.write(buffer, 0, read);
    }
    finally
    {
      in.close();
    }
  }

  private void stream(HttpExchange exchange) throws IOException
  {
    synchronized (this)
    {
      if (listeners.size() >= maxListeners)
      {
        send(exchange, 503, "text/plain", "Server full".getBytes("UTF-8"));
        return;
      }
      listeners.add(exchange);
      peak = Math.max(peak, listeners.size());
    }
    try
    {
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      exchange.getResponseHeaders().set("icy-name", "Fennorex Radio");
      exchange.getResponseHeaders().set("icy-br", String.valueOf(SAMPLE_RATE * BITS / 1000));
      exchange.getResponseHeaders().set("icy-pub", "0");
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      out.write(wavHeader());
      byte[] chunk = new byte[SAMPLE_RATE * CHUNK_MILLIS / 1000];
      long sample = 0;
      while (!stopped)
      {
        double hertz = 330 + 110 * currentSong();
        for (int i = 0; i < chunk.length; i++, sample++)
          chunk[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hertz * sample / SAMPLE_RATE));
        out.write(chunk);
        out.flush();
        Thread.sleep(CHUNK_MILLIS);
      }
    }
    catch (InterruptedException stopping)
    {
    }
    finally
    {
      synchronized (this)
      {
        listeners.remove(exchange);
      }
    }
  }

  /** A WAV header for PCM of unknown length: 8 kHz, 8 bit, mono. */
  private static byte[] wavHeader()
  {
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * BITS / 8).putShort((short) (BITS / 8))
        .putShort((short) BITS).put("data".getBytes()).putInt(-1);
    return header.array();
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }

  public static void main(String[] args) throws IOException
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    File folder = new File(args.length > 1 ? args[1] : "stubs/media");
    start(port, folder);
    String base = "http://localhost:" + port;
    String[] names = folder.list();
    if (names != null)
      for (String name : names)
        System.out.println(base + "/music/" + name);
    System.out.println(base + "/stream");
    System.out.println(base + "/7.html");
  }
}
