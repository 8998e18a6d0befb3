package xyz.lorroro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives distributor broadcasts and hands them to Push, together with
 * the sending package where the platform reports it (API 34+).
 */
public final class UpReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context ctx, Intent intent) {
    if (intent == null) return;
    // getSentFromPackage() exists only from API 34. On older devices Push receives null as the
    // sender.
    String sender = Build.VERSION.SDK_INT >= 34 ? getSentFromPackage() : null;
    Push.get(ctx).onDistributorIntent(intent, sender);
  }
}
