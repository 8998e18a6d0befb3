package xyz.lorroro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

/**
 * Stand-in for a UnifiedPush distributor app, written from Push's own sends and receives. It is
 * installed as a package with an exported REGISTER receiver and a unifiedpush://link activity;
 * it hands out endpoints on the push server stand-in and passes each push that reaches one on as
 * MESSAGE. Everything it sends reaches the app's UpReceiver as Android delivers a broadcast, with
 * this package as the sender.
 */
final class StandInDistributor extends BroadcastReceiver {

  static final String PACKAGE = "org.example.standin.distributor";
  static final String LABEL = "Stand-in distributor";
  static final int UID = 10777;

  final String pkg;
  private final Application app;
  private final Context self;
  private final StandInPushServer server;
  private final Handler main = new Handler(Looper.getMainLooper());
  /** token → endpoint */
  private final Map<String, String> endpoints = new ConcurrentHashMap<>();
  private int messages;
  /** The binder RaiseToForegroundService handed over at the last bind. */
  volatile IBinder raised;
  /** What it did, for the console to print. */
  final StringBuffer log = new StringBuffer();

  StandInDistributor(Application app, StandInPushServer server, String pkg) throws Exception {
    this.pkg = pkg;
    this.app = app;
    this.server = server;
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    info.applicationInfo.uid = UID;
    info.applicationInfo.nonLocalizedLabel = LABEL;
    shadowOf(app.getPackageManager()).installPackage(info);
    ActivityInfo receiver = component(pkg, ".Register");
    shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
    shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
        new ComponentName(pkg, receiver.name), new IntentFilter(Push.ACTION_REGISTER));
    ActivityInfo link = component(pkg, ".Link");
    shadowOf(app.getPackageManager()).addOrUpdateActivity(link);
    IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
    view.addCategory(Intent.CATEGORY_DEFAULT);
    view.addDataScheme("unifiedpush");
    view.addDataAuthority("link", null);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(
        new ComponentName(pkg, link.name), view);
    self = app.createPackageContext(pkg, 0);
    IntentFilter in = new IntentFilter(Push.ACTION_REGISTER);
    in.addAction(Push.ACTION_UNREGISTER);
    in.addAction(Push.ACTION_MESSAGE_ACK);
    self.registerReceiver(this, in, Context.RECEIVER_EXPORTED);
  }

  private static ActivityInfo component(String pkg, String name) {
    ActivityInfo info = new ActivityInfo();
    info.packageName = pkg;
    info.name = pkg + name;
    info.exported = true;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    return info;
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    String token = intent.getStringExtra(Push.EXTRA_TOKEN);
    String app = intent.getStringExtra(Push.EXTRA_APPLICATION);
    switch (intent.getAction()) {
      case Push.ACTION_REGISTER: {
        String endpoint = endpoints.get(token);
        if (endpoint == null) {
          endpoint = server.newEndpoint(body -> push(token, body));
          endpoints.put(token, endpoint);
        }
        log.append("distributor: REGISTER from ").append(app).append(" -> ").append(endpoint).append('\n');
        send(new Intent(Push.ACTION_NEW_ENDPOINT).putExtra(Push.EXTRA_TOKEN, token)
            .putExtra(Push.EXTRA_ENDPOINT, endpoint).putExtra(Push.EXTRA_ID, "reg-" + token));
        break;
      }
      case Push.ACTION_UNREGISTER: {
        String endpoint = endpoints.remove(token);
        if (endpoint != null) server.dropEndpoint(endpoint);
        log.append("distributor: UNREGISTER\n");
        send(new Intent(Push.ACTION_UNREGISTERED).putExtra(Push.EXTRA_TOKEN, token));
        break;
      }
      default:
        log.append("distributor: MESSAGE_ACK ").append(intent.getStringExtra(Push.EXTRA_ID)).append('\n');
    }
  }

  /** A push reached the endpoint of {@code token}: raise the app, then deliver it. */
  private void push(String token, byte[] body) {
    main.post(() -> {
      bindRaise();
      send(new Intent(Push.ACTION_MESSAGE).putExtra(Push.EXTRA_TOKEN, token)
          .putExtra(Push.EXTRA_BYTES, body).putExtra(Push.EXTRA_ID, "msg-" + (++messages)));
    });
  }

  /** Binds the app's RaiseToForegroundService, as a distributor does before it delivers. */
  void bindRaise() {
    Intent raise = new Intent("org.unifiedpush.android.distributor.RAISE_TO_FOREGROUND")
        .setPackage(app.getPackageName());
    ComponentName name = new ComponentName(app, RaiseToForegroundService.class);
    // Android's part: it creates the service and hands its onBind binder to the connection.
    IBinder service = Robolectric.buildService(RaiseToForegroundService.class, raise).create().get()
        .onBind(raise);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(raise, name, service);
    self.bindService(raise, new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName n, IBinder b) {
        raised = b;
        log.append("distributor: bound RaiseToForegroundService, binder ").append(b).append('\n');
      }
      @Override public void onServiceDisconnected(ComponentName n) {}
    }, Context.BIND_AUTO_CREATE);
  }

  /** Answers the link activity with a PendingIntent that this package created. */
  void answerLink(Activity caller, Intent link) {
    PendingIntent pi = PendingIntent.getBroadcast(self, 0, new Intent(pkg + ".LINK"),
        PendingIntent.FLAG_IMMUTABLE);
    // Android records the creator; Robolectric needs telling which package that is.
    shadowOf(pi).setCreatorPackage(pkg);
    log.append("distributor: link answered\n");
    shadowOf(caller).receiveResult(link, Activity.RESULT_OK, new Intent().putExtra(Push.EXTRA_PI, pi));
  }

  /** Delivers to the app's manifest receiver as Android does, with this package as the sender. */
  void send(Intent intent) {
    intent.setPackage(app.getPackageName());
    main.post(() -> {
      UpReceiver receiver = new UpReceiver();
      receiver.setPendingResult(new BroadcastReceiver.PendingResult(Activity.RESULT_OK, null, null,
          0, false, false, false, null, 0, 0, UID, pkg));
      receiver.onReceive(app, intent);
    });
  }
}
