package com.branevio.watr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Fallback cover: a two-tone gradient, a few translucent rings for texture,
 * and the item's initial — all derived deterministically from the
 * title/folder so items of a kind look alike and stay consistent between
 * opens. Used when a file has no embedded thumbnail.
 */
final class CoverArt extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int c1, c2;
    private final String letter;
    private final Typeface f;
    private final Path shape = new Path();

    CoverArt(Context ctx, String title, String folder, boolean video) {
        // Title and folder are lowercased into one seed, and null parts become empty. With neither
        // part set, only the video flag affects the tint.
        String seed = ((title == null ? "" : title) + " " + (folder == null ? "" : folder)).toLowerCase();
        int a;
        int b;
        // The first match wins, so this order decides the tint when a seed holds words from
        // several groups. Matching is by plain substring, so a short key such as "rec" also
        // matches longer words containing it. The video flag counts only when no keyword matches.
        if (has(seed, "قرآن", "سورة", "جزء", "مصحف", "quran", "surah")) {
            a = 0xFF2E6350; b = 0xFF14302A;   // Quran
        } else if (has(seed, "نشيد", "أناشيد", "اناشيد", "song", "nasheed")) {
            a = 0xFF6E7C3C; b = 0xFF373F1D;   // nasheed, songs
        } else if (has(seed, "درس", "دروس", "محاضرة", "تفسير", "lesson", "lecture")) {
            a = 0xFF3A5F73; b = 0xFF1B2E38;   // lessons
        } else if (has(seed, "تسجيل", "مذكرة", "voice", "record", "rec")) {
            a = 0xFF7A5E3C; b = 0xFF352818;   // recordings
        } else if (video) {
            a = 0xFF44607A; b = 0xFF1E2C3A;   // videos
        } else {
            a = 0xFF5C7F45; b = 0xFF2F4A24;   // everything else
        }
        c1 = a; c2 = b;
        letter = firstLetter(title);
        f = Theme.bold(ctx);
    }

    private static boolean has(String seed, String... keys) {
        for (String k : keys) if (seed.contains(k)) return true;
        return false;
    }

    /**
     * Leading digits, spaces and punctuation are skipped. With no letter at all, a note symbol is
     * shown.
     */
    private static String firstLetter(String t) {
        if (t == null) t = "";
        t = t.trim();
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (Character.isLetter(ch)) return String.valueOf(ch);
        }
        return "♪";
    }

    @Override public void draw(Canvas canvas) {
        Rect r = getBounds();
        float w = r.width(), h = r.height();
        // Empty bounds draw nothing.
        if (w <= 0 || h <= 0) return;
        // For example, 100×100 bounds give a 40 px corner radius.
        float rad = Math.min(w, h) * 0.40f;        // rounded square

        shape.reset();
        shape.addRoundRect(new RectF(r.left, r.top, r.right, r.bottom), rad, rad, Path.Direction.CW);

        // both colors are solid opaque, so the gradient alone IS the backdrop
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, c1, c2, Shader.TileMode.CLAMP));
        canvas.drawPath(shape, p);
        // The shader is cleared so the rings and the letter use plain colors.
        p.setShader(null);

        // subtle pattern: a grid of faint rings, clipped to the shape
        int save = canvas.save();
        canvas.clipPath(shape);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0x12FFFFFF);
        p.setStrokeWidth(Math.max(1f, w * 0.006f));
        // With w=100, step is 20 and the ring radius 8. Indices -1..7 put centers from -20 to 140,
        // past every edge, so partial rings show at the borders.
        float step = w / 5f;
        for (int i = -1; i <= 7; i++) {
            for (int j = -1; j <= 7; j++) {
                canvas.drawCircle(r.left + i * step, r.top + j * step, step * 0.40f, p);
            }
        }

        // initial letter, optically centered
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFE8D9A8);
        p.setTypeface(f);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(h * 0.40f);
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative, so subtracting the average of ascent and descent puts the glyph's
        // midline at the vertical center.
        float y = r.top + h / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(letter, r.left + w / 2f, y, p);
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int a) { p.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); }
    /**
     * Translucent because the area outside the rounded path is left uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
