package xyz.lorroro.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Carries no work of its own: it only hands out a plain binder, so a
 * component that binds it keeps the process attached to a service.
 */
public final class RaiseToForegroundService extends Service {

  /**
   * Every bind receives this same binder, which exposes no methods.
   */
  private final IBinder binder = new Binder();

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
