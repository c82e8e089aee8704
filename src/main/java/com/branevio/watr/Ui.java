/*
 * Shared look for the app: colour getters keyed on a static dark flag, dp conversion, rounded and
 * gradient backgrounds, placeholder covers, labels, an empty-state block and the Ico stroke icons
 * drawn on a canvas. coverFor stacks a hidden ImageView filled later by Thumb.into over a CoverArt
 * background, clipped to a rounded outline, with a play badge for video items. Colours are read
 * when a view or drawable is built, so flipping dark only affects views created afterwards.
 */
package com.branevio.watr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared colours / drawables / icons for the whole app. */
final class Ui {
    private Ui() {}

    /**
     * Read on every getter call; drawables already made keep the colour they were given.
     */
    static boolean dark;

    // palette — dark / light variant of each colour
    static int bg()     { return dark ? 0xFF12160F : 0xFFF3F6EC; }
    static int card()   { return dark ? 0xFF1D241A : 0xFFFFFFFF; }
    static int chip()   { return dark ? 0xFF232B1E : 0xFFE6EDD8; }
    static int green()  { return dark ? 0xFF22301B : 0xFF2F4A24; }
    static int green2() { return dark ? 0xFF3E5630 : 0xFF4F6F3A; }
    static int text()   { return dark ? 0xFFEDF2E6 : 0xFF1E2A1B; }
    static int sub()    { return dark ? 0xFFA9B79E : 0xFF4F6F3A; }
    static int navBg()  { return dark ? 0xFF171C13 : 0xFFFFFFFF; }

