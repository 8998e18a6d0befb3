/*
 * Connects this app to a UnifiedPush distributor, or alternatively to an ntfy listener, and turns
 * each incoming wake into a local notification plus a dashboard event. register builds a
 * per-instance record (key pair, auth secret, token) in SharedPreferences under "inst:<name>",
 * with a reverse "tok:<token>" index, then broadcasts REGISTER. Distributor replies reach
 * onDistributorIntent, which finds the record by token, checks the sender, and then updates state
 * or hands an encrypted message to onRing. Secrets are AES-GCM wrapped by a Keystore key, and
 * events go into a bounded queue that takeEvents drains. selfTest is not synchronized, so the
 * synchronized receiver paths can set the volatile test signals it polls.
 */
package xyz.lorroro.app;

import android.app.BroadcastOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UnifiedPush connector side: registers each lwis instance with the
 * distributor app the operator chose, keeps the per-instance Web Push key
 * pair and auth secret (wrapped by an Android Keystore key), and when the
 * distributor delivers an encrypted payload it decrypts it with the
 * instance's own key and posts a LOCAL notification.
 *
 * Single owner of all push state + logic so the WebView bridge stays a
 * thin router (OCP). Everything the dashboard triggers happens here.
 */
final class Push {
    private static final String TAG = "lwis.push";
    /**
     * SharedPreferences file that holds every piece of push state: records, token index, flood
     * history, mode and listener settings.
     */
    private static final String PREFS = "lwis-push";
    /**
     * Keystore alias of the wrapping key; under a different alias wrapKey would generate a new key
     * and every stored "sec" blob would fail its GCM tag check.
     */
    private static final String KEY_ALIAS = "lwis-push-v1";

    // UnifiedPush INTENT API wire strings. The distributor broadcasts the
    // connector actions to the declared receiver.
    static final String ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT";
    static final String ACTION_REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED";
    static final String ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED";
    static final String ACTION_MESSAGE = "org.unifiedpush.android.connector.MESSAGE";
    static final String ACTION_TEMP_UNAVAILABLE = "org.unifiedpush.android.connector.TEMP_UNAVAILABLE";
    static final String ACTION_REGISTER = "org.unifiedpush.android.distributor.REGISTER";
    static final String ACTION_UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER";
    static final String ACTION_MESSAGE_ACK = "org.unifiedpush.android.distributor.MESSAGE_ACK";
    /**
     * Extra names shared by the outgoing REGISTER/UNREGISTER/ACK intents and the incoming
     * connector intents.
     */
    static final String EXTRA_TOKEN = "token", EXTRA_ENDPOINT = "endpoint";
    static final String EXTRA_MESSAGE = "message", EXTRA_BYTES = "bytesMessage";
    static final String EXTRA_ID = "id", EXTRA_REASON = "reason";
    static final String EXTRA_PI = "pi", EXTRA_APPLICATION = "application", EXTRA_FEATURES = "features";
    static final String EXTRA_VAPID = "vapid";
    static final String EXTRA_USE_DISTRIBUTOR = "useDistributor", EXTRA_NEW_DISTRIBUTOR = "newDistributor";
    /**
     * Advertised in REGISTER; MESSAGE handling reads only the byte-array extra, so a distributor
     * that sends the string "message" extra instead is acknowledged but never decrypted.
     */
    static final String FEATURE_BYTES_MESSAGE = "org.unifiedpush.android.distributor.feature.BYTES_MESSAGE";

    /** UnifiedPush LINK API deep-link URI. */
    static final String LINK_URI = "unifiedpush://link";

    /**
     * Used only as the action of the Intent inside identityPi's PendingIntent; nothing here
     * receives it.
     */
    static final String DUMMY_APP = "org.unifiedpush.dummy_app";

    /** Instance name used by the self-test registration. */
    static final String SELF = "self";

    /** The default ntfy server for bare topics and the listener self-test. */
    static final String DEFAULT_NTFY = "https://ntfy.doorbell.example";

    /**
     * Instance names: 1 to 64 characters, which also bounds the "inst:", "tok:" and "rings:"
     * preference keys built from them.
     */
    private static final Pattern INSTANCE = Pattern.compile("[A-Za-z0-9._:-]{1,64}");
    /**
     * A topic is a single path segment: no dots, colons or slashes, which listenerTopics relies on
     * when it splits at the last '/'.
     */
    private static final Pattern TOPIC    = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    /**
     * Applies per key over a rolling 3600-second window; UnifiedPush instances use their name as
     * the key, listener topics use "topic:<name>".
     */
    private static final int MAX_RINGS_PER_HOUR = 30;

    /** Crypto self-check result: null not run, empty passed, else the failure. */
    static volatile String cryptoCheck;

    private final Context ctx;
    private final SharedPreferences prefs;
    /**
     * Serialized JSON events, capped at 50 by emit; strings rather than JSONObjects so the queue
     * holds immutable values across threads.
     */
    private final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();

