package xyz.lorroro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends Launched {

  static final String OTHER = "org.example.standin.other";

  private void registered(String instance) throws Exception {
    call("pushSelectDistributor", StandInDistributor.PACKAGE);
    call("pushRegister", instance);
    // The endpoint arrives later by broadcast, so poll rather than assert right after
    // pushRegister.
    until(() -> call("pushInstance", instance).contains("endpoint"));
  }

  private JSONObject record(String instance) throws Exception {
    // A missing record reads as an empty object, so has() on it is false.
    return new JSONObject(push.getString("inst:" + instance, "{}"));
  }

  /** Delivers to the manifest's receiver as Android does, with {@code sender} as the sender. */
  private void deliver(Intent intent, String sender) {
    UpReceiver receiver = new UpReceiver();
    // The last argument is the sender package the receiver reads back; tests pass OTHER or null
    // here to check that only the selected distributor is obeyed.
    receiver.setPendingResult(new BroadcastReceiver.PendingResult(Activity.RESULT_OK, null, null,
        0, false, false, false, null, 0, 0, 1, sender));
    receiver.onReceive(start.app, intent);
  }

  private int notifications() {
    return shadowOf(start.app.getSystemService(NotificationManager.class)).getAllNotifications().size();
  }

  @Test
  public void distributorIsListedAndChosenThroughTheLinkActivity() throws Exception {
    JSONObject listed = new JSONObject(call("pushDistributors"));
    assertEquals(StandInDistributor.LABEL, listed.getJSONArray("distributors").getJSONObject(0).getString("label"));
    // OTHER is not installed in this test, so selecting it must fail.
    assertEquals(Push.err("not_a_distributor"), call("pushSelectDistributor", OTHER));
    // The link flow answers later under id 7; the selected package comes from the creator of the
    // PendingIntent the link activity returns.
    call("pushLink", "7");
    assertEquals(Push.ok(), answer("7"));
    assertEquals(StandInDistributor.PACKAGE, new JSONObject(call("pushDistributors")).getString("selected"));
  }

  @Test
  public void registrationGetsAnEndpointAndUnregisterDropsIt() throws Exception {
    registered("door");
    assertTrue(new JSONObject(call("pushInstance", "door")).getString("endpoint").startsWith("https://localhost/up"));
    assertEquals(Push.ok(), call("pushUnregister", "door"));
    assertEquals(Push.err("not_found"), call("pushInstance", "door"));
  }

  @Test
  public void ringBecomesANotificationAndAnEventThatThePageIsToldOf() throws Exception {
    registered("door");
    start.page.clear();
    // 201 means the server knew the endpoint and passed the encrypted body on; n_pending 3 must
    // reach the event unchanged.
    assertEquals(201, start.ring("door", "{\"v\":1,\"n_pending\":3}"));
    until(() -> notifications() == 1);
    assertTrue(start.page.contains("nativePushEvents()"));
    JSONArray events = new JSONArray(call("pushTakeEvents"));
    // Other events may come first, so only the last is checked; taking empties the queue, hence []
    // next.
    JSONObject ring = events.getJSONObject(events.length() - 1);
    assertEquals("ring", ring.getString("type"));
    assertEquals(3, ring.getInt("n_pending"));
    assertEquals("[]", call("pushTakeEvents"));
  }

  @Test
  public void distributorGetsTheRaiseBinder() {
    start.distributor.bindRaise();
    start.settle();
    assertNotNull(start.distributor.raised);
  }

  @Test
  public void upSelfTestPostsAndGetsItsRing() throws Exception {
    call("pushSelectDistributor", StandInDistributor.PACKAGE);
    call("pushSelfTest", "9", "up");
    JSONObject answer = new JSONObject(answer("9"));
    assertTrue(answer.toString(), answer.getBoolean("fired") && answer.getBoolean("ok"));
    assertEquals(201, start.ring(Push.SELF, "{\"v\":1,\"test\":\"late\"}"));
    start.settle();
    assertEquals(1, notifications());
  }

  @Test
  public void onlyTheDistributorMayChangeState() throws Exception {
    registered("door");
    Intent unavailable = new Intent(Push.ACTION_TEMP_UNAVAILABLE).putExtra(Push.EXTRA_TOKEN, record("door").getString("token"));
    // Three broadcasts that must all be ignored: a foreign sender, no sender, and the right sender
    // with an unknown token.
    deliver(unavailable, OTHER);
    deliver(unavailable, null);
    deliver(new Intent(unavailable).putExtra(Push.EXTRA_TOKEN, "stale"), StandInDistributor.PACKAGE);
    assertEquals("registered", record("door").getString("state"));
    deliver(new Intent(Push.ACTION_NEW_ENDPOINT).putExtra(Push.EXTRA_TOKEN, record("door").getString("token"))
        .putExtra(Push.EXTRA_ENDPOINT, "http://localhost/plain"), StandInDistributor.PACKAGE);
    assertTrue(record("door").getString("endpoint").startsWith("https://"));
    deliver(unavailable, StandInDistributor.PACKAGE);
    assertEquals("temp_unavailable", record("door").getString("state"));
  }

  @Test
  public void registrationFailureMintsAFreshTokenUntilAnEndpointExists() throws Exception {
    call("pushSelectDistributor", StandInDistributor.PACKAGE);
    call("pushRegister", "door");
    String first = record("door").getString("token");
    deliver(new Intent(Push.ACTION_REGISTRATION_FAILED).putExtra(Push.EXTRA_TOKEN, first)
        .putExtra(Push.EXTRA_REASON, "NETWORK"), StandInDistributor.PACKAGE);
    // A failure before any endpoint replaces the token, so the distributor's NEW_ENDPOINT for the
    // first token, delivered by settle(), matches nothing.
    assertNotEquals(first, record("door").getString("token"));
    start.settle(); // the distributor's answer to the first token is now stale
    assertEquals("NETWORK", record("door").getString("reason"));
    assertFalse(record("door").has("endpoint"));
    registered("door");
    // Once an endpoint exists, a failure leaves the registration in place.
    deliver(new Intent(Push.ACTION_REGISTRATION_FAILED).putExtra(Push.EXTRA_TOKEN,
        record("door").getString("token")), StandInDistributor.PACKAGE);
    assertEquals("registered", record("door").getString("state"));
  }

  @Test
  public void otherDistributorMeansNewKeysWhileRefreshKeepsThem() throws Exception {
    new StandInDistributor(start.app, StandInPushServer.get(), OTHER);
    registered("door");
    String keys = new JSONObject(call("pushInstance", "door")).getString("p256dh");
    // Relaunching with the same distributor must keep the p256dh key; switching to OTHER must mint
    // a new one.
    Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    start.waitFor(1);
    assertEquals(keys, new JSONObject(call("pushInstance", "door")).getString("p256dh"));
    call("pushSelectDistributor", OTHER);
    until(() -> call("pushInstance", "door").contains("endpoint"));
    assertNotEquals(keys, new JSONObject(call("pushInstance", "door")).getString("p256dh"));
  }

  @Test
  public void unregisteredHandsTheInstanceToTheNamedDistributor() throws Exception {
    new StandInDistributor(start.app, StandInPushServer.get(), OTHER);
    registered("door");
    deliver(new Intent(Push.ACTION_UNREGISTERED).putExtra(Push.EXTRA_TOKEN, record("door").getString("token"))
        .putExtra(Push.EXTRA_USE_DISTRIBUTOR, OTHER), StandInDistributor.PACKAGE);
    // EXTRA_USE_DISTRIBUTOR hands over to OTHER: it becomes selected and the old record is gone.
    assertEquals(OTHER, new JSONObject(call("pushDistributors")).getString("selected"));
    assertEquals(Push.err("not_found"), call("pushInstance", "door"));
  }

  @Test
  public void undecryptableOrVersionlessRingsAreDropped() throws Exception {
    registered("door");
    // 200 zero bytes do not decrypt, and the second ring lacks v; the server accepts both with
    // 201, yet neither notifies.
    assertEquals(201, Start.post(new JSONObject(call("pushInstance", "door")).getString("endpoint"),
        new byte[200], "aes128gcm"));
    assertEquals(201, start.ring("door", "{\"n_pending\":1}"));
    start.settle();
    assertEquals(0, notifications());
  }

  @Test
  public void thirtyFirstRingWithinAnHourIsRefused() throws Exception {
    registered("door");
    JSONArray rings = new JSONArray();
    // With 29 timestamps from now, the next ring is the thirtieth and passes, and the one after is
    // refused, leaving one ring event.
    for (int i = 0; i < 29; i++) rings.put(System.currentTimeMillis() / 1000);
    push.edit().putString("rings:door", rings.toString()).commit();
    start.ring("door", "{\"v\":1}");
    start.ring("door", "{\"v\":1}");
    start.settle();
    // Splitting on the quoted word gives one more piece than matches, hence the minus one.
    assertEquals(1, new JSONArray(call("pushTakeEvents")).toString().split("\"ring\"").length - 1);
  }
}