    /**
     * The float result is truncated, e.g. 1.9 dp at density 2.625 is 4.9875 px and becomes 4.
     */
    static int dp(Context c, float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    static GradientDrawable round(Context c, int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** The green gradient used for artwork placeholders. */
    static GradientDrawable coverBg(Context c) {
        // Runs top-left to bottom-right with 18 dp corners; the two colour pairs follow dark.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                dark ? new int[]{0xFF33452A, 0xFF1B2416} : new int[]{0xFF5C7F45, 0xFF2F4A24});
        g.setCornerRadius(dp(c, 18));
        return g;
    }

    /** Gold used for the placeholder initial and glyph. */
    static int gold() { return 0xFFE8D9A8; }

    /** First letter of a title, skipping spaces/digits/symbols.
     *  Returns "♪" if none is found at all. */
    static String letter(String title) {
        // Null is treated as empty, so it falls through to the note glyph.
        String t = (title == null) ? "" : title.trim();
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            // Character.isLetter accepts letters of any script, so "  3 days" gives "d" while "42"
            // gives the note.
            if (Character.isLetter(ch)) return String.valueOf(ch);  // gold initial on the default cover (letters only)
        }
        return "♪";                                                  // no letter -> soft fallback, never a bare digit
    }

    /** Default album cover: gradient background + gold initial. */
    static View cover(Context c, String title, int sizeDp) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(coverBg(c));
        TextView t = new TextView(c);
        t.setText(letter(title));
        t.setTextColor(gold());
        // setTextSize(float) uses sp, so a 64 dp cover gets 21.76 sp text, about a third of its
        // side.
        t.setTextSize(sizeDp * 0.34f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        f.addView(t, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Sized with LinearLayout params, so both dimensions are sizeDp converted to pixels.
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return f;
    }

    static TextView label(Context c, String s, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Each label is laid out right-to-left, so START-relative gravity and padding inside it
        // resolve to the right side.
        t.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return t;
    }

    // ── Thumbnail-forward artwork ─────────────────────
    /** Square rounded box showing the item's real thumbnail when one is available
     *  (Thumb loads lazily), otherwise the CoverArt background.
     *  A small "▶" badge marks video items. */
    static View coverFor(Context c, Lib.Item it, int sizeDp) {
        FrameLayout f = new FrameLayout(c);
        // Passes nulls and false for a null item so the background still draws.
        f.setBackground(new CoverArt(c, it == null ? null : it.title,
                it == null ? null : it.folder, it != null && it.video));
        // Clipping to the outline rounds the thumbnail and badge corners as well as the
        // background.
        f.setClipToOutline(true);
        // The radius is truncated to whole dp before conversion: a 56 dp box gives 22.4, so 22 dp.
        final int radius = dp(c, (int) (sizeDp * 0.4f));
        f.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Real thumbnail, loaded lazily; hidden until ready so the cover shows behind.
        final ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Stays hidden until Thumb shows it; for a null item into returns at once and only the
        // cover shows.
        iv.setVisibility(View.INVISIBLE);
        f.addView(iv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Thumb.into(c, it, iv);
        if (it != null && it.video) {
            // Text is at least 9 sp; a 100 dp box gives 13 sp.
            TextView play = label(c, "▶", Math.max(9f, sizeDp * 0.13f), 0xFFFFFFFF, true);
            play.setGravity(Gravity.CENTER);
            play.setBackground(round(c, 0xCC1E2A1B, 40));
            // The badge side is at least 18 dp: 48 dp gives 14.4, raised to 18, while 100 dp gives
            // 30.
            int b = Math.max(18, (int) (sizeDp * 0.30f));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(c, b), dp(c, b),
                    Gravity.BOTTOM | Gravity.START);
            // Inset 5 dp from the start and bottom edges of the box.
            lp.setMargins(dp(c, 5), 0, 0, dp(c, 5));
            f.addView(play, lp);
        }
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return f;
    }

    /** Elevation so raised cards cast a gentle shadow. */
    static void shadow(Context c, View v, float elevDp) {
        // Any error is swallowed; the view then simply has no elevation.
        try { v.setElevation(dp(c, elevDp)); } catch (Throwable t) { }
    }

    /** Empty-state block: a glyph badge, a title, a subline and an optional
     *  centred action. action may be null. */
    static View empty(Context c, String title, String sub, String action, View.OnClickListener onAct) {
        // Stacks badge, title, subline and optional button vertically and centred; onAct is only
        // attached when action is non-null.
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(c, 24), dp(c, 36), dp(c, 24), dp(c, 36));

        FrameLayout badge = new FrameLayout(c);
        badge.setBackground(coverBg(c));
        TextView glyph = label(c, "♪", 30f, gold(), true);
        glyph.setGravity(Gravity.CENTER);
        badge.addView(glyph, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The badge is a fixed 84 dp square with 14 dp below it.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(dp(c, 84), dp(c, 84));
        blp.bottomMargin = dp(c, 14);
        col.addView(badge, blp);

        TextView t = label(c, title, 17f, text(), true);
        t.setGravity(Gravity.CENTER);
        TextView s = label(c, sub, 13f, sub(), false);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, dp(c, 6), 0, dp(c, 14));
        col.addView(t);
        col.addView(s);

        if (action != null) {
            TextView b = label(c, action, 14f, 0xFFFFFFFF, true);
            b.setGravity(Gravity.CENTER);
            b.setBackground(round(c, green2(), 16));
            b.setPadding(dp(c, 22), dp(c, 12), dp(c, 22), dp(c, 12));
            b.setOnClickListener(onAct);
            col.addView(b);
        }
        return col;
    }

    // ── Stroke icons ──────────────────
    static class Ico extends View {
        /**
         * Drawing choices for kind; a value outside these draws nothing because the switch has no
         * default.
         */
        static final int HOME = 0, GRID = 1, LIST = 2, GEAR = 3, SEARCH = 4, DOTS = 5, BACK = 6, PLAY = 7, MENU = 8;
        private final int kind;
        private int color;

        Ico(Context c, int kind, int color) {
            super(c);
            this.kind = kind;
            this.color = color;
        }

        /**
         * Invalidates so the new colour shows on the next draw.
         */
        void tint(int color) { this.color = color; invalidate(); }

        @Override protected void onDraw(Canvas cv) {
            // Stroke and fill paints are rebuilt on each draw, so stroke width follows the current
            // display density.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(getContext(), 1.9f));
            p.setStrokeCap(Paint.Cap.ROUND);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(color);
            fill.setStyle(Paint.Style.FILL);

            // r is 30% of the shorter side; a 24x24 view gives r = 7.2, and shapes reaching 1.15r
            // span 3.72 to 20.28 px, inside the view.
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f, r = Math.min(w, h) * 0.3f;
            switch (kind) {
                case HOME: {
                    Path roof = new Path();
                    roof.moveTo(cx - r * 1.15f, cy);
                    roof.lineTo(cx, cy - r * 1.05f);
                    roof.lineTo(cx + r * 1.15f, cy);
                    cv.drawPath(roof, p);
                    cv.drawRect(cx - r * 0.75f, cy, cx + r * 0.75f, cy + r * 1.05f, p);
                    break;
                }
                case GRID: {
                    // Four squares of side 0.8r placed 1.05r apart, leaving a 0.25r gap and
                    // spanning cx-r to cx+0.85r.
                    float s = r * 0.8f, gap = r * 1.05f;
                    for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++)
                        cv.drawRect(cx - r + x * gap, cy - r + y * gap,
                                cx - r + x * gap + s, cy - r + y * gap + s, p);
                    break;
                }
                case LIST: {
                    for (int i = -1; i <= 1; i++) {
                        float y = cy + i * r * 0.75f;
                        // Each row pairs a small filled dot at the left with a stroked line; rows
                        // are 0.75r apart.
                        cv.drawCircle(cx - r * 1.15f, y, r * 0.13f, fill);
                        cv.drawLine(cx - r * 0.65f, y, cx + r * 1.15f, y, p);
                    }
                    break;
                }
                case GEAR: {
                    cv.drawCircle(cx, cy, r * 0.55f, p);
                    for (int i = 0; i < 8; i++) {
                        // Eight spokes 45 degrees apart, each from 0.78r to 1.05r, outside the
                        // 0.55r ring.
                        double a = i * Math.PI / 4;
                        cv.drawLine(cx + (float) Math.cos(a) * r * 0.78f, cy + (float) Math.sin(a) * r * 0.78f,
                                cx + (float) Math.cos(a) * r * 1.05f, cy + (float) Math.sin(a) * r * 1.05f, p);
                    }
                    break;
                }
                case SEARCH: {
                    // The lens is shifted up-left; its edge on the diagonal is about 0.29r from
                    // centre, so the handle starting at 0.28r meets it.
                    cv.drawCircle(cx - r * 0.22f, cy - r * 0.22f, r * 0.72f, p);
                    cv.drawLine(cx + r * 0.28f, cy + r * 0.28f, cx + r * 1.05f, cy + r * 1.05f, p);
                    break;
                }
                case DOTS: {
                    // Three filled dots stacked vertically, 0.62r apart.
                    for (int i = -1; i <= 1; i++) cv.drawCircle(cx, cy + i * r * 0.62f, r * 0.17f, fill);
                    break;
                }
                case BACK: {
                    // Arrow points left; the shaft and both chevron strokes meet at tipX.
                    float tipX = cx - r * 0.65f;
                    cv.drawLine(cx + r * 0.85f, cy, tipX, cy, p);           // shaft
                    cv.drawLine(tipX, cy, cx - r * 0.10f, cy - r * 0.50f, p); // chevron top
                    cv.drawLine(tipX, cy, cx - r * 0.10f, cy + r * 0.50f, p); // chevron bottom
                    break;
                }
                case PLAY: {
                    Path t = new Path();
                    // Filled triangle pointing right, spanning -0.5r to 0.8r horizontally and
                    // ±0.75r vertically.
                    t.moveTo(cx - r * 0.50f, cy - r * 0.75f);
                    t.lineTo(cx + r * 0.80f, cy);
                    t.lineTo(cx - r * 0.50f, cy + r * 0.75f);
                    t.close();
                    cv.drawPath(t, fill);
                    break;
                }
                case MENU: { // three equal horizontal bars
                    for (int i = -1; i <= 1; i++) {
                        // Bars are 0.70r apart and each spans 2r.
                        float y = cy + i * r * 0.70f;
                        cv.drawLine(cx - r, y, cx + r, y, p);
                    }
                    break;
                }
            }
        }
    }
}
