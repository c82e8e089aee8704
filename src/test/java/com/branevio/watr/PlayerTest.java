/*
 * Exercises playback once the library has started it: transport controls and the up-next mark,
 * notification actions and session callbacks sent straight to MediaService, the sleep timer, video
 * sizing and zoom, resume positions, and a file that fails to play. Most tests begin with
 * playFirst, which taps the first library row and waits until Playback reports playing. Where the
 * host cannot deliver what the system would send, a test reaches the target directly, through an
 * action's saved intent or reflection.
 */
package com.branevio.watr;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.session.MediaSession;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.branevio.watr.stubs.AvcDecoder;
import com.branevio.watr.stubs.LiveSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 9: the player screen, the notification, the sleep timer, video, resume and errors. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends Rig {
  private static final String FIRST = "نشيد الصباح", SECOND = "درس التفسير - الحلقة الأولى";

  /** Plays the library's audio from its first row and waits until it plays. */
  private void playFirst() throws Exception {
    launch();
    until(FIRST);
    // The first ListView under the decor view is the library; its adapter's item 0 gives the first
    // row's title whatever order Lib sorts in.
    ListView library = Start.find(activity.getWindow().getDecorView(), ListView.class, null);
    assertTrue(Start.click(until(((Lib.Item) library.getAdapter().getItem(0)).title)));
    untilPlaying();
  }

  /** Whether the up-next row of that title carries the playing mark. */
  private boolean marked(String title) {
    ListView queue = Start.find(activity.getWindow().getDecorView(), ListView.class, null);
    for (int i = queue.getHeaderViewsCount(); i < queue.getAdapter().getCount(); i++) {
      // A fresh row view is built for each position, so rows scrolled out of sight are checked
      // too; its holder is read from the view's tag.
      Components.RowHolder h = (Components.RowHolder) queue.getAdapter().getView(i, null, queue).getTag();
      if (h.name.getText().toString().equals(title)) return h.bar.getVisibility() == View.VISIBLE;
    }
    throw new AssertionError("not in up next: " + title);
  }

  @Test
  public void controlsMovePlaybackAndStopEndsTheQueue() throws Exception {
    playFirst();
    tap("icon:PAUSE");
    assertFalse(Playback.isPlaying());
    int at = Playback.index();
    // playFirst starts at row 0 of a three-track queue, so at + 1 is a valid index.
    String now = Playback.queue().get(at).title, next = Playback.queue().get(at + 1).title;
    assertTrue(marked(now));
    tap("icon:NEXT");
    assertEquals(at + 1, Playback.index());
    assertTrue(marked(next));
    assertFalse(marked(now));
    // The speed button shows the 1× label; one tap must move playback to 1.25× and relabel the
    // button.
    tap(MainActivity.speedLabel(1f));
    assertEquals(1.25f, Playback.currentSpeed(), 0.001f);
    until(MainActivity.speedLabel(1.25f));
    tap("icon:CLOSE");
    assertEquals(0, Playback.queue().size());
    until("المكتبة");
    // A second of looper time lets any late notification update run before checking that id 41 is
    // gone.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertNull("the stopped service's notification stays gone",
        shadowOf(app().getSystemService(NotificationManager.class)).getNotification(41));
  }

  @Test
  public void notificationActionsReachTheService() throws Exception {
    playFirst();
    Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(41);
    // getSavedIntent yields the intent inside each action's PendingIntent; action 1 toggles play
    // and action 2 skips, each handed to onStartCommand with a rising start id.
    Intent toggle = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    Start.service().onStartCommand(toggle, 0, 2);
    assertFalse(Playback.exo(null).getPlayWhenReady());
    int at = Playback.index();
    Intent next = shadowOf(n.actions[2].actionIntent).getSavedIntent();
    Start.service().onStartCommand(next, 0, 3);
    assertEquals(at + 1, Playback.index());
  }

  @Test
  public void theSessionsControlsReachPlayback() throws Exception {
    playFirst();
    // Robolectric's MediaController reaches no session, so the test calls the session's callback
    // as the system would.
    Object session = field(MediaService.class, Start.service(), "session");
    // MediaSession keeps a handler in mCallback, and the app's MediaSession.Callback sits in that
    // handler's own mCallback field.
    Object handler = field(MediaSession.class, session, "mCallback");
    MediaSession.Callback callback = (MediaSession.Callback) field(handler.getClass(), handler, "mCallback");
    callback.onPause();
    assertFalse(Playback.exo(null).getPlayWhenReady());
    int at = Playback.index();
    callback.onSkipToNext();
    assertEquals(at + 1, Playback.index());
    callback.onStop();
    assertEquals(0, Playback.queue().size());
  }

  /**
   * getDeclaredField does not search superclasses, so type must be the class that declares the
   * field.
   */
  private static Object field(Class<?> type, Object of, String name) throws Exception {
    java.lang.reflect.Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(of);
  }

  @Test
  public void sleepTimerPausesWhenItsTimePassesAndCancelClearsIt() throws Exception {
    playFirst();
    tap("icon:TIMER");
    tap("15 دقيقة");
    until("باقي 15 د");
    // Moves the clock the full 15 minutes at once; play-when-ready false and zero remaining show
    // the timer both paused playback and cleared itself.
    ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
    assertFalse(Playback.exo(null).getPlayWhenReady());
    assertEquals(0, Playback.sleepRemaining());
    tap("icon:TIMER");
    tap("30 دقيقة");
    assertTrue(Playback.sleepRemaining() > 0);
    tap("icon:TIMER");
    tap("إلغاء المؤقت");
    assertEquals(0, Playback.sleepRemaining());
  }

  @Test
  @Config(qualifiers = "w360dp-h640dp-mdpi", shadows = LiveSurfaceView.class)
  public void aVideoPlaysInTheFrameAtItsAspectAndATapZooms() throws Exception {
    AvcDecoder.register();
    launch();
    tap("فيديو");
    assertTrue(Start.click(until("رحلة إلى البحر")));
    VideoFrame frame = null;
    // Each step advances the clock 20 ms so frames render; the loop ends once the surface is laid
    // out 320 px wide, or at the deadline.
    for (long end = deadline(); System.nanoTime() < end; ) {
      step();
      frame = Start.find(activity.getWindow().getDecorView(), VideoFrame.class, null);
      if (frame != null && frame.getChildAt(0).getWidth() == 320) break;
    }
    SurfaceView surface = (SurfaceView) frame.getChildAt(0);
    // At mdpi the 360 dp screen is 360 px wide; fitted, the video shows at 320 by 240, a 4:3
    // aspect, and zoom scales it by 360/320 to 360 by 270.
    assertEquals(320, surface.getWidth());
    assertEquals(240, surface.getHeight());
    assertTrue(frame.performClick());
    Start.settle(20);
    assertEquals(VideoFrame.ZOOM, frame.mode());
    assertEquals(360, surface.getWidth());
    assertEquals(270, surface.getHeight());
    activity.onBackPressed();
    assertFalse(Playback.isPlaying());
  }

  @Test
  public void aTrackWithASavedPositionStartsThereUnlessItWasHeardToItsEnd() throws Exception {
    launch();
    until(SECOND);
    // SECOND is saved at 1500 ms, and every other track 2000 ms before its end, which counts as
    // heard to its end.
    for (Lib.Item it : Lib.load(activity)) {
      MainActivity.Mem.savePos(activity, MainActivity.Pl.trackId(it), it.title.equals(SECOND) ? 1500 : it.dur - 2000);
    }
    // Built directly rather than through Start.services, so startedAt can start it and read the
    // position with no looper run between.
    MediaService service = Robolectric.buildService(MediaService.class).create().get();
    assertEquals(1500, startedAt(service, SECOND));
    activity.onBackPressed();
    assertEquals(0, startedAt(service, FIRST));
  }

  /** Taps the row of that title and hands its start to the service; the position it starts at. */
  private long startedAt(MediaService service, String title) throws Exception {
    assertTrue(Start.click(until(title)));
    // Called directly, so no looper runs between the start and the read of the position.
    service.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
    return Playback.position();
  }

  @Test
  public void aFileThatCannotPlayShowsWhy() throws Exception {
    try (FileOutputStream o = new FileOutputStream(new File(media, "ملف بايظ.m4a"))) {
      // 2000 copies of a 17-byte text make 34,000 bytes under an .m4a name, listed with the audio.
      for (int i = 0; i < 2000; i++) o.write("not audio at all ".getBytes("UTF-8"));
    }
    launch();
    // The system's extractor, which Robolectric stands in for, finds an AAC track in it.
    for (Lib.Item it : Lib.load(activity)) {
      // The extractor shadow is keyed by the DataSource of the item's uri, so only this file
      // reports a 44.1 kHz stereo AAC track with no samples.
      if (it.title.equals("ملف بايظ")) ShadowMediaExtractor.addTrack(DataSource.toDataSource(app(), it.uri, null),
          MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[0]);
    }
    assertTrue(Start.click(until("ملف بايظ")));
    // The player reports the error from its periodic work, which waits for the clock.
    for (long end = deadline(); System.nanoTime() < end && ShadowToast.getTextOfLatestToast() == null; ) step();
    assertEquals("الملف M4A بصوت AAC — الجهاز ده مش بيدعم الكودك", ShadowToast.getTextOfLatestToast());
    // The same message also posts as notification 42, apart from the playing notification at 41.
    Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(42);
    assertNotNull(n);
    assertEquals("الملف M4A بصوت AAC — الجهاز ده مش بيدعم الكودك", n.extras.getString(Notification.EXTRA_TEXT));
  }
}
