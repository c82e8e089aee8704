/*
 * Factory methods for rounded and gradient backgrounds. Sizes in dp pass through Theme.dp, and
 * colours come from Theme, so each drawable reflects Theme.dark at the moment it is built.
 */
package com.branevio.watr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

final class Shapes {
    private Shapes() {}

    static GradientDrawable round(Context c, int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(Theme.dp(c, radiusDp));
        return g;
    }

    static GradientDrawable outlined(Context c, int fill, float radiusDp, int stroke, float strokeDp) {
        GradientDrawable g = round(c, fill, radiusDp);
        g.setStroke(Theme.dp(c, strokeDp), stroke);
        return g;
    }

    static RippleDrawable ripple(Context c, int fill, float radiusDp) {
        GradientDrawable base = round(c, fill, radiusDp);
        // The ripple is white in dark mode and black in light mode, at 8% alpha (alpha 20).
        int rip = Theme.alpha(Theme.dark ? 0xFFFFFFFF : 0xFF000000, 0.08f);
        // The mask is an opaque shape with the same radius, which clips the ripple to the rounded
        // corners.
        return new RippleDrawable(ColorStateList.valueOf(rip), base, round(c, 0xFFFFFFFF, radiusDp));
    }

    static RippleDrawable rippleOutlined(Context c, int fill, float radiusDp, int stroke, float strokeDp) {
        GradientDrawable base = outlined(c, fill, radiusDp, stroke, strokeDp);
        int rip = Theme.alpha(Theme.dark ? 0xFFFFFFFF : 0xFF000000, 0.08f);
        return new RippleDrawable(ColorStateList.valueOf(rip), base, round(c, 0xFFFFFFFF, radiusDp));
    }

    static GradientDrawable header(Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.primaryMid(), Theme.primary()});
        float r = Theme.dp(c, radiusDp);
        // Radii are x,y pairs ordered top-left, top-right, bottom-right, bottom-left, so only the
        // bottom corners are rounded.
        g.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
        return g;
    }

    static GradientDrawable coverGradient(Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                Theme.dark ? new int[]{0xFF3A4F2C, 0xFF1B2416} : new int[]{0xFF5C7F45, 0xFF2F4A24});
        g.setCornerRadius(Theme.dp(c, radiusDp));
        return g;
    }

    static GradientDrawable hairline(Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Theme.line());
        // A 1x1 intrinsic size lets the drawable act as a divider that stretches to whatever
        // bounds it is given.
        g.setSize(1, 1);
        return g;
    }
}
