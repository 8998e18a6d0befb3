package xyz.lorroro.app;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Each test starts from the launcher intent, through the start's own launch, with Push reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class Launched {

  interface Check { boolean ok() throws Exception; }

  Start start;
  SharedPreferences push;

  @Before
  public void launch() throws Exception {
    Field instance = Push.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    Push.cryptoCheck = null;
    start = new Start();
    start.out = new PrintStream(OutputStream.nullOutputStream());
    start.launch();
    push = start.app.getSharedPreferences("lwis-push", 0);
  }

  @After
  public void stopServices() {
    for (ServiceController<?> s : start.services.values()) s.destroy();
  }

  /** A bridge call as the page makes it. */
  String call(String method, Object... args) throws Exception {
    return String.valueOf(start.call(method, args));
  }

  /** Waits for the page's answer under {@code id}, and gives its JSON. */
  String answer(String id) throws Exception {
    String head = "nativeAnswer('" + id + "',";
    until(() -> start.page.stream().anyMatch(js -> js.startsWith(head)));
    String js = start.page.stream().filter(s -> s.startsWith(head)).findFirst().get();
    return js.substring(head.length(), js.length() - 1);
  }

  /** Lets the system run until the check holds, ten seconds at most. */
  void until(Check check) throws Exception {
    for (int i = 0; i < 200 && !check.ok(); i++) start.waitFor(0.05);
    assertTrue(check.ok());
  }
}
