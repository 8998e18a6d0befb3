package xyz.lorroro.app;

import android.webkit.JavascriptInterface;

/**
 * The native surface the web runtime can reach through a
 * JavascriptInterface.
 *
 * Hardening: every method re-checks the currently loaded URL and
 * refuses to act unless it is the vendored asset origin, so remote
 * content never gets the bridge.
 */
final class NativeBridge {

  /** Bridge API version reported to the trusted page. */
  static final int API = 3;

  private final MainActivity activity;
  private final Vault vault;
  private final Vault state;

  NativeBridge(MainActivity activity, Vault vault, Vault state) {
    this.activity = activity;
    this.vault = vault;
    this.state = state;
  }

  /**
   * Called on every bridge method rather than once at construction, so navigating away from the
   * asset origin revokes access from the next call on.
   */
  private boolean trusted() {
    return AssetServer.isAssetUrl(activity.currentUrl());
  }

  @JavascriptInterface
  public int apiVersion() {
    // An untrusted page sees 0, which is never a real version because API is positive.
    return trusted() ? API : 0;
  }

  /** Shared image handed over by the activity, or null. */
  @JavascriptInterface
  public String takeSharedImage() {
    return trusted() ? activity.takeSharedImage() : null;
  }

  /** Pair deep link handed over by the activity, or null. Same trust
   *  gate as takeSharedImage. */
  @JavascriptInterface
  public String takePairLink() {
    return trusted() ? activity.takePairLink() : null;
  }

  /** Haptic pattern for the web runtime. A null name falls back to
   *  "tick". */
  @JavascriptInterface
  public void vibrate(String pattern) {
    if (trusted()) activity.haptic(pattern == null ? "tick" : pattern);
  }

  // ---- native lock ----

  /** Present the native unlock. A non-digit id is refused
   *  before it reaches the activity. */
  @JavascriptInterface
  public void unlock(String id, boolean setupGrant) {
    // Only 1 to 9 ASCII digits pass. Null, empty or longer input is dropped silently, because this
    // method returns nothing.
    if (trusted() && id != null && id.matches("[0-9]{1,9}"))
      activity.unlock(id, setupGrant);
  }

  /** True only while the vault key is usable — a Cipher-init probe with
   *  no prompt (the vault wipes itself when Keystore reports the key
   *  invalidated). */
  @JavascriptInterface
  public boolean isUnlocked() {
    return trusted() && vault.isUnlocked();
  }

  @JavascriptInterface
  public String vaultPut(String name, String value) {
    // Untrusted callers get the same JSON shape as vault failures:
    // {"ok":false,"error":"untrusted"}.
    return trusted() ? vault.put(name, value) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String vaultGet(String name) {
    return trusted() ? vault.get(name) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String vaultRemove(String name) {
    return trusted() ? vault.remove(name) : Vault.err("untrusted");
  }

  // ---- state store (not bound to user authentication) ----

  @JavascriptInterface
  public String stateGet(String name) {
    // Same name rules and result shape as the vault, but with a separate key and preferences file.
    // Reads therefore work without recent user authentication.
    return trusted() ? state.get(name) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String statePut(String name, String value) {
    return trusted() ? state.put(name, value) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String stateRemove(String name) {
    return trusted() ? state.remove(name) : Vault.err("untrusted");
  }

  // ---- push ----

  /** Ids handed back to the page by the activity: digits only, so a
   *  pasted quote can never break out of the string. */
  private static boolean validId(String id) {
    // Limited to 9 digits, so any accepted id stays below Integer.MAX_VALUE.
    return id != null && id.matches("[0-9]{1,9}");
  }

  @JavascriptInterface
  public String pushStatus() {
    return trusted() ? Push.get(activity).status() : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String pushDistributors() {
    return trusted() ? Push.get(activity).distributorsJson() : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String pushSelectDistributor(String pkg) {
    return trusted() ? Push.get(activity).selectDistributor(pkg) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public void pushLink(String id) {
    if (trusted() && validId(id)) activity.pushLink(id);
  }

  @JavascriptInterface
  public String pushRegister(String instanceId) {
    return trusted() ? Push.get(activity).register(instanceId) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String pushUnregister(String instanceId) {
    return trusted() ? Push.get(activity).unregister(instanceId) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String pushInstance(String instanceId) {
    return trusted() ? Push.get(activity).instanceJson(instanceId) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String pushSetMode(String mode) {
    return trusted() ? Push.get(activity).setMode(mode) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String pushStartListener(String config) {
    return trusted() ? Push.get(activity).startListener(config) : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String pushStopListener() {
    return trusted() ? Push.get(activity).stopListener() : Vault.err("untrusted");
  }

  @JavascriptInterface
  public String pushTakeEvents() {
    // Untrusted callers get an empty event array rather than an error object, so parsing the
    // result as a list still works.
    return trusted() ? Push.get(activity).takeEvents() : "[]";
  }

  /** Self-test; mode is 'listener' or otherwise 'up'. */
  @JavascriptInterface
  public void pushSelfTest(String id, String mode) {
    // "listener".equals(mode) tolerates a null mode. Anything other than exactly "listener", null
    // included, becomes "up".
    if (trusted() && validId(id)) activity.pushSelfTest(id, "listener".equals(mode) ? "listener" : "up");
  }

  @JavascriptInterface
  public void pushRequestNotifications(String id) {
    if (trusted() && validId(id)) activity.requestNotifications(id);
  }

  /** Posts the capture notification; a notification that could not be
   *  shown is reported as "not_shown". */
  @JavascriptInterface
  public String pushNotifyCapture(String tag) {
    if (!trusted()) return Vault.err("untrusted");
    return Notifier.newCapture(activity, tag) ? Push.ok() : Push.err("not_shown");
  }

  /** Gated like every other action: only the vendored origin may open
   *  system settings. */
  @JavascriptInterface
  public String pushRequestBatteryExemption() {
    return trusted() ? activity.requestBatteryExemption() : Vault.err("untrusted");
  }
}
