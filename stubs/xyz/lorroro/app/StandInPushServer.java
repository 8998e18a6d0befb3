package xyz.lorroro.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the ntfy push server: one small HTTPS server on loopback, port 443, which
 * stubs/hosts names for Push.DEFAULT_NTFY's host and for localhost; stubs/ntfy.p12 holds its
 * certificate, trusted through the JVM's trust store setting (stubs/jvm.args).
 *
 * <ul>
 *   <li>POST /up… : a UnifiedPush endpoint that the distributor stand-in handed out; the body goes
 *       to that distributor, 201, or 404 for an unknown endpoint.
 *   <li>POST /TOPIC : publishes the text as a message on TOPIC.
 *   <li>GET /TOPIC1,TOPIC2/json[?since=ID] : streams one JSON object a line: "open" first, then the
 *       cached messages after ID, then each new message, and a "keepalive" now and then.
 * </ul>
 */
final class StandInPushServer {

  static final int PORT = 443;
  private static StandInPushServer running;

  private final Map<String, Consumer<byte[]>> endpoints = new ConcurrentHashMap<>();
  private final List<JSONObject> messages = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();

  /** The one server of this process, started on first use. */
  static synchronized StandInPushServer get() throws Exception {
    if (running == null) running = new StandInPushServer();
    return running;
  }

  private StandInPushServer() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      ks.load(in, "standin".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "standin".toCharArray());
    // The JDK's own TLS server fails beside Robolectric's Conscrypt, so Conscrypt serves.
    SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
    tls.init(kmf.getKeyManagers(), null, null);
    HttpsServer http = HttpsServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
    http.setHttpsConfigurator(new HttpsConfigurator(tls));
    http.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "push server");
      t.setDaemon(true);
      return t;
    }));
    http.createContext("/", this::handle);
    http.start();
  }

  /** A new endpoint whose pushes go to {@code sink}. */
  String newEndpoint(Consumer<byte[]> sink) {
    String path = "up" + id() + id();
    endpoints.put(path, sink);
    return "https://localhost/" + path;
  }

  void dropEndpoint(String endpoint) {
    endpoints.remove(endpoint.substring(endpoint.lastIndexOf('/') + 1));
  }

  private String id() {
    String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 12; i++) b.append(abc.charAt(random.nextInt(abc.length())));
    return b.toString();
  }

  private void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath().substring(1);
    try {
      if ("POST".equals(x.getRequestMethod()) && path.startsWith("up")) {
        Consumer<byte[]> sink = endpoints.get(path);
        byte[] body = x.getRequestBody().readAllBytes();
        if (sink != null) sink.accept(body);
        reply(x, sink == null ? 404 : 201, "");
      } else if ("POST".equals(x.getRequestMethod()) && !path.contains("/")) {
        JSONObject m = event("message", path)
            .put("message", new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (messages) {
          messages.add(m);
          messages.notifyAll();
        }
        reply(x, 200, m.toString());
      } else if ("GET".equals(x.getRequestMethod()) && path.endsWith("/json")) {
        stream(x, Arrays.asList(path.substring(0, path.length() - 5).split(",")));
      } else {
        reply(x, 404, "");
      }
    } catch (org.json.JSONException e) {
      reply(x, 500, "");
    } finally {
      x.close();
    }
  }

  private JSONObject event(String type, String topic) throws org.json.JSONException {
    return new JSONObject().put("id", id()).put("time", System.currentTimeMillis() / 1000)
        .put("event", type).put("topic", topic);
  }

  private void stream(HttpExchange x, List<String> topics) throws IOException, org.json.JSONException {
    x.getResponseHeaders().set("Content-Type", "application/x-ndjson");
    x.sendResponseHeaders(200, 0);
    OutputStream out = x.getResponseBody();
    String since = x.getRequestURI().getQuery() == null ? null
        : x.getRequestURI().getQuery().replaceFirst("^.*since=([^&]*).*$", "$1");
    send(out, event("open", String.join(",", topics)));
    int next;
    synchronized (messages) {
      next = messages.size();
      for (int i = 0; since != null && i < messages.size(); i++)
        if (since.equals(messages.get(i).getString("id"))) next = i + 1;
    }
    while (true) {
      List<JSONObject> fresh;
      synchronized (messages) {
        if (next == messages.size()) {
          try {
            messages.wait(30000);
          } catch (InterruptedException e) {
            return;
          }
        }
        fresh = new ArrayList<>(messages.subList(next, messages.size()));
        next = messages.size();
      }
      if (fresh.isEmpty()) send(out, event("keepalive", String.join(",", topics)));
      for (JSONObject m : fresh) if (topics.contains(m.getString("topic"))) send(out, m);
    }
  }

  private static void send(OutputStream out, JSONObject line) throws IOException {
    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  private static void reply(HttpExchange x, int code, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    if (b.length > 0) x.getResponseBody().write(b);
  }
}
