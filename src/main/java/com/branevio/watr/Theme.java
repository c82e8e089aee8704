/*
 * Supplies the app's colour palette, switched by the static dark flag, along with spacing and type
 * constants, a per-weight typeface cache and unit conversion helpers. Each colour getter reads the
 * flag on every call, so changing dark affects only drawables and views created afterwards.
 */
package com.branevio.watr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;

final class Theme {
    static boolean dark = false;
    private Theme() {}

    static int bg() { return dark ? 0xFF101410 : 0xFFF3F6EC; }
    static int surface() { return dark ? 0xFF1A2117 : 0xFFFFFFFF; }
    static int surfaceAlt() { return dark ? 0xFF232B1E : 0xFFE6EDD8; }
    static int primary() { return dark ? 0xFF2E4423 : 0xFF2F4A24; }
    static int primaryMid() { return dark ? 0xFF4A6636 : 0xFF4F6F3A; }
    static int text() { return dark ? 0xFFEDF2E6 : 0xFF1E2A1B; }
    static int textDim() { return dark ? 0xFFA9B79E : 0xFF5C6B54; }
    /**
     * A low-alpha overlay colour, so dividers tint whatever sits behind them instead of drawing a
     * solid colour.
     */
    static int line() { return dark ? 0x1FFFFFFF : 0x14000000; }
    static int onPrimary() { return 0xFFFFFFFF; }
    static int danger() { return 0xFFB3261E; }
    static int gold() { return 0xFFE8D9A8; }

    // 4-point spacing system
    static final int S1 = 4, S2 = 8, S3 = 12, S4 = 16, S5 = 24, S6 = 32;
    static final int PAD = S4;
    static final int ICON = 22;
    static final int ICON_BTN = 44;
    static final int COVER = 52;
    static final int COVER_BIG = 220;
    static final int RADIUS_CARD = 20;
    static final int RADIUS_BTN = 16;
    static final int BTN_H = 48;
    static final int BTN_PAD_H = S5;
    static final int ROW_H = 72;

    // type scale
    static final float T12 = 12, T14 = 14, T16 = 16, T18 = 18, T22 = 22, T28 = 28;

    // font weights — static faces per weight, variable face as fallback
    static final int W_REGULAR = 0, W_MEDIUM = 1, W_SEMIBOLD = 2, W_BOLD = 3;
    /**
     * Indexed by the W_ weight constants. Once a slot is filled it is never reloaded, and because
     * Typeface.DEFAULT is stored on failure, a failed load is not retried.
     */
    private static Typeface[] cache = new Typeface[4];

    static Typeface font(Context c, int weight) {
        // An out-of-range weight is treated as regular.
        if (weight < 0 || weight > 3) weight = W_REGULAR;
        if (cache[weight] == null) {
            String file = weight == W_BOLD ? "NotoKufiArabic-Bold.ttf"
                    : weight == W_SEMIBOLD ? "NotoKufiArabic-SemiBold.ttf"
                    : weight == W_MEDIUM ? "NotoKufiArabic-Medium.ttf"
                    : "NotoKufiArabic-Regular.ttf";
            Typeface tf = null;
            try { tf = Typeface.createFromAsset(c.getAssets(), "fonts/" + file); } catch (Throwable ignored) {}
            // Falls back to the variable font file. On API 26+ the wght axis is set to 400, 500,
            // 600 or 700. Below 26 it loads without a weight setting, so all four weights get the
            // same face.
            if (tf == null) {
                try {
                    int w = weight == W_BOLD ? 700 : weight == W_SEMIBOLD ? 600 : weight == W_MEDIUM ? 500 : 400;
                    if (Build.VERSION.SDK_INT >= 26) {
                        tf = new Typeface.Builder(c.getAssets(), "fonts/NotoKufiArabic.ttf")
                                .setFontVariationSettings("'wght' " + w)
                                .build();
                    } else {
                        tf = Typeface.createFromAsset(c.getAssets(), "fonts/NotoKufiArabic.ttf");
                    }
                } catch (Throwable ignored) {}
            }
            cache[weight] = tf == null ? Typeface.DEFAULT : tf;
        }
        return cache[weight];
    }
    static Typeface regular(Context c) { return font(c, W_REGULAR); }
    static Typeface medium(Context c) { return font(c, W_MEDIUM); }
    static Typeface semibold(Context c) { return font(c, W_SEMIBOLD); }
    static Typeface bold(Context c) { return font(c, W_BOLD); }

    /**
     * The cast truncates: 1.5 dp at density 2.0 gives 3 px, and 0.4 dp at density 1.0 gives 0.
     */
    static int dp(Context c, float dp) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics()); }
    static float sp(Context c, float sp) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics()); }
    /**
     * Replaces the alpha and keeps the RGB, truncating 255 * a: alpha(0xFF000000, 0.08f) gives
     * alpha 20, which is 0x14000000.
     */
    static int alpha(int color, float a) { return Color.argb((int) (255 * a), Color.red(color), Color.green(color), Color.blue(color)); }
}
