package com.branevio.watr;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.branevio.watr.stubs.MediaStoreStub;
import com.branevio.watr.stubs.PacedAudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Where each test starts: the media store stand-in on a folder of the start's sample files, the
 * media permission granted, and Playback's static player and listeners left as they were found.
 * Audio goes to the paced output, as in the start: Robolectric's own AudioTrack counts what is
 * written as played at once, so a player still buffering could drain its source and wait forever.
 */
@Config(shadows = PacedAudioTrack.class)
abstract class Rig {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File media;
  MainActivity activity;

  @Before
  public void serveMedia() throws Exception {
    Start.resetService();
    media = Start.sample(tmp.newFolder("media"));
    MediaStoreStub.serve(media);
    Start.grantMedia();
  }

  @After
  public void releasePlayer() throws Exception {
    Field f = Playback.class.getDeclaredField("exo");
    f.setAccessible(true);
    ExoPlayer p = (ExoPlayer) f.get(null);
    if (p != null) p.release();
    f.set(null, null);
    Playback.stop(null);
    Playback.sleepIn(null, 0);
    Playback.setListener(null);
  }

  static Application app() { return RuntimeEnvironment.getApplication(); }

  /**
   * When a wait gives up: 30 s of real time from now. A cold JVM takes seconds to load the
   * player's classes under Robolectric.
   */
  static long deadline() { return System.nanoTime() + 30_000_000_000L; }

  MainActivity launch() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Start.settle(0);
    return activity;
  }

  /** One step of waiting in which 20 ms pass on the clock too, for what the player times by it. */
  static void step() throws Exception {
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    Start.settle(20);
  }

  /** Waits, letting the clock run, until the player plays. */
  static void untilPlaying() throws Exception {
    for (long end = deadline(); System.nanoTime() < end && !Playback.isPlaying(); ) step();
    assertTrue(Playback.isPlaying());
  }

  /** The shown view with that text, in the open dialog or else on the screen; null when none. */
  View find(String text) { return Start.find(Start.top(activity), TextView.class, text); }

  /** Waits, running the app as its host would, until a view with that text shows. */
  View until(String text) throws Exception {
    for (long end = deadline(); System.nanoTime() < end; ) {
      View v = find(text);
      if (v != null) return v;
      Start.settle(20);
    }
    throw new AssertionError("never shown: " + text);
  }

  void tap(String text) throws Exception {
    assertTrue("no " + text, Start.tap(activity, text));
    Start.settle(20);
  }
}
