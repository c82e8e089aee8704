/*
 * Robolectric tests that drive the settings screen through the helpers of Rig (launch, tap, until)
 * and check state that must outlive a restart: the dark switch, a saved crash report, the playlist
 * count read from old preferences, and the notes. Each test writes or changes stored state, calls
 * launch() again, and asserts what the new start reads back.
 */
package com.branevio.watr;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 to 14: crash reports and notes, the old version's data, the dark theme. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Rig {
  /**
   * Gives the latest dialog's message only while that dialog is showing, and null otherwise, so a
   * dialog that was closed or never opened both read as absent.
   */
  private String message() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
  }

  @Test
  public void theDarkSwitchIsKeptAndTheNextStartIsDark() throws Exception {
    launch();
    tap("الإعدادات");
    // A switch toggles on a click, which it reports as unhandled.
    Start.find(activity.getWindow().getDecorView(), Switch.class, null).performClick();
    assertTrue(Theme.dark);
    assertTrue(Ui.dark);
    // Clearing both static flags before relaunching makes the second launch prove it reads the
    // stored choice, not values left in memory.
    Theme.dark = Ui.dark = false;
    launch();
    assertTrue(Theme.dark);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // After the relaunch, the root view of the content must have exactly this opaque background
    // color.
    assertEquals(0xFF101410, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
  }

  @Test
  public void aCrashReportShowsAtTheNextStartUntilClosed() throws Exception {
    Crash.save(app(), new IllegalStateException("عطل تجريبي"), Thread.currentThread());
    launch();
    until("وتر اتقفل فجأة المرة اللي فاتت");
    assertTrue(message().contains("عطل تجريبي"));
    tap("إغلاق");
    // Closing the dialog empties the stored report, which is why the next launch shows no message.
    assertEquals("", Crash.read(app()));
    launch();
    assertNull(message());
  }

  @Test
  public void theOldVersionsPlaylistsAreCountedOnce() throws Exception {
    app().getSharedPreferences("watr", Context.MODE_PRIVATE).edit()
        .putString("ui", "{\"playlists\":[{\"name\":\"أ\"},{\"name\":\"ب\"}],\"recent\":[]}").commit();
    launch();
    tap("الإعدادات");
    until("لقينا 2 قائمة تشغيل في بيانات النسخة القديمة");
    // Three playlists are written after the first count, yet 2 is expected, so the count is kept
    // from the first read and not recomputed at a later start.
    app().getSharedPreferences("watr", Context.MODE_PRIVATE).edit()
        .putString("ui", "{\"playlists\":[{},{},{}]}").commit();
    launch();
    assertEquals(2, Legacy.playlists(app()));
  }

  @Test
  public void theNotesShowWhatWasNotedAndClearEmptiesThem() throws Exception {
    Crash.note(app(), "ملاحظة تجريبية");
    launch();
    tap("الإعدادات");
    tap("الملاحظات");
    assertTrue(message().contains("ملاحظة تجريبية"));
    tap("مسح");
    assertEquals("", Crash.readNotes(app()));
    // Clearing removes the notes file itself, not only its text.
    assertFalse(Crash.notesFile(app()).exists());
  }
}
