/*
 * Stores named string values encrypted with AES-GCM under an AndroidKeyStore key, keeping each
 * entry as Base64 of a 12-byte IV followed by ciphertext and tag in a private SharedPreferences
 * file. put, get and remove check the name first. put and get then obtain the key through key(),
 * which returns the stored key or generates one on first use, and failure() turns any exception
 * into a JSON error code. Methods synchronize on the instance, and each factory call builds a new
 * instance, so two instances of one alias share the keystore entry and prefs file but not the
 * lock. A permanently invalidated key triggers wipe(), which deletes that alias and clears its
 * prefs.
 */
package xyz.lorroro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.util.regex.Pattern;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted local storage addressed by name. AES/GCM under an
 * AndroidKeyStore key; IV + ciphertext live in SharedPreferences, and
 * the name is bound into the AEAD AAD.
 *
 * Two instances, one class:
 *   - presence() — key requires user authentication (300 s validity)
 *     and an unlocked device.
 *   - state() — key with no user authentication.
 *
 * Key invalidation wipes that instance only. Results are JSON
 * {"ok":..., "value"|"error":...}.
 */
final class Vault {

  private static final String TAG = "lwis.vault";
  static final String KEY_ALIAS = "lwis-vault-v1";
  private static final String PREFS = "lwis-vault";
  static final String STATE_KEY_ALIAS = "lwis-state-v1";
  private static final String STATE_PREFS = "lwis-state";
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;
  /**
   * Counted in UTF-16 chars, not bytes, so the UTF-8 plaintext can be up to three times larger
   * than this limit.
   */
  private static final int MAX_VALUE_CHARS = 4 * 1024 * 1024;
  static final int VALIDITY_SECONDS = 300;
  /**
   * Allows 1 to 128 letters, digits, dots, underscores, colons or hyphens: "a:b" passes, while an
   * empty name or one with a space is refused as bad_request.
   */
  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._:-]{1,128}");

  private final SharedPreferences prefs;
  /**
   * Serves both as the keystore entry name and as the AAD prefix.
   */
  private final String alias;
  /**
   * Only shapes a newly generated key in key(); an existing key is returned unchanged.
   */
  private final boolean authBound;

  private Vault(Context ctx, String alias, String prefsName, boolean authBound) {
    this.prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    this.alias = alias;
    this.authBound = authBound;
  }

  /** The authentication-bound instance. */
  static Vault presence(Context ctx) {
    return new Vault(ctx, KEY_ALIAS, PREFS, true);
  }

  /** The instance without user authentication. */
  static Vault state(Context ctx) {
    return new Vault(ctx, STATE_KEY_ALIAS, STATE_PREFS, false);
  }

  /**
   * The name is bound into the AAD, so a blob copied under another name fails its tag check in get
   * and is reported as corrupt.
   */
  synchronized String put(String name, String value) {
    if (!validName(name) || value == null || value.length() > MAX_VALUE_CHARS)
      return err("bad_request");
    try {
      Cipher c = Cipher.getInstance(TRANSFORMATION);
      c.init(Cipher.ENCRYPT_MODE, key());
      c.updateAAD(aad(name));
      byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
      // Read after doFinal; this is the IV the keystore chose at init.
      byte[] iv = c.getIV();
      // commit() so a failed write is reported instead of a false "ok".
      if (iv == null || iv.length != IV_BYTES) return err("failed");
      // Layout is the 12 IV bytes, then the ciphertext with its 16-byte tag: a 5-byte value gives
      // 12 + 5 + 16 = 33 bytes.
      byte[] blob = new byte[iv.length + ct.length];
      System.arraycopy(iv, 0, blob, 0, iv.length);
      System.arraycopy(ct, 0, blob, iv.length, ct.length);
      return prefs.edit().putString(name, Base64.encodeToString(blob, Base64.NO_WRAP))
          .commit() ? ok(null) : err("failed");
    } catch (Exception e) {
      return failure(e);
    }
  }

  synchronized String get(String name) {
    if (!validName(name)) return err("bad_request");
    String b64 = prefs.getString(name, null);
    if (b64 == null) return err("not_found");
    try {
      // Malformed Base64 throws IllegalArgumentException, which failure() reports as corrupt.
      byte[] blob = Base64.decode(b64, Base64.NO_WRAP);
      if (blob.length <= IV_BYTES) return err("corrupt");
      Cipher c = Cipher.getInstance(TRANSFORMATION);
      // The IV is read from the first 12 bytes, and the tag length must match the 128 bits used on
      // encryption.
      c.init(Cipher.DECRYPT_MODE, key(),
          new GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES));
      c.updateAAD(aad(name));
      byte[] pt = c.doFinal(blob, IV_BYTES, blob.length - IV_BYTES);
      return ok(new String(pt, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return failure(e);
    }
  }

  /**
   * Does not touch the keystore, so it works while the key is locked, and it makes no not_found
   * check.
   */
  synchronized String remove(String name) {
    if (!validName(name)) return err("bad_request");
    // commit() so the caller knows the entry was actually cleared.
    return prefs.edit().remove(name).commit() ? ok(null) : err("failed");
  }

  /**
   * True if an encrypt cipher can be initialised with the key right
   * now. An invalidated key wipes this instance.
   */
  synchronized boolean isUnlocked() {
    // For the auth-bound key, init throws UserNotAuthenticatedException outside the 300-second
    // window, which gives false without wiping.
    try {
      Cipher c = Cipher.getInstance(TRANSFORMATION);
      c.init(Cipher.ENCRYPT_MODE, key());
      return true;
    } catch (Exception e) {
      // Only invalidation wipes; any other failure just reports false.
      if (e instanceof KeyPermanentlyInvalidatedException) { wipe(); return false; }
      return false;
    }
  }

  private SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
    // An AndroidKeyStore instance must be loaded before it can be queried.
    ks.load(null);
    Key existing = ks.getKey(alias, null);
    // A reused key keeps the parameters it was created with, so changes below affect only newly
    // generated keys.
    if (existing instanceof SecretKey) return (SecretKey) existing;
    KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true); // Keystore picks the IV
    if (authBound) {
      // Use requires recent user authentication and an unlocked device.
      b.setUserAuthenticationRequired(true)
          .setUnlockedDeviceRequired(true);
      if (Build.VERSION.SDK_INT >= 30) {
        b.setUserAuthenticationParameters(VALIDITY_SECONDS,
            KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
      } else {
        setValidityLegacy(b);
      }
    }
    // If generation or later use fails with IllegalStateException or
    // InvalidAlgorithmParameterException, failure() reports no_lock_screen.
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
    kg.init(b.build());
    return kg.generateKey();
  }

  // Pre-API-30 spelling of the authentication validity window.
  @SuppressWarnings("deprecation")
  private static void setValidityLegacy(KeyGenParameterSpec.Builder b) {
    b.setUserAuthenticationValidityDurationSeconds(VALIDITY_SECONDS);
  }

  private void wipe() {
    // Only the alias is logged, never names or values.
    Log.w(TAG, "vault key invalidated (screen lock removed?); wiping " + alias);
    try {
      KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
      ks.load(null);
      ks.deleteEntry(alias);
    } catch (Exception ignored) {}
    prefs.edit().clear().commit();
  }

  private static boolean validName(String name) {
    return name != null && NAME.matcher(name).matches();
  }

  private byte[] aad(String name) {
    // For example, the name "token" on the auth-bound instance gives the AAD
    // "lwis-vault-v1:token".
    return (alias + ":" + name).getBytes(StandardCharsets.UTF_8);
  }

  private String failure(Exception e) {
    // Order matters: the keystore-specific cases are checked first, and only unmatched exception
    // types are logged and reported as failed.
    if (e instanceof UserNotAuthenticatedException) return err("locked");
    if (e instanceof KeyPermanentlyInvalidatedException) {
      wipe();
      return err("key_invalidated");
    }
    if (e instanceof AEADBadTagException) return err("corrupt");
    if (e instanceof IllegalStateException || e instanceof InvalidAlgorithmParameterException)
      return err("no_lock_screen");
    if (e instanceof IllegalArgumentException) return err("corrupt");
    Log.w(TAG, "vault operation failed: " + e.getClass().getSimpleName());
    return err("failed");
  }

  static String ok(String value) {
    // A null value leaves out the "value" field, giving {"ok":true}.
    try {
      JSONObject o = new JSONObject().put("ok", true);
      if (value != null) o.put("value", value);
      return o.toString();
    } catch (JSONException e) {
      return "{\"ok\":false,\"error\":\"failed\"}";
    }
  }

  static String err(String code) {
    try {
      return new JSONObject().put("ok", false).put("error", code).toString();
    } catch (JSONException e) {
      return "{\"ok\":false,\"error\":\"failed\"}";
    }
  }
}
