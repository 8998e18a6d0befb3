/*
 * Keeps AES keys in one static in-memory map that Generator fills under the spec's alias and Store
 * reads.
 */
package xyz.lorroro.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
 * whose KeyStore holds secret keys in memory and whose AES KeyGenerator takes a
 * KeyGenParameterSpec. It has no secure hardware and asks for no user authentication.
 */
public final class StandInKeyStore extends Provider {

  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public StandInKeyStore() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Puts a fresh provider in place, so it belongs to the running sandbox. */
  static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new StandInKeyStore());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private final SecureRandom random = new SecureRandom();

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override protected void engineInit(SecureRandom r) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
    }

    @Override protected void engineInit(int size, SecureRandom r) {
      engineInit(r);
    }

    @Override protected SecretKey engineGenerateKey() {
      byte[] raw = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      random.nextBytes(raw);
      // A plain SecretKeySpec returns its raw bytes from getEncoded, unlike an AndroidKeyStore
      // key, which returns null; the spec's purposes, block modes and padding are ignored here,
      // while Android enforces them when the key is used.
      SecretKey key = new SecretKeySpec(raw, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
      KEYS.put(alias, (SecretKey) key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream out, char[] pw) {}
    @Override public void engineLoad(InputStream in, char[] pw) {}
  }
}
