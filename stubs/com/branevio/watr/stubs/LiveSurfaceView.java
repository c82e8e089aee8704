/*
 * Host stand-in for a device's video surface: Robolectric's SurfaceView holder hands out no Surface
 * and never calls surfaceCreated. This shadow's holder hands out a valid Surface and tells its
 * callbacks that the surface was created when the view is attached to a window, as a device does.
 */
package com.branevio.watr.stubs;

import android.graphics.SurfaceTexture;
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
    private final Surface surface = new Surface(new SurfaceTexture(0));

    @Override public Surface getSurface() { return surface; }
  }
}
