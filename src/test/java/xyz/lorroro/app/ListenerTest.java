package xyz.lorroro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ListenerTest extends Launched {

  private String events = "";

  private void listening(String topics) throws Exception {
    call("pushStartListener", topics);
    until(() -> listener().getBoolean("connected"));
  }

  private JSONObject listener() throws Exception {
    return new JSONObject(call("pushStatus")).getJSONObject("listener");
  }

  private void publish(String topic, String text) throws Exception {
    assertEquals(200, Start.post(Push.DEFAULT_NTFY + "/" + topic, text.getBytes(StandardCharsets.UTF_8), null));
  }

  /** Waits until a wake from {@code topic} has come, keeping every event seen. */
  private void woken(String topic) throws Exception {
    until(() -> (events += call("pushTakeEvents")).contains("\"topic\":\"" + topic + "\""));
  }

  @Test
  public void listenerRunsInTheForegroundAndWakesOnAMessage() throws Exception {
    listening("[\"doorbell\",\"https://localhost:443/gate\"]");
    Service service = start.services.get(ListenerService.class.getName()).get();
    assertEquals(Notifier.ID_ONGOING, shadowOf(service).getLastForegroundNotificationId());
    assertEquals(2, listener().getJSONArray("topics").length());
    publish("doorbell", "ding");
    woken("doorbell");
    assertTrue(events.contains("\"type\":\"wake\""));
    assertEquals(Push.ok(), call("pushStopListener"));
    start.settle();
    assertFalse(listener().getBoolean("running"));
  }

  @Test
  public void listenerSelfTestPostsAndGetsItsRing() throws Exception {
    listening("[\"doorbell\"]");
    call("pushSelfTest", "4", "listener");
    JSONObject answer = new JSONObject(answer("4"));
    assertTrue(answer.toString(), answer.getBoolean("fired") && answer.getBoolean("ok"));
  }

  @Test
  public void topicSpecsAreCheckedAndCapped() throws Exception {
    JSONArray specs = new JSONArray().put("doorbell").put("https://localhost/gate").put("http://localhost/gate")
        .put("https://localhost?q=1/gate").put("a/b").put("a:b").put("t".repeat(65));
    call("pushStartListener", specs.toString());
    assertEquals("[\"" + Push.DEFAULT_NTFY + "/doorbell\",\"https://localhost/gate\"]",
        listener().getJSONArray("topics").toString().replace("\\/", "/"));
    specs = new JSONArray();
    for (int i = 0; i < 70; i++) specs.put("t" + i);
    call("pushStartListener", specs.toString());
    assertEquals(64, listener().getJSONArray("topics").length());
  }

  @Test
  public void leavingListenerModeStopsTheListener() throws Exception {
    listening("[\"doorbell\"]");
    call("pushSetMode", "up");
    start.settle();
    assertFalse(listener().getBoolean("wanted"));
    assertFalse(listener().getBoolean("running"));
  }

  @Test
  public void reconnectAsksForWhatCameSinceTheLastMessage() throws Exception {
    listening("[\"doorbell\"]");
    publish("doorbell", "one");
    woken("doorbell");
    call("pushStopListener");
    start.settle();
    publish("doorbell", "while away");
    events = "";
    listening("[\"doorbell\"]");
    woken("doorbell");
  }

  @Test
  public void selfTestMessageWithAnotherNonceIsNoRing() throws Exception {
    listening("[\"doorbell\"]");
    publish(start.app.getSharedPreferences("lwis-push", Context.MODE_PRIVATE).getString("listener.testTopic", null),
        "lwis-selftest not-the-nonce");
    publish("doorbell", "ding");
    woken("doorbell");
    assertFalse(events.contains("test_ring"));
    assertFalse(events.contains("lwis_t"));
  }

  @Test
  public void listenerRingsAreCappedPerTopic() throws Exception {
    JSONArray rings = new JSONArray();
    for (int i = 0; i < 30; i++) rings.put(System.currentTimeMillis() / 1000);
    push.edit().putString("rings:topic:doorbell", rings.toString()).commit();
    listening("[\"doorbell\",\"gate\"]");
    publish("doorbell", "ding");
    publish("gate", "open");
    woken("gate");
    assertFalse(events.contains("\"topic\":\"doorbell\""));
  }
}
