package xyz.lorroro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends Launched {

  @Test
  public void launchShowsTheRuntimeWithTheBridgeAndChecksCrypto() throws Exception {
    assertEquals(AssetServer.START, start.web.getUrl());
    assertEquals(200, start.fetch(AssetServer.START).getStatusCode());
    assertEquals("text/html", start.fetch(AssetServer.START).getMimeType());
    assertEquals(404, start.fetch(AssetServer.ORIGIN + "/missing.js").getStatusCode());
    assertNotNull(shadowOf(start.web).getJavascriptInterface(MainActivity.BRIDGE));
    assertNotNull(start.app.getSystemService(NotificationManager.class).getNotificationChannel("capture"));
    until(() -> call("pushStatus").contains("\"cryptoSelfCheck\":\"ok\""));
  }

  @Test
  public void bridgeAnswersOnlyTheAssetOrigin() throws Exception {
    assertEquals("3", call("apiVersion"));
    shadowOf(start.web).getWebViewClient().onPageStarted(start.web, "https://evil.example/", null);
    assertEquals("0", call("apiVersion"));
    assertEquals(Vault.err("untrusted"), call("vaultGet", "pin"));
    assertEquals("[]", call("pushTakeEvents"));
  }

  @Test
  public void vaultAndStateStoreKeepValuesApart() throws Exception {
    assertEquals("true", call("isUnlocked"));
    assertEquals(Vault.ok(null), call("vaultPut", "pin", "1234"));
    assertEquals(Vault.ok("1234"), call("vaultGet", "pin"));
    assertEquals(Vault.err("not_found"), call("stateGet", "pin"));
    assertEquals(Vault.ok(null), call("statePut", "pin", "dark"));
    assertEquals(Vault.ok("dark"), call("stateGet", "pin"));
    assertEquals(Vault.ok(null), call("vaultRemove", "pin"));
    assertEquals(Vault.err("not_found"), call("vaultGet", "pin"));
    assertEquals(Vault.ok(null), call("stateRemove", "pin"));
    assertEquals(Vault.err("not_found"), call("stateGet", "pin"));
  }

  @Test
  public void vaultRefusesBadNamesAndCorruptBlobs() throws Exception {
    assertEquals(Vault.err("bad_request"), call("vaultPut", "a/b", "x"));
    assertEquals(Vault.err("bad_request"), call("vaultGet", "x".repeat(129)));
    assertEquals(Vault.ok(null), call("vaultPut", "x".repeat(128), "x"));
    start.app.getSharedPreferences("lwis-vault", 0).edit()
        .putString("pin", Base64.encodeToString(new byte[40], Base64.NO_WRAP)).commit();
    assertEquals(Vault.err("corrupt"), call("vaultGet", "pin"));
  }

  @Test
  public void unlockAnswersThePromptUnderItsId() throws Exception {
    call("unlock", "12", "true");
    start.settle();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertEquals("{\"ok\":true,\"setupGrant\":true}", answer("12"));
    call("unlock", "13", "false");
    start.settle();
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "cancelled");
    assertEquals("{\"ok\":false,\"setupGrant\":false,\"error\":10}", answer("13"));
  }

  @Test
  public void sharedImageIsHandedOverOnceWithinTheCap() throws Exception {
    File image = File.createTempFile("shared", ".png");
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    start.command("share " + image);
    assertEquals("data:image/png;base64,AQID", call("takeSharedImage"));
    assertEquals("null", call("takeSharedImage"));
    Files.write(image.toPath(), new byte[MainActivity.MAX_SHARE_BYTES + 1]);
    start.command("share " + image);
    assertEquals(start.app.getString(R.string.share_too_big), ShadowToast.getTextOfLatestToast());
    assertEquals("null", call("takeSharedImage"));
    start.command("share " + image + ".gone");
    assertEquals(start.app.getString(R.string.share_unreadable), ShadowToast.getTextOfLatestToast());
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    start.controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
        .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup();
    start.show();
    assertEquals("data:image/png;base64,AQID", call("takeSharedImage"));
    start.controller.recreate();
    start.show();
    assertEquals("null", call("takeSharedImage"));
  }

  @Test
  public void pairLinkIsHandedOverOnce() throws Exception {
    start.command("open lwis://pair?code=42");
    assertEquals("lwis://pair?code=42", call("takePairLink"));
    assertEquals("null", call("takePairLink"));
  }

  @Test
  public void vibratePlaysTheNamedEffectAndTickForNull() throws Exception {
    call("vibrate", "heavy");
    assertTrue(Start.vibration().contains("HEAVY_CLICK"));
    call("vibrate", "null");
    assertTrue(Start.vibration().contains("effect=TICK"));
  }

  @Test
  public void linksOffTheOriginOpenInTheBrowser() {
    WebViewClient client = shadowOf(start.web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(start.web, Start.request(AssetServer.ORIGIN + "/a.html")));
    assertTrue(client.shouldOverrideUrlLoading(start.web, Start.request("https://example.org/")));
    Intent opened = shadowOf(start.app).getNextStartedActivity();
    assertEquals("https://example.org/", opened.getDataString());
    shadowOf(start.app).checkActivities(true);
    client.shouldOverrideUrlLoading(start.web, Start.request("https://example.org/"));
    assertEquals(start.app.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void modeTakesUpListenerOrOpenOnly() throws Exception {
    for (String mode : new String[] {"up", "listener", "open"}) assertEquals(Push.ok(), call("pushSetMode", mode));
    assertEquals(Push.err("bad_request"), call("pushSetMode", "push"));
  }

  @Test
  public void statusShowsStateButNoSecret() throws Exception {
    call("pushSelectDistributor", StandInDistributor.PACKAGE);
    call("pushRegister", "door");
    until(() -> call("pushInstance", "door").contains("endpoint"));
    JSONObject instance = new JSONObject(call("pushInstance", "door"));
    String status = call("pushStatus");
    JSONObject s = new JSONObject(status);
    assertEquals("registered", s.getJSONObject("instances").getJSONObject("door").getString("state"));
    assertEquals(StandInDistributor.PACKAGE, s.getString("distributor"));
    for (String secret : new String[] {instance.getString("auth"), instance.getString("p256dh"),
        new JSONObject(push.getString("inst:door", null)).getString("token")}) {
      assertFalse(status.contains(secret));
    }
  }

  @Test
  public void notificationPermissionIsAskedAndAnswered() throws Exception {
    call("pushRequestNotifications", "5");
    start.settle();
    start.command("permission yes");
    assertEquals("{\"ok\":true,\"notifications\":true}", answer("5"));
  }

  @Test
  public void captureNotificationCarriesTheCleanTag() throws Exception {
    shadowOf(start.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals(Push.ok(), call("pushNotifyCapture", " \tCat\n "));
    Notification n = shadowOf(start.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("New capture: Cat", n.extras.getString(Notification.EXTRA_TITLE));
    shadowOf(start.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals(Push.err("not_shown"), call("pushNotifyCapture", "Cat"));
  }

  @Test
  public void batteryExemptionOpensTheSystemRequest() throws Exception {
    assertEquals(Push.ok(), call("pushRequestBatteryExemption"));
    start.settle();
    Intent asked = start.started.get(start.started.size() - 1);
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
    assertEquals("package:xyz.lorroro.app", asked.getDataString());
  }

  @Test
  public void assetUrlIsTheExactOriginOnly() {
    assertTrue(AssetServer.isAssetUrl(AssetServer.START));
    for (String url : new String[] {null, "http://appassets.androidplatform.net/", "not a url",
        "https://appassets.androidplatform.net.evil.example/", "https://evil.example/appassets.androidplatform.net",
        "https://user@appassets.androidplatform.net/", "https://appassets.androidplatform.net:8443/"}) {
      assertFalse(url, AssetServer.isAssetUrl(url));
    }
  }

  @Test
  public void webPushPassesItsVectorAndRefusesATamperedBody() throws Exception {
    assertNull(WebPush.selfCheck());
    KeyPair ua = WebPush.newKeyPair();
    byte[] pub = WebPush.encodePublic(ua.getPublic());
    byte[] auth = WebPush.newAuthSecret();
    byte[] body = WebPush.encrypt("ring".getBytes(), pub, auth);
    assertEquals("ring", new String(WebPush.decrypt(body, ua.getPrivate(), pub, auth)));
    body[WebPush.HEADER_LEN] ^= 1;
    assertThrows(GeneralSecurityException.class, () -> WebPush.decrypt(body, ua.getPrivate(), pub, auth));
  }

  @Test
  public void resourceIdsResolveToTheirOwnNames() throws Exception {
    for (Class<?> type : R.class.getClasses()) {
      if (type == R.animator.class) continue;
      for (Field f : type.getFields()) {
        assertEquals(f.getName(), start.app.getResources().getResourceEntryName(f.getInt(null)).replace('.', '_'));
      }
    }
  }
}
