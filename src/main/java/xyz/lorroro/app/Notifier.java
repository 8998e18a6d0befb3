package xyz.lorroro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Notification channels and posts: "capture" (high importance, private
 * on the lock screen) for activity, capture and test notifications, and
 * "connection" (minimum importance) for the listener's ongoing
 * notification. Activity notifications carry a content-free public
 * version for lock screens.
 */
final class Notifier {

  /**
   * The system stores these ids with the user's per-channel settings. Changing an id creates a new
   * channel and leaves the old settings behind.
   */
  static final String CHANNEL_CAPTURE = "capture";
  static final String CHANNEL_CONNECTION = "connection";

  private Notifier() {}

  /** Idempotent: recreation with identical ids overwrites the channel. */
  static void ensureChannels(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // Without a NotificationManager no channel is created. post() also returns false in that case.
    if (nm == null) return;
    NotificationChannel capture = new NotificationChannel(CHANNEL_CAPTURE,
        ctx.getString(R.string.channel_capture), NotificationManager.IMPORTANCE_HIGH);
    capture.setDescription(ctx.getString(R.string.channel_capture_desc));
    // On a secure lock screen only the public version set in post() is shown.
    capture.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    capture.setShowBadge(true);
    NotificationChannel connection = new NotificationChannel(CHANNEL_CONNECTION,
        ctx.getString(R.string.channel_connection), NotificationManager.IMPORTANCE_MIN);
    connection.setDescription(ctx.getString(R.string.channel_connection_desc));
    connection.setShowBadge(false);
    nm.createNotificationChannel(capture);
    nm.createNotificationChannel(connection);
  }

  /** Can a new-activity notification reach anyone right now? */
  static boolean canPost(Context ctx) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null || !nm.areNotificationsEnabled()) return false;
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the app-level
    // switch checked above is the only gate.
    if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    // A capture channel muted to IMPORTANCE_NONE cannot deliver either.
    NotificationChannel ch = nm.getNotificationChannel(CHANNEL_CAPTURE);
    // A missing channel counts as deliverable, because post() creates it before notifying.
    return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  // ---------------------------------------------------------- listener

  static final int ID_ONGOING = 7;
  /**
   * newActivity and newCapture share this id, so a new capture replaces the previous activity
   * notification instead of stacking. The test ring uses its own id.
   */
  private static final int ID_ACTIVITY = 8;
  private static final int ID_TEST = 9;

  /** The foreground listener's ongoing notification; a tap opens the
   *  app. */
  static Notification ongoing(Context ctx) {
    return new Notification.Builder(ctx, CHANNEL_CONNECTION)
        .setContentTitle(ctx.getString(R.string.listener_ongoing))
        .setContentText(ctx.getString(R.string.listener_ongoing_text))
        .setSmallIcon(R.drawable.ic_loop)
        .setContentIntent(open(ctx))
        .setOngoing(true).setShowWhen(false)
        .setCategory(Notification.CATEGORY_SERVICE)
        .build();
  }

  static boolean newActivity(Context ctx) {
    return post(ctx, ID_ACTIVITY, ctx.getString(R.string.push_new_activity_text));
  }

  /** Capture notification titled with the tag: control characters
   *  stripped, trimmed and cut to 48 chars; an empty tag falls back to
   *  the plain activity notification. */
  static boolean newCapture(Context ctx, String scanTag) {
    String tag = "";
    // Example: " \tCat\n " becomes "Cat". A tag made only of control characters and spaces ends up
    // empty.
    if (scanTag != null) tag = scanTag.replaceAll("[\\p{Cntrl}]", "").trim();
    // Cut after trimming, so a 60-char tag keeps its first 48 chars.
    if (tag.length() > 48) tag = tag.substring(0, 48);
    if (tag.isEmpty()) return newActivity(ctx);
    return post(ctx, ID_ACTIVITY, ctx.getString(R.string.push_new_capture_title, tag),
        ctx.getString(R.string.push_new_activity_text));
  }

  static boolean testRing(Context ctx) {
    return post(ctx, ID_TEST, ctx.getString(R.string.push_test_text));
  }

  private static boolean post(Context ctx, int id, String text) {
    return post(ctx, id, ctx.getString(R.string.push_new_activity), text);
  }

  private static boolean post(Context ctx, int id, String title, String text) {
    // Recreates the channels on every post, so one the user deleted exists again before notify().
    ensureChannels(ctx);
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return false;
    // Shown in place of n on the lock screen: app name and generic text only, never the tag.
    Notification pub = new Notification.Builder(ctx, CHANNEL_CAPTURE)
        .setContentTitle(ctx.getString(R.string.app_name))
        .setContentText(ctx.getString(R.string.push_public_text))
        .setSmallIcon(R.drawable.ic_loop).build();
    Notification n = new Notification.Builder(ctx, CHANNEL_CAPTURE)
        .setContentTitle(title).setContentText(text)
        .setSmallIcon(R.drawable.ic_loop)
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(pub)
        .setContentIntent(open(ctx)).build();
    // Whether the post can reach anyone is read before notify().
    boolean result = canPost(ctx);
    // canPost() may still be true when notify() throws; the catch overrides it.
    try {
      nm.notify(id, n);
    } catch (SecurityException denied) {
      result = false; // runtime/channel grant withdrawn
    }
    return result;
  }

  private static PendingIntent open(Context ctx) {
    // Same request code and intent for every caller, so all notifications share one PendingIntent,
    // refreshed by FLAG_UPDATE_CURRENT. Recent platform versions require a mutability flag.
    return PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class)
        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
