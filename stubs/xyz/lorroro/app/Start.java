package xyz.lorroro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: launches the app under Robolectric as Android would, with the stand-ins in place
 * (StandInKeyStore, StandInPushServer, StandInDistributor), and reads commands from the terminal,
 * one a line, playing the parts of the page, the user and the system. Run it with stubs/start.
 * After each command it prints what reached the page, the toasts, the notifications, and the
 * activities and services the app started; the services are created and started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  final Application app = RuntimeEnvironment.getApplication();
  PrintStream out = System.out;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  StandInDistributor distributor;
  final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /** The WebView's JavaBridge thread, on which the page's calls arrive. */
  private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
  private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
  private int toasts;
  /** Every script the app evaluated in the page, and every activity it started, in order. */
  final List<String> page = new ArrayList<>();
  final List<Intent> started = new ArrayList<>();

  @Test
  public void console() throws Exception {
    launch();
    out.println("screen: " + web.getUrl() + ", bridge " + MainActivity.BRIDGE + " "
        + (shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE) != null ? "attached" : "missing"));
    out.println("commands: BRIDGE_METHOD ARGS, share FILE, open URI, navigate URL, auth ok|fail, permission yes|no,"
        + " wait SECONDS, ring INSTANCE JSON, publish URL TEXT; end of input quits");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) continue;
      out.println("> " + line);
      try {
        command(line.trim());
      } catch (Exception e) {
        out.println("error: " + e);
      }
      settle();
    }
    out.println("end of input");
  }

  /** Installs the stand-ins and sends the launcher intent to MainActivity. */
  void launch() throws Exception {
    StandInKeyStore.install();
    distributor = new StandInDistributor(app, StandInPushServer.get(), StandInDistributor.PACKAGE);
    controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup();
    show();
    settle();
  }

  /** Looks at the controller's current activity, and lets the engine load the page it shows. */
  void show() {
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    load(web.getUrl());
  }

  /** The engine fetches a page through the client, and reports the page as started. */
  void load(String url) {
    WebResourceResponse page = fetch(url);
    out.println("page: " + url + " " + page.getStatusCode() + " " + page.getMimeType());
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
  }

  /** What the WebView engine asks the client for a URL. */
  WebResourceResponse fetch(String url) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
  }

  /** A main-frame GET of a URL, as the engine hands it to the client. */
  static WebResourceRequest request(String url) {
    Uri uri = Uri.parse(url);
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  void command(String line) throws Exception {
    List<String> w = words(line);
    String verb = w.get(0);
    switch (verb) {
      case "share": {
        String type = URLConnection.guessContentTypeFromName(w.get(1));
        controller.newIntent(new Intent(Intent.ACTION_SEND)
            .setType(type == null ? "image/*" : type)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(w.get(1)))));
        break;
      }
      case "open":
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(w.get(1))));
        break;
      case "auth":
        if ("ok".equals(w.get(1))) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        break;
      case "permission": {
        // The system answers as the result of the REQUEST_PERMISSIONS activity the app started.
        Intent asked = null;
        for (Intent i : started) {
          if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) asked = i;
        }
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (String p : names) {
          if ("yes".equals(w.get(1))) shadowOf(app).grantPermissions(p);
          else shadowOf(app).denyPermissions(p);
        }
        java.util.Arrays.fill(results, "yes".equals(w.get(1))
            ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        break;
      }
      case "navigate":
        // The page follows a link: the engine loads it only where the app's client lets it.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(w.get(1)))) load(w.get(1));
        break;
      case "wait":
        waitFor(Double.parseDouble(w.get(1)));
        break;
      case "ring":
        out.println("http " + ring(w.get(1), rest(line, w.get(1))));
        break;
      case "publish":
        out.println("http " + post(w.get(1), rest(line, w.get(1)).getBytes(StandardCharsets.UTF_8), null));
        break;
      default:
        out.println("-> " + call(verb, w.subList(1, w.size()).toArray()));
        if ("vibrate".equals(verb)) out.println("vibrator: " + vibration());
    }
  }

  /** Calls a bridge method as the page does: on the bridge thread, with string arguments. */
  Object call(String method, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE);
    for (Method m : bridge.getClass().getDeclaredMethods()) {
      if (!m.getName().equals(method) || m.getParameterCount() != args.length
          || !m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) continue;
      Object[] typed = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
        Object a = "null".equals(args[i]) ? null : args[i];
        typed[i] = m.getParameterTypes()[i] == boolean.class ? Boolean.valueOf(String.valueOf(a)) : a;
      }
      m.setAccessible(true);
      try {
        Object result = bridgeThread.submit(() -> m.invoke(bridge, typed)).get();
        return m.getReturnType() == void.class ? "(no answer)" : result;
      } catch (java.util.concurrent.ExecutionException e) {
        throw e.getCause() instanceof InvocationTargetException
            ? (Exception) e.getCause().getCause() : e;
      }
    }
    throw new IllegalArgumentException("no bridge method " + method + " with " + args.length + " arguments");
  }

  /** The script the app evaluated in the page since the last look, or null. */
  private String takeJavascript() {
    String js = shadowOf(web).getLastEvaluatedJavascript();
    try {
      java.lang.reflect.Field f = org.robolectric.shadows.ShadowWebView.class
          .getDeclaredField("lastEvaluatedJavascript");
      f.setAccessible(true);
      f.set(shadowOf(web), null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    return js;
  }

  /** What the vibrator played last: the segments of its effect. */
  static String vibration() throws ReflectiveOperationException {
    java.lang.reflect.Field f = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
    f.setAccessible(true);
    return String.valueOf(f.get(null));
  }

  /** The application server's part: encrypts JSON to an instance and posts it to its endpoint. */
  int ring(String instance, String json) throws Exception {
    JSONObject sub = new JSONObject((String) call("pushInstance", instance));
    byte[] body = WebPush.encrypt(json.getBytes(StandardCharsets.UTF_8),
        WebPush.b64u(sub.getString("p256dh")), WebPush.b64u(sub.getString("auth")));
    return post(sub.getString("endpoint"), body, "aes128gcm");
  }

  static int post(String url, byte[] body, String encoding) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    if (encoding != null) c.setRequestProperty("Content-Encoding", encoding);
    try (OutputStream os = c.getOutputStream()) {
      os.write(body);
    }
    int code = c.getResponseCode();
    c.disconnect();
    return code;
  }

  /** Lets broadcasts, services and worker threads run for a while. */
  void waitFor(double seconds) throws InterruptedException {
    long end = System.currentTimeMillis() + (long) (seconds * 1000);
    while (System.currentTimeMillis() < end) {
      settle();
      Thread.sleep(20);
    }
  }

  /** Runs what waits on the main thread, as Android's system does, and prints what it shows. */
  void settle() {
    do {
      if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
      report();
    } while (!shadowOf(Looper.getMainLooper()).isIdle());
  }

  private void report() {
    String js = takeJavascript();
    if (js != null) {
      page.add(js);
      out.println("page <- " + js);
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    if (distributor.log.length() > 0) {
      out.print(distributor.log);
      distributor.log.setLength(0);
    }
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (seen.add(n)) out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      started.add(i);
      out.println("activity started: " + i.toUri(0));
      if (Push.LINK_URI.equals(i.getDataString()) && app.getPackageManager().resolveActivity(i, 0) != null)
        distributor.answerLink(activity, i);
    }
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (i.getComponent() == null) continue; // the distributor's bind, which it handles itself
      out.println("service started: " + i.getComponent().getShortClassName());
      Intent start = i;
      services.computeIfAbsent(i.getComponent().getClassName(), n -> create(n, start)).startCommand(0, 1);
    }
    for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
      out.println("service stopped: " + i.getComponent().getShortClassName());
      ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
      if (s != null) s.destroy();
    }
  }

  @SuppressWarnings("unchecked")
  private static ServiceController<? extends Service> create(String name, Intent intent) {
    try {
      return Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** What follows {@code word} on the line, as it was typed. */
  private static String rest(String line, String word) {
    return line.substring(line.indexOf(word) + word.length()).trim();
  }

  /** Splits at spaces; 'single quotes' keep spaces and double quotes inside. */
  static List<String> words(String line) {
    List<String> w = new ArrayList<>();
    for (int i = 0; i < line.length(); ) {
      if (line.charAt(i) == ' ') { i++; continue; }
      int end = line.charAt(i) == '\'' ? line.indexOf('\'', i + 1) : line.indexOf(' ', i);
      if (end < 0) end = line.length();
      w.add(line.substring(line.charAt(i) == '\'' ? i + 1 : i, end));
      i = end + 1;
    }
    return w;
  }
}
