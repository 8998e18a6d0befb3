package xyz.lorroro.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener mode: a foreground service that keeps one ntfy JSON stream open per server on that
 * server's topics, and hands each message to Push as a wake.
 */
public final class ListenerService extends Service {

  private static volatile ListenerService alive;
  private static volatile String lastError;

  /** server → whether its stream is open now. */
  private final Map<String, Boolean> open = new ConcurrentHashMap<>();
  private final List<Stream> streams = new ArrayList<>();

  /** Starts the service when a listener is wanted and stops it otherwise. */
  static void sync(Context ctx) {
    Intent i = new Intent(ctx, ListenerService.class);
    if (Push.get(ctx).listenerWanted()) ctx.startForegroundService(i);
    else ctx.stopService(i);
  }

  static boolean isAlive() {
    return alive != null;
  }

  /** True while every server's stream is open. */
  static boolean connected() {
    ListenerService s = alive;
    return s != null && !s.open.isEmpty() && !s.open.containsValue(false);
  }

  static String lastError() {
    return lastError;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    alive = this;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(Notifier.ID_ONGOING, Notifier.ongoing(this),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(Notifier.ID_ONGOING, Notifier.ongoing(this));
    }
    // Each start may carry new topics, so the streams are opened afresh.
    closeStreams();
    for (Map.Entry<String, List<String>> e : Push.get(this).listenerTopics().entrySet()) {
      open.put(e.getKey(), false);
      Stream s = new Stream(e.getKey(), String.join(",", e.getValue()));
      streams.add(s);
      s.start();
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    alive = null;
    closeStreams();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void closeStreams() {
    for (Stream s : streams) s.close();
    streams.clear();
    open.clear();
  }

  /** One server's subscription, reopened after a pause that grows while it keeps failing. */
  private final class Stream extends Thread {
    private final String server, topics;
    private volatile boolean closed;
    private volatile HttpURLConnection conn;

    Stream(String server, String topics) {
      super("ntfy " + server);
      this.server = server;
      this.topics = topics;
    }

    /** Called on the main thread, which may do no network: a TLS close sends, so it goes apart. */
    void close() {
      closed = true;
      interrupt();
      HttpURLConnection c = conn;
      if (c != null) new Thread(c::disconnect, "ntfy close").start();
    }

    @Override
    public void run() {
      Push push = Push.get(ListenerService.this);
      long pause = 1000;
      while (!closed) {
        try {
          String since = push.lastId(server);
          conn = (HttpURLConnection) new URL(server + "/" + topics + "/json"
              + (since == null ? "" : "?since=" + since)).openConnection();
          conn.setConnectTimeout(15000);
          // ntfy sends a keepalive well within this.
          conn.setReadTimeout(120000);
          try (BufferedReader in = new BufferedReader(
              new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; !closed && (line = in.readLine()) != null; ) {
              JSONObject e = new JSONObject(line);
              String event = e.optString("event");
              if ("open".equals(event)) {
                open.put(server, true);
                pause = 1000;
              } else if ("message".equals(event)) {
                push.setLastId(server, e.getString("id"));
                push.onListenerWake(server, e.getString("topic"), e.optString("message", null));
              }
            }
          }
          throw new IOException("stream ended");
        } catch (IOException | JSONException e) {
          if (closed) break;
          open.put(server, false);
          lastError = server + ": " + e.getClass().getSimpleName();
          try {
            Thread.sleep(pause);
          } catch (InterruptedException stop) {
            break;
          }
          pause = Math.min(pause * 2, 300000);
        }
      }
    }
  }
}