    private static Push instance;
    /**
     * Lazily created singleton on the application context, so no Activity is retained;
     * synchronized so two first callers cannot build two instances.
     */
    static synchronized Push get(Context c) {
        if (instance == null) instance = new Push(c.getApplicationContext());
        return instance;
    }
    private Push(Context c) {
        ctx = c;
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ── events → dashboard (drained on its poll) ───────────────────────
    // Events carry instance names, topics, a count hint, a state or a
    // reason code, never a ring body.
    private volatile Runnable announcer;
    /**
     * The announcer runs on whatever thread calls emit, often while that thread holds this
     * object's lock.
     */
    void setAnnouncer(Runnable r) { announcer = r; }
    /**
     * Adds "type" and Unix seconds "at" to the passed object, which is modified in place, then
     * drops the oldest entries beyond 50. A JSONException loses the event but still runs the
     * announcer.
     */
    void emit(String type, JSONObject data) {
        try {
            JSONObject e = data != null ? data : new JSONObject();
            e.put("type", type).put("at", System.currentTimeMillis() / 1000);
            events.add(e.toString());
            while (events.size() > 50) events.poll();
        } catch (JSONException ignored) {}
        // Read once into a local so a concurrent setAnnouncer(null) cannot null it between the
        // check and the call.
        Runnable r = announcer;
        if (r != null) r.run();
    }
    boolean hasEvents() { return !events.isEmpty(); }

    /** Re-register every instance with the current distributor. */
    void refreshAll() {
        // Without a selected distributor, nothing is sent. Otherwise register reuses each record
        // whose distributor matches and sends REGISTER again with the same token.
        if (distributor() == null) return;
        for (String instance : instanceNames()) register(instance);
    }

    /** Drain pending events as a JSON array, oldest first. */
    String takeEvents() {
        // poll removes each event as it is read, so each event is returned once; events emitted
        // during the drain may land in this batch or the next.
        JSONArray a = new JSONArray();
        String e;
        while ((e = events.poll()) != null) {
            try { a.put(new JSONObject(e)); } catch (JSONException ignored) {}
        }
        return a.toString();
    }

    // ── distributors ───────────────────────────────────────────────────
    /** Installed packages with an exported receiver for UnifiedPush's
     * REGISTER intent, excluding this app. */
    List<String> distributorPackages() {
        List<String> out = new ArrayList<>();
        PackageManager pm = ctx.getPackageManager();
        // Only receivers for the distributor REGISTER action count; the query flags are 0, so
        // disabled components are not listed.
        for (ResolveInfo ri : pm.queryBroadcastReceivers(
                new Intent(ACTION_REGISTER), 0)) {
            // Unexported receivers could not receive our broadcast, and this app's own package is
            // skipped so it never picks itself.
            if (ri.activityInfo == null || !ri.activityInfo.exported) continue;
            String p = ri.activityInfo.packageName;
            if (p.equals(ctx.getPackageName())) continue;
            // One package may declare several matching receivers, so packages are deduplicated.
            if (!out.contains(p)) out.add(p);
        }
        return out;
    }

    /** The default handler of the UnifiedPush link URI, null if there is
     * none. This is a READ; nothing is ever sent to it. */
    String linkDefault() {
        PackageManager pm = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the DEFAULT category, as
        // implicit VIEW starts require.
        ResolveInfo ri = pm.resolveActivity(linkIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return (ri != null && ri.activityInfo != null) ? ri.activityInfo.packageName : null;
    }

    /** The UnifiedPush link-API intent. */
    static Intent linkIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI));
    }

    /** For the dashboard: installed distributors with labels, the default
     * link handler and the selected distributor. READ ONLY. */
    String distributorsJson() {
        // A JSONException anywhere returns whatever was filled in so far rather than an error
        // object.
        JSONObject o = new JSONObject();
        try {
            JSONArray ds = new JSONArray();
            PackageManager pm = ctx.getPackageManager();
            for (String p : distributorPackages()) {
                String label;
                try {
                    label = String.valueOf(pm.getApplicationLabel(
                            pm.getApplicationInfo(p, 0)));
                } catch (PackageManager.NameNotFoundException e) { label = p; }
                ds.put(new JSONObject().put("pkg", p).put("label", label));
            }
            o.put("distributors", ds);
            String ld = linkDefault();
            // JSONObject.NULL keeps the key present with a JSON null, so the dashboard can tell
            // "none" from a missing field.
            o.put("linkDefault", ld == null ? JSONObject.NULL : ld);
            String sel = distributor();
            o.put("selected", sel == null ? JSONObject.NULL : sel);
        } catch (JSONException ignored) {}
        return o.toString();
    }

    String distributor() {
        // An empty stored string is treated the same as no selection.
        String d = prefs.getString("distributor", null);
        return d == null || d.isEmpty() ? null : d;
    }

    /** Selects a distributor and switches to mode "up". On a change,
     * registrations held with the old distributor are unregistered there
     * and registered again with the new one. */
    synchronized String selectDistributor(String pkg) {
        // Only a package that currently passes distributorPackages is accepted, so a stale or
        // arbitrary name is rejected before anything is written.
        if (pkg == null || !distributorPackages().contains(pkg))
            return err("not_a_distributor");
        String old = distributor();
        // Saved before the loop because register reads distributor(); saving afterwards would
        // re-register with the old package.
        prefs.edit().putString("distributor", pkg).putString("mode", "up").apply();
        if (!pkg.equals(old)) {
            for (String instance : instanceNames()) {
                JSONObject r = record(instance);
                if (r == null) continue;
                // Unregistering drops the old token and keys; register then mints a fresh record
                // because none exists for the name.
                unregisterRecord(instance, r);
                register(instance);
            }
        }
        // Emitted even when the package is unchanged, so the dashboard always sees a selection
        // confirmation.
        emit("distributor", obj("pkg", pkg));
        return ok();
    }

    // ── per-instance registrations (secrets Keystore-wrapped) ──────────
    private List<String> instanceNames() {
        List<String> out = new ArrayList<>();
        // Names are recovered by scanning every preference key for the "inst:" prefix (5
        // characters, hence substring(5)); the order follows getAll's map and is not stable.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().startsWith("inst:"))
                out.add(e.getKey().substring(5));
        }
        return out;
    }
    private JSONObject record(String instance) {
        String raw = prefs.getString("inst:" + instance, null);
        if (raw == null) return null;
        // Corrupt JSON is treated as "no record", so callers re-create or ignore it rather than
        // fail.
        try { return new JSONObject(raw); } catch (JSONException e) { return null; }
    }
    private void save(String instance, JSONObject r) {
        // commit is synchronous, so a distributor reply handled right after the broadcast already
        // sees the record.
        prefs.edit().putString("inst:" + instance, r.toString()).commit();
    }
    private String nameForToken(String token) {
        // Reverse index from token to instance name, written by newRecord and the failure path,
        // and removed on every unregister path.
        return token == null ? null : prefs.getString("tok:" + token, null);
    }

    // ── registration (bridge: push.register) ───────────────────────────
    synchronized String register(String instance) {
        // Validates before any lookup, so invalid names never reach preference keys.
        if (instance == null || !INSTANCE.matcher(instance).matches())
            return err("bad_request");
        String dist = distributor();
        if (dist == null) return err("no_distributor");
        if (!distributorPackages().contains(dist))
            return err("distributor_missing");
        try {
            JSONObject r = record(instance);
            // A record is kept only while it belongs to the current distributor; reusing it keeps
            // the token and keys, so a sender's existing subscription stays valid.
            if (r == null || !dist.equals(r.optString("dist"))) {
                if (r != null) unregisterRecord(instance, r);
                r = newRecord(instance, dist);
            } // else: reuse the existing record
            // "registered" when an endpoint is already known, else "pending" until NEW_ENDPOINT
            // arrives; any earlier "failed" state is overwritten here.
            r.put("state", r.has("endpoint") ? "registered" : "pending");
            // Saved before sendRegister so the reply, matched by token, finds the record.
            save(instance, r);
            // Example: a first register("door") has no record, so newRecord mints token T, state
            // becomes "pending", REGISTER carries T, and a later NEW_ENDPOINT with T fills in the
            // endpoint.
            sendRegister(dist, r.getString("token"),
                    SELF.equals(instance) ? "lwis doorbell test" : "lwis");
            return instanceJson(instance);
        } catch (GeneralSecurityException | JSONException e) {
            Log.w(TAG, "register: " + e);
            return err("failed");
        }
    }

    synchronized String unregister(String instance) {
        JSONObject r = instance == null ? null : record(instance);
        if (r == null) return err("not_found");
        unregisterRecord(instance, r);
        return ok();
    }

    private void unregisterRecord(String instance, JSONObject r) {
        // optString yields "" for missing fields, so UNREGISTER is only broadcast when both token
        // and distributor are known.
        String token = r.optString("token");
        String dist = r.optString("dist");
        if (!token.isEmpty() && !dist.isEmpty()) sendUnregister(dist, token);
        // Local entries, including flood history, are removed even when no UNREGISTER was sent.
        prefs.edit().remove("inst:" + instance).remove("tok:" + token)
                .remove("rings:" + instance).commit();
    }

    /** A fresh key pair, auth secret and token for an instance; the auth
     * secret and private key are stored wrapped as one blob. */
    private JSONObject newRecord(String instance, String dist)
            throws GeneralSecurityException, JSONException {
        // The public key is stored in the clear because senders need it; only the private part and
        // auth secret are wrapped.
        KeyPair kp = WebPush.newKeyPair();
        byte[] auth = WebPush.newAuthSecret();
        byte[] pkcs8 = kp.getPrivate().getEncoded();
        // Blob layout: auth secret in bytes 0 to 15, then the PKCS#8 private key; onRing,
        // instanceJson and selfTest split it at offset 16.
        byte[] blob = new byte[16 + pkcs8.length];
        System.arraycopy(auth, 0, blob, 0, 16);
        System.arraycopy(pkcs8, 0, blob, 16, pkcs8.length);
        String token = UUID.randomUUID().toString();
        JSONObject r = new JSONObject()
                .put("token", token)
                .put("dist", dist)
                .put("pub", WebPush.b64u(WebPush.encodePublic(kp.getPublic())))
                .put("sec", wrap(blob, instance))
                .put("created", System.currentTimeMillis() / 1000);
        // Zeroed only after wrap has consumed it, so the plaintext copy does not outlive this
        // call.
        Arrays.fill(blob, (byte) 0);
        // The token index is committed here, while the caller saves the record; both must exist
        // for onDistributorIntent to accept replies.
        prefs.edit().putString("tok:" + token, instance).commit();
        return r;
    }

    /** Status, plus the subscription set once registered; never the token
     * or the private key. */
    synchronized String instanceJson(String instance) {
        JSONObject r = instance == null ? null : record(instance);
        // Unknown or null names give not_found rather than an empty status.
        if (r == null) return err("not_found");
        try {
            JSONObject o = new JSONObject()
                    .put("ok", true).put("instance", instance)
                    .put("state", r.optString("state", "pending"))
                    .put("distributor", r.optString("dist"));
            // The subscription fields are returned only once an endpoint exists; before that a
            // sender has nowhere to post.
            if (r.has("endpoint")) {
                // The subscription set a sender needs to encrypt to us.
                o.put("endpoint", r.getString("endpoint"));
                o.put("p256dh", r.getString("pub"));
                // The auth secret is unwrapped on every call; a Keystore or AAD failure surfaces
                // as key_unavailable.
                byte[] blob = unwrap(r.getString("sec"), instance);
                o.put("auth", WebPush.b64u(Arrays.copyOf(blob, 16)));
            }
            if (r.has("reason")) o.put("reason", r.getString("reason"));
            return o.toString();
        } catch (GeneralSecurityException | JSONException e) {
            return err("key_unavailable");
        }
    }

    // ── intents out ────────────────────────────────────────────────────
    private PendingIntent identityPi() {
        // Immutable PendingIntent that identifies this app to the
        // distributor. Token matching below stays the primary gate.
        // Request code 0 and the same intent return the same PendingIntent each call.
        // FLAG_IMMUTABLE stops the receiver from filling it in. The distributor can take the
        // creator package from it.
        return PendingIntent.getBroadcast(ctx, 0, new Intent(DUMMY_APP),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void sendRegister(String dist, String token, String message) {
        // Addressed with setPackage to the chosen distributor only; the token lets the reply be
        // matched back to this instance.
        broadcastWithIdentity(new Intent(ACTION_REGISTER)
                .setPackage(dist)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_PI, identityPi())
                .putExtra(EXTRA_APPLICATION, ctx.getPackageName())
                .putExtra(EXTRA_FEATURES, new String[]{FEATURE_BYTES_MESSAGE}));
    }

    private void sendUnregister(String dist, String token) {
        // Carries the token being dropped so the distributor can release that registration.
        broadcastWithIdentity(new Intent(ACTION_UNREGISTER)
                .setPackage(dist)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_PI, identityPi()));
    }

    private void sendAck(String dist, String token, String id) {
        // An ack is skipped when the message id is missing or longer than 100 characters.
        if (id == null || id.isEmpty() || id.length() > 100) return;
        // Plain sendBroadcast without shared identity, unlike REGISTER and UNREGISTER.
        ctx.sendBroadcast(new Intent(ACTION_MESSAGE_ACK)
                .setPackage(dist)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_ID, id));
    }

    private void broadcastWithIdentity(Intent i) {
        // BroadcastOptions.setShareIdentityEnabled exists from API 34; older releases take the
        // plain broadcast.
        if (Build.VERSION.SDK_INT >= 34) {
            // Android 14+: let the distributor see who sent the broadcast.
            BroadcastOptions o = BroadcastOptions.makeBasic();
            o.setShareIdentityEnabled(true);
            ctx.sendBroadcast(i, null, o.toBundle());
        } else {
            ctx.sendBroadcast(i);
        }
    }

    // ── intents in (implicit) ──────────────────────────────────────────
    /** Entry from the manifest-declared distributor receiver. {@code sender}
     * is the distributor identity: on Android 14+ it is required, on older
     * builds it may be missing, so the TOKEN is the real gate. */
    synchronized void onDistributorIntent(Intent intent, String sender) {
        String action = intent.getAction();
        // Gate order: the token must map to a name, the record's own token must equal it (guards a
        // stale index entry), and then the sender is checked.
        String token = str(intent, EXTRA_TOKEN);
        String instance = nameForToken(token);
        if (action == null || instance == null) return; // not ours, ignore
        JSONObject r = record(instance);
        if (r == null || !token.equals(r.optString("token"))) return;
        String dist = r.optString("dist");
        // Example: on API 33 an intent with a valid token and no sender passes; on API 34 the same
        // intent is dropped because a sender is required and must equal the record's distributor.
        boolean idOk = Build.VERSION.SDK_INT >= 34
                ? (sender != null && !dist.isEmpty() && sender.equals(dist))
                : (sender == null || sender.equals(dist));
        if (!idOk) {
            Log.w(TAG, "dropped " + action + (sender == null
                    ? " from an anonymous sender" : " from a package that is not the distributor"));
            return;
        }
        try {
            switch (action) {
                case ACTION_NEW_ENDPOINT: {
                    String ep = str(intent, EXTRA_ENDPOINT);
                    // Endpoints must use https and be at most 1000 characters; anything else is
                    // ignored without an ack.
                    if (ep == null || ep.length() > 1000 || !ep.startsWith("https://")) return;
                    // Compared before the overwrite so repeated re-registrations that return the
                    // same endpoint do not emit events.
                    boolean changed = !ep.equals(r.optString("endpoint"));
                    r.put("endpoint", ep).put("state", "registered").remove("reason");
                    save(instance, r);
                    sendAck(dist, token, str(intent, EXTRA_ID));
                    if (changed) emit("endpoint", obj("instance", instance));
                    break;
                }
                case ACTION_REGISTRATION_FAILED: {
                    // A failure report for a record that already has an endpoint is ignored, so a
                    // stray failure cannot knock out a working subscription.
                    if (r.has("endpoint")) return; // already healthy, ignore
                    String reason = str(intent, EXTRA_REASON);
                    if (reason == null) reason = "INTERNAL_ERROR";
                    // Mint a fresh token so a retry does not reuse the
                    // failed one.
                    String fresh = UUID.randomUUID().toString();
                    // The old index entry is removed and the new one added in one commit, so
                    // exactly one token maps to the instance afterwards.
                    prefs.edit().remove("tok:" + token)
                            .putString("tok:" + fresh, instance).commit();
                    // No REGISTER is sent here; the next register call reuses this record, because
                    // its distributor matches, and sends the fresh token.
                    r.put("token", fresh).put("state", "failed").put("reason", reason);
                    save(instance, r);
                    emit("registration_failed", obj("instance", instance)
                            .put("reason", reason));
                    break;
                }
                case ACTION_UNREGISTERED: {
                    // A distributor may name a successor in either extra; useDistributor is
                    // preferred.
                    String hand = str(intent, EXTRA_USE_DISTRIBUTOR);
                    if (hand == null) hand = str(intent, EXTRA_NEW_DISTRIBUTOR);
                    // Only the record and token are removed here; the distributor already dropped
                    // the registration, so nothing is sent back.
                    prefs.edit().remove("inst:" + instance)
                            .remove("tok:" + token).commit();
                    emit("unregistered", obj("instance", instance));
                    // Follow only a distributor we can ourselves see.
                    if (hand != null && distributorPackages().contains(hand))
                        selectDistributor(hand);
                    break;
                }
                case ACTION_MESSAGE: {
                    byte[] payload = bytes(intent, EXTRA_BYTES);
                    // A message without the byte-array extra is still acked, as is one onRing
                    // drops.
                    if (payload != null) onRing(instance, r, payload);
                    // Ack to the distributor whose token this is.
                    sendAck(dist, token, str(intent, EXTRA_ID));
                    break;
                }
                case ACTION_TEMP_UNAVAILABLE:
                    // The endpoint is kept, so a later NEW_ENDPOINT or register can restore
                    // "registered".
                    r.put("state", "temp_unavailable");
                    save(instance, r);
                    emit("temp_unavailable", obj("instance", instance));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // Malformed records or event data are logged and the intent is dropped without an ack.
            Log.w(TAG, "receiver: " + e);
        }
    }

    // ── the ring ───────────────────────────────────────────────────────
    private void onRing(String instance, JSONObject r, byte[] payload)
            throws JSONException {
        // Payloads outside 1 to 4096 bytes are dropped before any key is unwrapped.
        if (payload.length < 1 || payload.length > 4096) return;
        byte[] plain;
        try {
            // The private key and auth secret are rebuilt from the wrapped blob for each message,
            // and decryption uses the instance's stored public key.
            byte[] blob = unwrap(r.getString("sec"), instance);
            byte[] auth = Arrays.copyOf(blob, 16);
            PrivateKey sk = WebPush.decodePrivatePkcs8(
                    Arrays.copyOfRange(blob, 16, blob.length));
            // The combined blob is cleared once split; only the separate auth copy and decoded key
            // remain.
            Arrays.fill(blob, (byte) 0);
            plain = WebPush.decrypt(payload, sk,
                    WebPush.b64u(r.getString("pub")), auth);
        } catch (GeneralSecurityException e) {
            // Not encrypted to us or a stale key. Drop loudly in the log,
            // silently on the wire.
            Log.w(TAG, "undecryptable ring dropped (" + e.getMessage() + ")");
            return;
        }
        JSONObject m;
        // Plaintext that is not JSON is dropped silently.
        try { m = new JSONObject(new String(plain, StandardCharsets.UTF_8)); }
        catch (JSONException e) { return; }
        int v = m.optInt("v", 0);
        // Only payload versions 1 and 2 are accepted; a missing "v" reads as 0 and is dropped.
        if (v != 1 && v != 2) return; // unknown version: drop
        String test = m.optString("test", "");
        // testNonce is null outside a running test, so a test field only matches during selfTest;
        // a test ring that matches no running test is dropped, as on the listener path. A test
        // ring returns before allowRing and is not counted against the flood cap.
        if (SELF.equals(instance) && !test.isEmpty()) {
            if (!test.equals(testNonce)) return;
            // testNotified and testFiredAt are the signals the blocked selfTest thread polls;
            // testFiredAt is written last.
            testNotified = Notifier.testRing(ctx);
            testFiredAt = System.currentTimeMillis();
            emit("test_ring", obj("path", "up").put("notified", testNotified));
            return;
        }
        if (!allowRing(instance)) return; // per-instance flood cap
        // Example: n_pending 1500 becomes 999, -3 becomes 0, and a missing field becomes 0.
        int pending = Math.max(0, Math.min(m.optInt("n_pending", 0), 999));
        // Notifier.newActivity posts the notification, and its boolean result is reported in the
        // event's "notified" field.
        boolean notified = Notifier.newActivity(ctx);
        // n_pending is passed on as an event hint only, clamped to 0..999.
        emit("ring", obj("instance", instance)
                .put("n_pending", pending)
                .put("notified", notified));
    }

    // ── ntfy listener mode ─────────────────────────────────────────────
    void onListenerWake(String server, String topic, String message) {
        // The test topic is matched by name only, whatever server delivered it. Test messages are
        // TEST_TAG followed by the nonce.
        if (topic.equals(testTopic()) && message != null && message.startsWith(TEST_TAG)) {
            // Our own self-test: the nonce must match this session's test
            // or it is ignored.
            if (message.substring(TEST_TAG.length()).trim().equals(testNonce)) {
                testNotified = Notifier.testRing(ctx);
                testFiredAt = System.currentTimeMillis();
                emit("test_ring", listenerTestEvent());
            }
            return;
        }
        // Rate keys use only the topic name, so the same topic name on two servers shares one
        // hourly cap.
        if (!allowRing("topic:" + topic)) return;
        boolean notified = Notifier.newActivity(ctx);
        // The JSONException catch covers only the puts chained onto obj; obj itself never throws.
        try {
            emit("wake", obj("topic", topic).put("server", server)
                    .put("notified", notified));
        } catch (JSONException ignored) {}
    }

    private JSONObject listenerTestEvent() {
        // Builds the test_ring event for the listener path.
        JSONObject o = obj("path", "listener");
        try {
            o.put("notified", testNotified);
        } catch (JSONException ignored) {}
        return o;
    }

    private synchronized boolean allowRing(String key) {
        // Example: stored [now-4000, now-10] keeps only now-10. With 30 timestamps inside the last
        // hour the ring is refused and not recorded, so refusals do not extend the block.
        long now = System.currentTimeMillis() / 1000;
        JSONArray kept = new JSONArray();
        try {
            // A missing or corrupt history parses as empty, which allows the ring.
            JSONArray old = new JSONArray(prefs.getString("rings:" + key, "[]"));
            for (int i = 0; i < old.length(); i++)
                if (now - old.getLong(i) < 3600) kept.put(old.getLong(i));
        } catch (JSONException ignored) {}
        if (kept.length() >= MAX_RINGS_PER_HOUR) return false;
        kept.put(now);
        // apply writes asynchronously, which is enough because this method is synchronized and
        // re-reads preferences on the next call.
        prefs.edit().putString("rings:" + key, kept.toString()).apply();
        return true;
    }

    /** Stored as validated "server/topic" pairs, at most 64 entries read. */
    synchronized String startListener(String topicsJson) {
        JSONArray out = new JSONArray();
        try {
            JSONArray a = new JSONArray(topicsJson == null ? "[]" : topicsJson);
            // At most the first 64 entries are read, and invalid ones are skipped silently rather
            // than failing the call.
            for (int i = 0; i < a.length() && i < 64; i++) {
                String[] st = splitTopic(a.optString(i, ""));
                // Stored as "server/topic"; listenerTopics splits at the last '/', which is safe
                // because topics cannot contain '/'.
                if (st != null) out.put(st[0] + "/" + st[1]);
            }
        } catch (JSONException e) {
            return err("bad_request");
        }
        // Topics, wanted flag and mode are committed together before ListenerService.sync reads
        // them.
        prefs.edit().putString(LKEY_TOPICS, out.toString())
                .putBoolean(LKEY_WANTED, true)
                .putString("mode", "listener").commit();
        ListenerService.sync(ctx);
        return ok();
    }

    synchronized String stopListener() {
        // The wanted flag is cleared first so ListenerService.sync sees the stop.
        prefs.edit().putBoolean(LKEY_WANTED, false).commit();
        // Leaving listener mode falls back to "open".
        if ("listener".equals(prefs.getString("mode", ""))) prefs.edit().putString("mode", "open").commit();
        ListenerService.sync(ctx);
        return ok();
    }

    // ── mode (bridge: push.setMode) ────────────────────────────────────
    /** up | listener | open. Any mode other than listener stops a wanted
     * listener. */
    synchronized String setMode(String mode) {
        if (!"up".equals(mode) && !"listener".equals(mode)
                && !"open".equals(mode))
            return err("bad_request");
        // The mode string is stored as given after the three-value check above.
        prefs.edit().putString("mode", mode).commit();
        if (!"listener".equals(mode)
                && prefs.getBoolean(LKEY_WANTED, false)) {
            prefs.edit().putBoolean(LKEY_WANTED, false).commit();
            ListenerService.sync(ctx);
        }
        return ok();
    }

    boolean listenerWanted() { return prefs.getBoolean(LKEY_WANTED, false); }

    /** server → [topics], for the service to (re)subscribe. */
    Map<String, List<String>> listenerTopics() {
        // TreeMap keeps servers in sorted order; add deduplicates topics per server.
        Map<String, List<String>> m = new TreeMap<>();
        try {
            JSONArray a = new JSONArray(prefs.getString(LKEY_TOPICS, "[]"));
            for (int i = 0; i < a.length(); i++) {
                String s = a.getString(i);
                int cut = s.lastIndexOf('/');
                add(m, s.substring(0, cut), s.substring(cut + 1));
            }
        } catch (JSONException ignored) {}
        // The self-test rides a dedicated random topic on the default
        // server, so it never wakes the operator's own topics.
        add(m, DEFAULT_NTFY, testTopic());
        return m;
    }

    /**
     * Creates the server's list on first use and ignores a repeated topic.
     */
    private static void add(Map<String, List<String>> m, String server, String topic) {
        List<String> l = m.get(server);
        if (l == null) { l = new ArrayList<>(); m.put(server, l); }
        if (!l.contains(topic)) l.add(topic);
    }

    private static final String LKEY_TOPICS = "listener.topics";
    private static final String LKEY_WANTED = "listener.wanted";
    /**
     * The trailing space separates tag from nonce; onListenerWake strips it when comparing.
     */
    private static final String TEST_TAG = "lwis-selftest ";

    /** Worker-thread signals for the self-test to await. */
    private volatile String testNonce;       // set for the running test
    /**
     * 0 means no test ring yet; selfTest resets it and waits for a non-zero value.
     */
    private volatile long testFiredAt;
    private volatile boolean testNotified;

    synchronized String testTopic() {
        // Created once and persisted, so the listener keeps the same test subscription across
        // runs.
        String t = prefs.getString("listener.testTopic", null);
        if (t == null) {
            byte[] b = new byte[12];
            new SecureRandom().nextBytes(b);
            // 12 random bytes give 16 base64url characters; replacing '-' and '_' leaves a
            // 22-character topic that passes TOPIC.
            t = "lwis_t" + WebPush.b64u(b).replace('-', 'x').replace('_', 'y');
            prefs.edit().putString("listener.testTopic", t).commit();
        }
        return t;
    }

    /**
     * Per-server id of the last message seen, for the service to resume after; null when none is
     * stored.
     */
    String lastId(String server) {
        return prefs.getString("listener.since:" + server, null);
    }
    void setLastId(String server, String id) {
        // apply is asynchronous, so a crash right after may lose the newest id.
        prefs.edit().putString("listener.since:" + server, id).apply();
    }

    /** "topic" or "https://server/topic". Bare topics use the default server. */
    private static String[] splitTopic(String spec) {
        // Returns {server, topic}, or null for anything that fails validation.
        spec = spec.trim();
        String server, path;
        if (spec.startsWith("https://")) {
            int cut = spec.lastIndexOf('/');
            if (cut <= 8) return null;
            server = spec.substring(0, cut);
            path = spec.substring(cut + 1);
            try {
                // The server part may still contain path segments; only protocol, host and query
                // are checked.
                URL u = new URL(server);
                // https only, with a host and no query.
                if (!"https".equals(u.getProtocol()) || u.getHost().isEmpty()
                        || u.getQuery() != null) return null;
            } catch (IOException e) { return null; }
        } else {
            // Bare topics with '/' or ':' are rejected so a malformed URL cannot pass as a topic.
            if (spec.contains("/") || spec.contains(":")) return null;
            server = DEFAULT_NTFY;
            path = spec;
        }
        // The topic segment must match TOPIC on both branches.
        if (!TOPIC.matcher(path).matches()) return null;
        return new String[]{server, path};
    }

    // ── status + self-test ─────────────────────────────────────────────
    /** Everything an operator needs, and NOTHING secret-bearing. */
    synchronized String status() {
        try {
            JSONObject s = new JSONObject().put("ok", true);
            // Fields are limited to state and capability flags; no token, key, endpoint or auth
            // secret is read into the output.
            s.put("mode", prefs.getString("mode", ""));
            String d = distributor();
            s.put("distributor", d == null ? JSONObject.NULL : d);
            // distributorPackages is queried again here, so the count and installed flag reflect
            // the packages present now.
            s.put("distributorInstalled", d != null && distributorPackages().contains(d));
            s.put("distributorCount", distributorPackages().size());
            JSONObject insts = new JSONObject();
            for (String n : instanceNames()) {
                JSONObject r = record(n);
                if (r == null) continue;
                JSONObject o = new JSONObject()
                        .put("state", r.optString("state", "pending"))
                        .put("hasEndpoint", r.has("endpoint"));
                // Only state, endpoint presence and reason are copied from each record.
                if (r.has("reason")) o.put("reason", r.getString("reason"));
                insts.put(n, o);
            }
            s.put("instances", insts);
            JSONObject listener = new JSONObject()
                    .put("wanted", listenerWanted())
                    .put("running", ListenerService.isAlive())
                    .put("connected", ListenerService.connected())
                    .put("topics", new JSONArray(prefs.getString(LKEY_TOPICS, "[]")));
            // The listener fields come from ListenerService's own state, not from preferences,
            // except the stored topics.
            String lastError = ListenerService.lastError();
            if (lastError != null) listener.put("lastError", lastError);
            s.put("listener", listener);
            s.put("notifications", Notifier.canPost(ctx));
            PowerManager pm = ctx.getSystemService(PowerManager.class);
            s.put("batteryExempt", pm != null
                    && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            s.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase());
            s.put("sdk", Build.VERSION.SDK_INT);
            String check = cryptoCheck;
            // cryptoCheck maps to JSON null when the check has not run, to "ok" when it passed,
            // and otherwise to its failure text.
            s.put("cryptoSelfCheck", check == null ? JSONObject.NULL
                    : (check.isEmpty() ? "ok" : check));
            return s.toString();
        } catch (JSONException e) {
            return err("failed");
        }
    }

    /** Proves the wake path end to end: a real registration (up) or the
     * running listener (listener), then a real post to our own key or
     * test topic, waiting for the resulting ring. Blocking. */
    String selfTest(String path) {
        // Blocking, with a worst case of about 85 s on the up path: 20 s endpoint wait, 15 s
        // connect plus 20 s read, and a 30 s ring wait.
        long started = System.currentTimeMillis();
        // A fresh random nonce per run, so only the ring this run posts can satisfy the wait.
        String nonce = WebPush.b64u(WebPush.newAuthSecret());
        testNonce = nonce;
        // Cleared so a ring from an earlier test cannot satisfy the wait below.
        testFiredAt = 0;
        testNotified = false;
        JSONObject out = new JSONObject();
        try {
            out.put("path", path);
            out.put("notificationsAllowed", Notifier.canPost(ctx));
            boolean listenerPath = "listener".equals(path);
            if (listenerPath) {
                // The listener path requires a service that is already running and connected; it
                // does not start one.
                if (!ListenerService.isAlive())
                    return out.put("ok", false).put("stage", "listener")
                            .put("error", "listener_not_running").toString();
                // Polls for up to 15 s for the service to report a connection before posting.
                if (!waitFor(() -> ListenerService.connected(), 15000))
                    return out.put("ok", false).put("stage", "listener")
                            .put("error", "listener_not_connected").toString();
                // A plain-text post of TEST_TAG plus nonce to the test topic on the default
                // server, which onListenerWake recognises.
                int code = post(DEFAULT_NTFY + "/" + testTopic(),
                        (TEST_TAG + nonce).getBytes(StandardCharsets.UTF_8), false);
                out.put("http", code);
                if (code == 401 || code == 403)
                    return out.put("ok", false).put("stage", "post")
                            .put("error", "forbidden")
                            .put("hint", "the push server refuses anonymous publishing on this topic (hosted ntfy: the up* ACL is not open yet)")
                            .toString();
                if (code == 429)
                    return out.put("ok", false).put("stage", "post")
                            .put("error", "rate_limited").toString();
                if (code < 200 || code >= 300)
                    return out.put("ok", false).put("stage", "post")
                            .put("error", "http_" + code).toString();
            } else {
                // A repeat run reuses the SELF record, so an existing endpoint satisfies the wait
                // at once.
                JSONObject r = new JSONObject(register(SELF));
                if (!r.optBoolean("ok"))
                    return out.put("ok", false).put("stage", "register")
                            .put("error", r.optString("error")).toString();
                // Stops early on either an endpoint or a "failed" state, so a reported failure
                // does not wait the full 20 s.
                boolean got = waitFor(() -> {
                    JSONObject rec = record(SELF);
                    return rec != null && (rec.has("endpoint")
                            || "failed".equals(rec.optString("state")));
                }, 20000);
                JSONObject rec = record(SELF);
                if (!got || rec == null || !rec.has("endpoint"))
                    return out.put("ok", false).put("stage", "register")
                            .put("error", rec == null ? "unregistered"
                                    : rec.optString("reason", "no_endpoint_yet"))
                            .toString();
                // Report only the endpoint host.
                String ep = rec.getString("endpoint");
                out.put("endpointHost", Uri.parse(ep).getHost());
                // Only the auth secret is needed to encrypt to ourselves; the private key part of
                // the blob is cleared unused.
                byte[] blob = unwrap(rec.getString("sec"), SELF);
                byte[] auth = Arrays.copyOf(blob, 16);
                Arrays.fill(blob, (byte) 0);
                // The test payload uses version 1 with the nonce in "test", which onRing routes to
                // the test branch before the flood cap.
                byte[] body = WebPush.encrypt(
                        new JSONObject().put("v", 1).put("n_pending", 0)
                                .put("test", nonce).toString()
                                .getBytes(StandardCharsets.UTF_8),
                        WebPush.b64u(rec.getString("pub")), auth);
                // getResponseCode gives -1 for a response that is not valid HTTP, reported as
                // "http_-1".
                int code = post(ep, body, true);
                out.put("http", code);
                if (code == 401 || code == 403)
                    return out.put("ok", false).put("stage", "post")
                            .put("error", "forbidden")
                            .put("hint", "the push server refuses anonymous publishing on this topic (hosted ntfy: the up* ACL is not open yet)")
                            .toString();
                if (code == 429)
                    return out.put("ok", false).put("stage", "post")
                            .put("error", "rate_limited").toString();
                if (code < 200 || code >= 300)
                    return out.put("ok", false).put("stage", "post")
                            .put("error", "http_" + code).toString();
            }
            // Waits up to 30 s for onRing or onListenerWake to set testFiredAt.
            boolean ok = waitFor(() -> testFiredAt != 0, 30000);
            out.put("fired", ok);
            // ms measures from the start of selfTest, including registration and post time, not
            // just delivery.
            if (ok) out.put("ms", testFiredAt - started)
                    .put("notified", testNotified);
            return out.put("ok", ok).put("stage", ok ? "done" : "wait")
                    .put("error", ok ? JSONObject.NULL : "no_ring_received")
                    .toString();
        } catch (IOException e) {
            return safe(out, "post", "network: " + e.getClass().getSimpleName());
        } catch (GeneralSecurityException e) {
            return safe(out, "crypto", e.getClass().getSimpleName());
        } catch (JSONException e) {
            return safe(out, "internal", "json");
        } finally {
            // Cleared on every exit, so a ring arriving after the test ends is dropped.
            testNonce = null;
        }
    }

    /**
     * Returns the partial result with a failure stage, keeping fields already gathered such as
     * http or endpointHost.
     */
    private static String safe(JSONObject out, String stage, String error) {
        try {
            return out.put("ok", false).put("stage", stage)
                    .put("error", error).toString();
        } catch (JSONException e) {
            return err("failed");
        }
    }

    private interface Cond { boolean ok(); }

    /**
     * Polls every 250 ms, so a 20000 ms wait checks about 80 times, plus one final check after the
     * deadline. An interrupt restores the flag and returns false.
     */
    private static boolean waitFor(Cond c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) return true;
            try { Thread.sleep(250); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return c.ok();
    }

    /** push=true is an encrypted web-push delivery to the distributor's
     * endpoint; otherwise a plain ntfy wake post. Returns the HTTP code. */
    private static int post(String url, byte[] body, boolean push) throws IOException {
        // The URL comes from a validated endpoint or the default server; openConnection does not
        // connect until output is requested.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            // Fixed-length streaming sends Content-Length and avoids buffering the body.
            c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("User-Agent", "lwis-android/0.12.13+46e8f87");
            if (push) {
                // Web Push delivery headers: the push service may hold the message for 60 s, high
                // urgency, and the aes128gcm content coding that WebPush.encrypt produces.
                c.setRequestProperty("TTL", "60");
                c.setRequestProperty("Urgency", "high");
                c.setRequestProperty("Content-Encoding", "aes128gcm");
                c.setRequestProperty("Content-Type", "application/octet-stream");
            } else {
                c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            }
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
            return c.getResponseCode();
        } finally {
            // disconnect runs even when writing or reading the response throws.
            c.disconnect();
        }
    }

    // ── at-rest custody ────────────────────────────────────────────────
    /** AES-256-GCM key in the Android Keystore, created on first use. */
    private SecretKey wrapKey() throws GeneralSecurityException {
        try {
            // The Keystore provider needs load(null) before use; no password or stream applies.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(KEY_ALIAS)) {
                // Reuses the existing key, so blobs wrapped earlier stay readable.
                return (SecretKey) ks.getKey(KEY_ALIAS, null);
            }
            KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Encrypt and decrypt purposes with GCM and no padding; Keystore's default randomized
            // encryption means the cipher generates the IV itself.
            gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            return gen.generateKey();
        } catch (IOException e) {
            // IOException from load is rethrown as a security exception so callers handle a single
            // failure type.
            throw new GeneralSecurityException(e);
        }
    }

    /** base64(iv || ciphertext+tag), bound to the instance name via AAD. */
    private String wrap(byte[] secret, String instance) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, wrapKey());
        // The instance name is bound as additional data, so a blob copied under another name fails
        // to unwrap.
        cipher.updateAAD(("lwis-push/" + instance).getBytes(StandardCharsets.UTF_8));
        // The IV comes from the cipher after init, since the Keystore key does not accept a
        // caller-supplied IV for encryption.
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(secret);
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        // NO_WRAP keeps the stored value on one line inside the record's JSON.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private byte[] unwrap(String stored, String instance) throws GeneralSecurityException {
        // Decoding assumes the layout wrap wrote: a 12-byte IV, then ciphertext with a 128-bit
        // tag.
        byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
        // 12-byte IV plus a 16-byte tag at least.
        if (raw.length < 28) throw new GeneralSecurityException("short");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Reads the IV from the first 12 bytes in place, without copying.
        cipher.init(Cipher.DECRYPT_MODE, wrapKey(), new GCMParameterSpec(128, raw, 0, 12));
        cipher.updateAAD(("lwis-push/" + instance).getBytes(StandardCharsets.UTF_8));
        // doFinal checks the tag over ciphertext and AAD together; a wrong instance name, key or
        // edited blob throws here.
        return cipher.doFinal(raw, 12, raw.length - 12);
    }

    // ── JSON helpers ───────────────────────────────────────────────────
    private static String str(Intent i, String name) {
        // Any RuntimeException while unparcelling extras from another app yields null, so a
        // malformed intent reads as a missing field.
        try { return i.getStringExtra(name); } catch (RuntimeException e) { return null; }
    }
    private static byte[] bytes(Intent i, String name) {
        try { return i.getByteArrayExtra(name); } catch (RuntimeException e) { return null; }
    }
    private static JSONObject obj(String k, String v) {
        // put with a String value does not throw for a non-null key; the catch only satisfies the
        // checked exception.
        try { return new JSONObject().put(k, v); }
        catch (JSONException e) { return new JSONObject(); }
    }
    /**
     * JSONObject.quote escapes the code, so the hand-built string stays valid JSON.
     */
    static String err(String code) { return "{\"ok\":false,\"error\":" + JSONObject.quote(code) + "}"; }
    static String ok() { return "{\"ok\":true}"; }

}
