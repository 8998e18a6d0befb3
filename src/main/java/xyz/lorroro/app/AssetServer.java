package xyz.lorroro.app;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

/**
 * Serves the APK's assets to the WebView under the https origin reserved for app assets, so the
 * web runtime runs from a secure origin without any network.
 */
final class AssetServer {

  static final String HOST = "appassets.androidplatform.net";
  static final String ORIGIN = "https://" + HOST;
  static final String START = ORIGIN + "/index.html";

  private final AssetManager assets;

  AssetServer(AssetManager assets) {
    this.assets = assets;
  }

  /** True only for the exact asset origin: https, that host, no user info and no other port. */
  static boolean isAssetUrl(String url) {
    if (url == null) return false;
    try {
      URI u = new URI(url);
      return "https".equals(u.getScheme()) && HOST.equals(u.getHost())
          && u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
    } catch (URISyntaxException e) {
      return false;
    }
  }

  /** The asset behind an asset URL, a 404 when there is none, and null for any other URL. */
  WebResourceResponse serve(Uri url) {
    if (!isAssetUrl(url.toString())) return null;
    String path = url.getPath() == null || url.getPath().length() <= 1 ? "index.html"
        : url.getPath().substring(1);
    String mime = mimeType(path);
    try {
      InputStream in = assets.open(path);
      return new WebResourceResponse(mime, mime.startsWith("text/") ? "utf-8" : null, 200, "OK", null, in);
    } catch (IOException e) {
      return new WebResourceResponse(mime, null, 404, "Not Found", null, null);
    }
  }

  private static String mimeType(String path) {
    String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    switch (ext) {
      case "html": return "text/html";
      case "js": case "mjs": return "text/javascript";
      case "css": return "text/css";
      case "json": case "webmanifest": return "application/json";
      case "svg": return "image/svg+xml";
      case "wasm": return "application/wasm";
      case "woff2": return "font/woff2";
      default:
        String guess = URLConnection.guessContentTypeFromName(path);
        return guess == null ? "application/octet-stream" : guess;
    }
  }
}
