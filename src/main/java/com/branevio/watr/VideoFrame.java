/*
 * Keeps the video at its own aspect ratio by resizing the SurfaceView children of a black
 * container, either fully visible inside the frame or filling it with the overflow cropped.
 * setAspect records the video size and toggleMode switches modes, and each one requests a new
 * layout. onMeasure then works out the child size from the current frame size and that aspect.
 */
package com.branevio.watr;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

// Black frame that sizes its SurfaceView child to the video's aspect ratio in FIT or ZOOM
// mode — the video is letterboxed or cropped, never stretched.
class VideoFrame extends FrameLayout {
    static final int FIT = 0, ZOOM = 1;
    private int vw = 0, vh = 0, mode = FIT;
    VideoFrame(final Context c) {
        super(c);
        setBackgroundColor(0xFF000000);
    }
    void setAspect(final int w, final int h) {
        // Ignores non-positive sizes and repeats of the current size, so a layout pass happens
        // only on a real change.
        if (w > 0 && h > 0 && (w != vw || h != vh)) {
            vw = w; vh = h; requestLayout();
        }
    }
    int mode() { return mode; }
    void toggleMode() {
        mode = mode == FIT ? ZOOM : FIT;
        requestLayout();
    }
    @Override protected void onMeasure(final int wSpec, final int hSpec) {
        final int w = MeasureSpec.getSize(wSpec);
        final int h = MeasureSpec.getSize(hSpec);
        super.onMeasure(wSpec, hSpec);
        // Until a video size is known, children keep the plain FrameLayout measurement.
        if (vw <= 0 || vh <= 0 || w <= 0 || h <= 0) return;
        final float va = (float) vw / vh;
        final float fa = (float) w / h;
        // FIT: letterbox inside the frame.  ZOOM: cover the frame (crop).
        int cw, ch;
        // Example: a 1920x1080 video (va about 1.78) in a 1080x1920 frame (fa 0.5625) gets
        // 1080x608 in FIT and 3413x1920 in ZOOM, centered so the sides are cut off.
        if ((va > fa) != (mode == FIT)) { ch = h; cw = Math.round(h * va); }
        else { cw = w; ch = Math.round(w / va); }
        for (int i = 0; i < getChildCount(); i++) {
            final View v = getChildAt(i);
            if (!(v instanceof SurfaceView)) continue;
            final LayoutParams lp = (LayoutParams) v.getLayoutParams();
            lp.width = cw; lp.height = ch; lp.gravity = Gravity.CENTER;
            v.setLayoutParams(lp);
            // Measured exactly after super.onMeasure so this size replaces the one FrameLayout
            // computed.
            v.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
        }
    }
}
