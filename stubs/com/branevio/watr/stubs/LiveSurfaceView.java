/*
 * Host stand-in for a device's video surface: Robolectric's SurfaceView holder hands out no Surface
 * and never calls surfaceCreated. This shadow's holder hands out a valid Surface and tells its
 * callbacks that the surface was created when the view is attached to a window, as a device does.
 */
package com.branevio.watr.stubs;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class LiveSurfaceView extends ShadowSurfaceView {
  private final Holder holder = new Holder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() { return holder; }

  @Implementation
  @Override
  protected void onAttachedToWindow() {
    for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
  }

  static final class Holder extends FakeSurfaceHolder {
    // An ImageReader's surface is valid under both of Robolectric's graphics modes.
    private final ImageReader reader = ImageReader.newInstance(320, 240, PixelFormat.RGBA_8888, 2);
    private final Surface surface = reader.getSurface();

    @Override public Surface getSurface() { return surface; }
  }
}
