/*
 * Robolectric tests of the updater against a local HTTP server over a temporary folder: the check
 * at start and by hand from settings, the offer with its notes, download progress, handing the APK
 * to PackageInstaller, the install-permission request, the up-to-date toast, a site manifest
 * taking precedence, a download cut short, and an install result that waits for the user. serve()
 * must run before launch(), because the app checks at start; stopServer shuts the server after
 * each test.
 */
package com.branevio.watr;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.widget.TextView;

import com.branevio.watr.stubs.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the update check, offer, download and install, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Rig {
  private UpdateServer server;

  @After
  public void stopServer() { if (server != null) server.stop(); }

  /**
   * Writes a 200,000-byte APK of random bytes from the fixed seed 7, so its contents repeat from
   * run to run, and a notes file with the same base name; with null the folder stays empty and
   * serves only files a test adds later.
   */
  private File serve(String apk) throws Exception {
    File dir = tmp.newFolder("updates");
    if (apk != null) {
      byte[] bytes = new byte[200_000];
      new Random(7).nextBytes(bytes);
      Files.write(new File(dir, apk).toPath(), bytes);
      Files.write(new File(dir, apk.replace(".apk", ".txt")).toPath(), "إصلاح التشغيل في الخلفية".getBytes(StandardCharsets.UTF_8));
    }
    server = UpdateServer.start(dir);
    return dir;
  }

  /** Starts the app, puts off the offer of the check at start when one comes, and checks by hand. */
  private void checkByHand(String offer) throws Exception {
    launch();
    // offer is the text of the prompt that the check at start shows; null when no newer release
    // exists and no prompt comes.
    if (offer != null) {
      until(offer);
      tap("بعدين");
    }
    tap("الإعدادات");
    tap("التحديثات");
  }

  @Test
  public void theManualCheckOffersANewerReleaseThatDownloadsAndInstalls() throws Exception {
    File dir = serve("watr-1.0.4.apk");
    shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
    checkByHand("إصدار جديد v1.0.4");
    until("إصدار جديد v1.0.4");
    until("إصلاح التشغيل في الخلفية");
    tap("تنزيل");
    // The progress dialog's view is a TextView; it is kept to read the final text once the
    // download ends.
    TextView progress = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    PackageInstaller installer = app().getPackageManager().getPackageInstaller();
    // Polls in 20 ms steps until an install session exists or the deadline passes; the session
    // comes only after the download, so progress must then read 100 percent.
    for (long end = deadline(); System.nanoTime() < end && installer.getAllSessions().isEmpty(); ) Start.settle(20);
    assertEquals("بينزّل… 100٪", progress.getText().toString());
    // The saved APK must match the served file byte for byte.
    assertArrayEquals(Files.readAllBytes(new File(dir, "watr-1.0.4.apk").toPath()),
        Files.readAllBytes(Updater.apkFile(app()).toPath()));
    List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
    assertEquals(1, sessions.size());
    assertEquals("com.branevio.watr", sessions.get(0).getAppPackageName());
  }

  @Test
  public void withoutTheInstallPermissionTheDownloadAsksForIt() throws Exception {
    serve("watr-1.0.4.apk");
    // Robolectric keeps this grant in a static field, across tests.
    shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
    launch();
    until("إصدار جديد v1.0.4");
    tap("تنزيل");
    Intent grant = null;
    // Polls until an activity is started or the deadline passes; grant is null only if the
    // deadline ran out.
    for (long end = deadline(); System.nanoTime() < end && (grant = shadowOf(app()).getNextStartedActivity()) == null; ) Start.settle(20);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.getAction());
    assertEquals("اسمح لوتر يثبّت التحديثات، وبعدين جرّب التحديث تاني", ShadowToast.getTextOfLatestToast());
    // Without the permission, no install session is opened.
    assertTrue(app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
  }

  @Test
  public void noNewerReleaseSaysTheAppIsUpToDate() throws Exception {
    serve("watr-1.0.0.apk");
    // With only 1.0.0 on the server no prompt comes at start, hence null.
    checkByHand(null);
    for (long end = deadline(); System.nanoTime() < end && ShadowToast.getTextOfLatestToast() == null; ) Start.settle(20);
    assertEquals("عندك آخر إصدار", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theSitesManifestComesFirstAndADownloadThatEndsShortFails() throws Exception {
    // A loopback socket on a free port, with a backlog of 1, that answers only the one APK
    // download the manifest points to.
    try (ServerSocket cut = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      File dir = serve(null);
      // The folder holds no .apk, so /releases/latest answers 404 and an offer of 1.0.9 can only
      // come from this manifest.
      Files.write(new File(dir, "watr-version.json").toPath(), ("{\"version\":\"1.0.9\",\"code\":1009,\"notes\":\"من الموقع\","
          + "\"apk\":\"http://127.0.0.1:" + cut.getLocalPort() + "/watr.apk\"}").getBytes(StandardCharsets.UTF_8));
      Thread half = new Thread(new Runnable() {
        @Override public void run() {
          try (Socket s = cut.accept(); OutputStream o = s.getOutputStream()) {
            // Promises 100000 bytes, sends 1000 and closes, so the download ends short.
            o.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            o.write(new byte[1000]);
          } catch (Exception ignored) {
          }
        }
      });
      half.start();
      checkByHand("إصدار جديد v1.0.9");
      until("إصدار جديد v1.0.9");
      tap("تنزيل");
      until("التنزيل وقف. حاول تاني بعد شوية");
      // A failed download leaves no partial APK behind.
      assertFalse(Updater.apkFile(app()).exists());
      tap("صفحة التنزيل");
      Intent page = shadowOf(app()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, page.getAction());
      assertEquals(Updater.PAGE, page.getDataString());
    }
  }

  @Test
  public void anInstallWaitingForTheUserStartsItsConfirmation() throws Exception {
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // The same result the installer would send when it needs the user, carrying the confirmation
    // intent that MainActivity must start.
    Intent result = new Intent(app(), MainActivity.class).setAction("com.example.watr.INSTALL_RESULT")
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.onNewIntent(result);
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
  }
}
