package xyz.lorroro.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Web Push message encryption ({@code aes128gcm} records).
 *
 * <p>{@link #selfCheck} decrypts and re-encrypts a fixed test vector, round-trips with fresh keys
 * and checks that a tampered message is rejected.
 */
final class WebPush {

    static final int RS = 4096;             // record size
    static final int KEYID_LEN = 65;        // uncompressed P-256 point
    static final int TAG_LEN = 16;
    static final int HEADER_LEN = 16 + 4 + 1 + KEYID_LEN;

    private static final byte[] WEBPUSH_INFO = "WebPush: info\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CEK_INFO = "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] NONCE_INFO = "Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII);

    private WebPush() {}

    // ── Crypto primitives ──────────────────────────────────────────

    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    static byte[] newAuthSecret() {
        byte[] s = new byte[16];
        new SecureRandom().nextBytes(s);
        return s;
    }

    static ECParameterSpec p256() throws GeneralSecurityException {
        AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
        p.init(new ECGenParameterSpec("secp256r1"));
        return p.getParameterSpec(ECParameterSpec.class);
    }

    /** {@code 0x04 || X || Y}, 65 bytes. */
    static byte[] encodePublic(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        byte[] out = new byte[1 + 64];
        out[0] = 0x04;
        // BigInteger.toByteArray() gives minimal two's-complement, i.e. *can* be 33 bytes with a leading
        // 0x00, *can* be shorter than 32 bytes for small values... fix both ends explicitly.
        fixed32(w.getAffineX(), out, 1);
        fixed32(w.getAffineY(), out, 1 + 32);
        return out;
    }

    static PublicKey decodePublic(byte[] raw) throws GeneralSecurityException {
        if (raw == null || raw.length != KEYID_LEN || raw[0] != 0x04) {
            throw new GeneralSecurityException("bad public key");
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), p256()));
    }

    /** Raw 32-byte scalar, no headers. */
    static PrivateKey decodePrivateScalar(byte[] scalar32) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, scalar32), p256()));
    }

    /** PKCS#8 DER. */
    static PrivateKey decodePrivatePkcs8(byte[] der) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private static void fixed32(BigInteger v, byte[] dst, int off) {
        byte[] a = v.toByteArray();
        int n = Math.min(a.length, 32);
        System.arraycopy(a, a.length - n, dst, off + 32 - n, n);
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] p : parts) m.update(p);
        return m.doFinal();
    }

    /** RFC 5869. One block is enough for ≤32 bytes out, which is every HKDF call here. */
    private static byte[] hkdf(byte[] salt, byte[] ikm, byte[] info, int len) throws GeneralSecurityException {
        byte[] prk = hmac(salt, ikm);
        return Arrays.copyOf(hmac(prk, info, new byte[]{1}), len);
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int off = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, off, p.length);
            off += p.length;
        }
        return out;
    }

    // ── Web Push encryption ────────────────────────────────────────

    /**
     * @return {@code {cek, nonce}}. The key info is always {@code receiver || sender}, so both
     *     ends assemble the same bytes.
     */
    private static byte[][] derive(byte[] sharedSecret, byte[] authSecret, byte[] receiverPub,
                                   byte[] senderPub, byte[] salt) throws GeneralSecurityException {
        byte[] keyInfo = concat(WEBPUSH_INFO, receiverPub, senderPub);
        byte[] ikm = hkdf(authSecret, sharedSecret, keyInfo, 32);
        return new byte[][]{hkdf(salt, ikm, CEK_INFO, TAG_LEN), hkdf(salt, ikm, NONCE_INFO, 12)};
    }

    private static byte[] ecdh(PrivateKey priv, PublicKey peer) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(priv);
        ka.doPhase(peer, true);
        return ka.generateSecret();
    }

    /**
     * Decrypts an {@code aes128gcm} message of one or more records. Every record but the last ends
     * in delimiter 1, the last in delimiter 2, each optionally followed by zero padding.
     */
    static byte[] decrypt(byte[] msg, PrivateKey priv, byte[] receiverPub, byte[] authSecret) throws GeneralSecurityException {
        if (msg == null || msg.length < HEADER_LEN + 1 + TAG_LEN) throw new GeneralSecurityException("short");
        ByteBuffer b = ByteBuffer.wrap(msg);
        byte[] salt = new byte[16];
        b.get(salt);
        long rs = b.getInt() & 0xFFFFFFFFL;
        int keyidLen = b.get() & 0xFF;
        if (keyidLen != KEYID_LEN) throw new GeneralSecurityException("keyid is not a P-256 point");
        if (rs < TAG_LEN + 2) throw new GeneralSecurityException("");   // rs must hold a tag, a delimiter and a byte
        byte[] senderPub = new byte[KEYID_LEN];
        b.get(senderPub);

        byte[][] kn = derive(ecdh(priv, decodePublic(senderPub)), authSecret, receiverPub, senderPub, salt);
        SecretKeySpec cek = new SecretKeySpec(kn[0], "AES");

        // Records share the key; each one's nonce is the base nonce XORed with its sequence number.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = HEADER_LEN;
        long seq = 0;
        boolean last = false;
        while (pos < msg.length) {
            // Any record after the last one is an error.
            if (last) throw new GeneralSecurityException("data after the last record");
            int n = (int) Math.min(rs, msg.length - pos);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, cek, new GCMParameterSpec(128, nonce(kn[1], seq)));
            byte[] plain = c.doFinal(msg, pos, n);     // throws AEADBadTagException on a bad tag

            // Skip the zero padding back to the delimiter; an all-zero record has none.
            int i = plain.length - 1;
            while (i >= 0 && plain[i] == 0) i--;
            if (i < 0) throw new GeneralSecurityException("no padding delimiter");
            byte delim = plain[i];
            if (delim == 2) last = true;
            else if (delim != 1) throw new GeneralSecurityException("bad padding delimiter");
            out.write(plain, 0, i);
            pos += n;
            seq++;
        }
        if (!last) throw new GeneralSecurityException("truncated: no last record");
        return out.toByteArray();
    }

    private static byte[] nonce(byte[] base, long seq) {
        byte[] n = base.clone();
        for (int i = 0; i < 8; i++) {
            n[11 - i] ^= (byte) (seq >>> (8 * i));
        }
        return n;
    }

    /** Encrypts one record with a fresh sender key pair and a random salt. */
    static byte[] encrypt(byte[] plain, byte[] receiverPub, byte[] authSecret) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return encrypt(plain, receiverPub, authSecret, newKeyPair(), salt);
    }

    static byte[] encrypt(byte[] plain, byte[] receiverPub, byte[] authSecret, KeyPair sender, byte[] salt) throws GeneralSecurityException {
        if (plain.length > RS - 1 - TAG_LEN) throw new GeneralSecurityException("too long for one record");
        byte[] senderPub = encodePublic(sender.getPublic());
        byte[][] kn = derive(ecdh(sender.getPrivate(), decodePublic(receiverPub)), authSecret, receiverPub, senderPub, salt);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kn[0], "AES"), new GCMParameterSpec(128, kn[1]));
        byte[] ct = c.doFinal(concat(plain, new byte[]{2}));
        ByteBuffer out = ByteBuffer.allocate(HEADER_LEN + ct.length);
        out.put(salt).putInt(RS).put((byte) KEYID_LEN).put(senderPub).put(ct);
        return out.array();
    }

    // ── base64url ──────────────────────────────────────────────────

    private static final int B64U = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    static byte[] b64u(String s) {
        return Base64.decode(s.replaceAll("", ""), B64U);
    }

    static String b64u(byte[] b) {
        return Base64.encodeToString(b, B64U);
    }

    // ── Self check ─────────────────────────────────────────────────

    /** null if correct, otherwise a short description of what failed. */
    static String selfCheck() {
        try {
            byte[] plain = "When I grow up, I want to be a watermelon".getBytes(StandardCharsets.US_ASCII);
            byte[] asPub = b64u("BP4z9KsN6nGRTbVYI_c7VJSPQTBtkgcy27mlmlMoZIIgDll6e3vCYLocInmYWAmS6TlzAC8wEqKK6PBru3jl7A8");
            byte[] asPrv = b64u("yfWPiYE-n46HLnH0KqZOF1fJJU3MYrct3AELtAQ-oRw");
            byte[] uaPub = b64u("BCVxsr7N_eNgVRqvHtD0zTZsEc6-VV-JvLexhqUzORcxaOzi6-AYWXvTBHm4bjyPjs7Vd8pZGH6SRpkNtoIAiw4");
            byte[] uaPrv = b64u("q1dXpw3UpT5VOmu_cf_v6ih07Aems3njxI-JWgLcM94");
            byte[] salt = b64u("DGv6ra1nlYgDCS1FRnbzlw");
            byte[] auth = b64u("BTBZMqHH6r4Tts7J_aSIgg");
            byte[] ece = b64u("DGv6ra1nlYgDCS1FRnbzlwAAEABBBP4z9KsN6nGRTbVYI_c7VJSPQTBtkgcy27mlmlMoZIIgDll6e3vCYLocInmYWAmS6TlzAC8wEqKK6PBru3jl7A_yl95bQpu6cVPTpK4Mqgkf1CXztLVBSt2Ks3oZwbuwXPXLWyouBWLVWGNWQexSgSxsj_Qulcy4a-fN");

            if (!MessageDigest.isEqual(decrypt(ece, decodePrivateScalar(uaPrv), uaPub, auth), plain)) {
                return "decrypt mismatch";
            }
            // Encrypt must reproduce it *byte for byte* given the same salt and keys.
            byte[] again = encrypt(plain, uaPub, auth, new KeyPair(decodePublic(asPub), decodePrivateScalar(asPrv)), salt);
            if (!MessageDigest.isEqual(again, ece)) return "encrypt mismatch";

            // And round-trip with fresh keys.
            KeyPair ua = newKeyPair();
            byte[] a = newAuthSecret();
            if (!MessageDigest.isEqual(decrypt(encrypt(plain, encodePublic(ua.getPublic()), a), ua.getPrivate(), encodePublic(ua.getPublic()), a), plain)) {
                return "round trip mismatch";
            }
            // One flipped bit must be rejected.
            again[again.length - 1] ^= 1;
            try {
                decrypt(again, decodePrivateScalar(uaPrv), uaPub, auth);
                return "tampered message accepted";
            } catch (GeneralSecurityException expected) {
                // expected
            }
            return null;
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }
}
