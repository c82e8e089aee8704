/*
 * The app's start on this machine, where Robolectric is its host: launches MainActivity as Android
 * would, with the media store stand-in serving a folder, hands each service start to MediaService,
 * and saves PNGs of the screen (and of a dialog, when one is open) under target/.
 *
 *   mvn -q test -Dtest=Start [-Dmedia=DIR] [-Dupdates=DIR] [-Dtaps="STEP;STEP…"]
 *
 * Without -Dmedia it serves target/watr-media, filled with three short WAV files and a short video.
 * With -Dupdates the update server stand-in serves that folder on 127.0.0.1.
 * Each tap step is the text shown on a view, a dialog button or a list item; "=TEXT" types into
 * the open text field, "back" presses back, "icon:NAME" taps the Icons.NAME button, and
 * "notify:LABEL" presses that action of the app's notification. Robolectric's clock follows real
 * time, so what is tapped plays; after the steps the start prints the app's notifications. Run by
 * surefire, but left out of the plain test run.
 */
package com.branevio.watr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.branevio.watr.stubs.AvcDecoder;
import com.branevio.watr.stubs.LiveSurfaceView;
import com.branevio.watr.stubs.MediaStoreStub;
import com.branevio.watr.stubs.PacedAudioTrack;
import com.branevio.watr.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = {LiveSurfaceView.class, PacedAudioTrack.class})
public class Start {
  private static ServiceController<MediaService> service;
  // Set by the start: Robolectric's clock then follows real time while the app settles.
  private static boolean live;

  @Test
  public void start() throws Exception {
    String dir = System.getProperty("media");
    File media = dir != null ? new File(dir) : sample(new File("target/watr-media"));
    MediaStoreStub.serve(media);
    AvcDecoder.register();
    String updates = System.getProperty("updates");
    UpdateServer server = updates == null ? null : UpdateServer.start(new File(updates));
    grantMedia();
    live = true;
    // The device's user has let the app install its updates.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle(1500);
    String taps = System.getProperty("taps", "");
    for (String step : taps.split(";")) {
      if (step.trim().isEmpty()) continue;
      System.out.println("tap: " + step.trim() + (tap(a, step.trim()) ? "" : "  (not found)"));
      settle(1500);
    }
    if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    // What the system shade would show: each notification the app has posted.
    for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications()) {
      StringBuilder line = new StringBuilder("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      for (Notification.Action x : actions(n)) line.append(" [").append(x.title).append(']');
      System.out.println(line);
    }
    png(a.getWindow().getDecorView(), new File("target/watr-start.png"));
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && d.isShowing()) png(d.getWindow().getDecorView(), new File("target/watr-dialog.png"));
    for (android.content.pm.PackageInstaller.SessionInfo i : a.getPackageManager().getPackageInstaller().getAllSessions()) {
      System.out.println("installer session " + i.getSessionId() + " for " + i.getAppPackageName());
    }
    if (server != null) server.stop();
  }

