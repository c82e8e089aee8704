/*
 * Host stand-in for a device's audio output: Robolectric's AudioTrack counts every byte written as
 * played at once, so with its clock running the player would race through minutes of audio in a
 * second. This shadow keeps the playback head to the frames that the clock allows since play(),
 * held while paused and started over on flush, as a device's speaker plays them.
 */
package com.branevio.watr.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  // Frames played before the last play(), and the clock's time of that play(); -1 while paused.
  private long played, since = -1;

  private long frames() {
    return played + (since < 0 ? 0 : (SystemClock.uptimeMillis() - since) * track.getSampleRate() / 1000);
  }

  @Implementation
  @Override
  protected void play() {
    super.play();
    if (since < 0) since = SystemClock.uptimeMillis();
  }

  @Implementation
  protected void native_pause() {
    played = frames();
    since = -1;
  }

  @Implementation
  @Override
  protected void flush() {
    super.flush();
    played = 0;
    if (since >= 0) since = SystemClock.uptimeMillis();
  }

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    return (int) Math.min(super.getPlaybackHeadPosition(), frames());
  }
}