  static void grantMedia() {
    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS);
  }

  /**
   * Runs the main looper for about ms of real time, handing each service start to MediaService.
   * In the tests Robolectric's clock stands still meanwhile, and time passes only where a test
   * moves it; in the start the clock follows real time.
   */
  static void settle(long ms) throws InterruptedException {
    long at = System.nanoTime(), end = 0;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      services();
      // The ms count once what was pending is handled: a cold JVM takes seconds to load the player.
      if (end == 0) end = System.nanoTime() + ms * 1_000_000;
      Thread.sleep(20);
      long now = System.nanoTime();
      if (live) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - at));
      at = now;
    } while (at < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Hands the started services' intents to one MediaService, as Android would: created on the
   * first, destroyed once it stops itself.
   */
  static void services() {
    Application app = RuntimeEnvironment.getApplication();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(MediaService.class, i).create();
      service.withIntent(i).startCommand(0, 1);
      if (shadowOf(service.get()).isStoppedBySelf()) {
        service.destroy();
        service = null;
      }
    }
  }

  static MediaService service() { return service == null ? null : service.get(); }

  /** Forgets the service of an earlier run; each Robolectric test has an application of its own. */
  static void resetService() { service = null; }

  /** What a finger reaches: the open dialog, or else the screen. */
  static View top(Activity a) {
    Dialog d = ShadowDialog.getLatestDialog();
    return d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
  }

  static boolean tap(Activity a, String step) {
    View top = top(a);
    if (step.equals("back")) { a.onBackPressed(); return true; }
    if (step.startsWith("notify:")) return press(a, step.substring(7));
    if (step.startsWith("=")) {
      EditText e = find(top, EditText.class, null);
      if (e != null) e.setText(step.substring(1));
      return e != null;
    }
    if (step.startsWith("icon:")) {
      try {
        int id = Icons.class.getDeclaredField(step.substring(5)).getInt(null);
        return click(find(top, ImageView.class, id));
      } catch (ReflectiveOperationException e) { return false; }
    }
    return click(find(top, TextView.class, step));
  }

  private static Notification.Action[] actions(Notification n) {
    return n.actions == null ? new Notification.Action[0] : n.actions;
  }

  /** Presses the action of that label on a notification of the app, as the shade's button would. */
  static boolean press(Activity a, String label) {
    for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications()) {
      for (Notification.Action x : actions(n)) {
        if (!label.equals(String.valueOf(x.title))) continue;
        try { x.actionIntent.send(); return true; } catch (PendingIntent.CanceledException e) { return false; }
      }
    }
    return false;
  }

  /** The first shown view of that class under v whose text is key (or whose icon is key). */
  static <T extends View> T find(View v, Class<T> type, Object key) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (type.isInstance(v) && (key == null || matches(v, key))) return type.cast(v);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        T t = find(g.getChildAt(i), type, key);
        if (t != null) return t;
      }
    }
    return null;
  }

  private static boolean matches(View v, Object key) {
    if (key instanceof String) return ((TextView) v).getText().toString().equals(key);
    if (!(((ImageView) v).getDrawable() instanceof Icons.Glyph)) return false;
    try {
      java.lang.reflect.Field f = Icons.Glyph.class.getDeclaredField("id");
      f.setAccessible(true);
      return key.equals(f.get(((ImageView) v).getDrawable()));
    } catch (ReflectiveOperationException e) { return false; }
  }

  /** Clicks v the way a finger would: its list row, or its nearest clickable ancestor. */
  static boolean click(View v) {
    for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
      if (at.getParent() instanceof AdapterView && !at.isClickable()) {
        AdapterView<?> list = (AdapterView<?>) at.getParent();
        int pos = list.getPositionForView(at);
        return list.performItemClick(at, pos, list.getItemIdAtPosition(pos));
      }
      if (at.isClickable()) return at.performClick();
    }
    return false;
  }

  static void png(View v, File out) throws Exception {
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream(out)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    System.out.println("saved " + out);
  }

  /** Fills dir with three short WAV files and the short video, and returns it. */
  static File sample(File dir) throws Exception {
    dir.mkdirs();
    wav(new File(dir, "نشيد الصباح.wav"), 180, 440);
    wav(new File(dir, "درس التفسير - الحلقة الأولى.wav"), 240, 330);
    wav(new File(dir, "AUD-20240315-WA0003.wav"), 150, 550);
    try (InputStream in = Start.class.getResourceAsStream("/watr-clip.mp4")) {
      Files.copy(in, new File(dir, "رحلة إلى البحر.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return dir;
  }

  /** A mono 8 kHz 8-bit PCM WAV of a sine tone. */
  static void wav(File f, int seconds, double hz) throws Exception {
    int rate = 8000, n = rate * seconds;
    try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
      o.writeBytes("RIFF");
      o.writeInt(Integer.reverseBytes(36 + n));
      o.writeBytes("WAVEfmt ");
      o.writeInt(Integer.reverseBytes(16));
      o.writeShort(Short.reverseBytes((short) 1));
      o.writeShort(Short.reverseBytes((short) 1));
      o.writeInt(Integer.reverseBytes(rate));
      o.writeInt(Integer.reverseBytes(rate));
      o.writeShort(Short.reverseBytes((short) 1));
      o.writeShort(Short.reverseBytes((short) 8));
      o.writeBytes("data");
      o.writeInt(Integer.reverseBytes(n));
      for (int i = 0; i < n; i++) o.writeByte(128 + (int) (Math.sin(2 * Math.PI * hz * i / rate) * 60));
    }
  }
}
