/*
 * Builds the app's views in code, sized, colored and typed from Theme, with backgrounds from
 * Shapes. Each text-bearing widget starts from text(), which fixes the font and spacing, and the
 * composite builders (row, header, empty) stack those pieces in LinearLayout and FrameLayout
 * containers. There are two row paths. row() builds a one-off tree and adds its optional parts
 * only when they are given. newRow() builds one full tree with every part present, and bindRow()
 * refills it for each item, switching parts on and off through visibility. The row cover in
 * bindRow layers an ImageView handed to Thumb.into over a CoverArt background.
 */
package com.branevio.watr;

import android.content.Context;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Reusable UI components: text, buttons, chips, rows, headers and empty states. */
final class Components {
    private Components() {}

    /**
     * The base for every label here: a null string shows as empty, and sp is passed to
     * setTextSize(float), so it is in scaled pixels. Font padding is turned off and 2 dp of extra
     * line spacing is added, so the view's height follows the glyphs rather than the font's
     * built-in padding.
     */
    static TextView text(Context c, String s, float sp, int color, int fontStyle) {
        TextView t = new TextView(c);
        t.setText(s == null ? "" : s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(Theme.font(c, fontStyle));
        t.setIncludeFontPadding(false);
        t.setLineSpacing(Theme.dp(c, 2), 1f);
        return t;
    }

    /** Title text (1 line, ellipsized). */
    static TextView title(Context c, String s) {
        // Limited to one line and ellipsized at the end, so a long name is cut with an ellipsis
        // instead of growing the row's height.
        TextView t = text(c, s, Theme.T16, Theme.text(), Theme.W_SEMIBOLD);
        t.setMaxLines(1);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        return t;
    }

    /** Subtle subtitle text (dim, small, 1 line). */
    static TextView sub(Context c, String s) {
        TextView t = text(c, s, Theme.T12, Theme.textDim(), Theme.W_REGULAR);
        t.setMaxLines(1);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        return t;
    }

    /** SectionTitle — padded section label. */
    static TextView sectionTitle(Context c, String s) {
        TextView t = text(c, s, Theme.T16, Theme.text(), Theme.W_BOLD);
        t.setPadding(Theme.dp(c, Theme.S4), Theme.dp(c, Theme.S5), Theme.dp(c, Theme.S4), Theme.dp(c, Theme.S3));
        return t;
    }

    /** Hairline (line color, at least 1px) for separating rows inside a card. */
    static View hairline(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Theme.line());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(1, Theme.dp(c, 0.7f)));
        lp.leftMargin = Theme.dp(c, Theme.S4);
        lp.rightMargin = Theme.dp(c, Theme.S4);
        v.setLayoutParams(lp);
        return v;
    }

    /** Rounded surface card with padding and elevation. */
    static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(Shapes.round(c, Theme.surface(), Theme.RADIUS_CARD));
        l.setElevation(Theme.dp(c, 2));
        int p = Theme.dp(c, Theme.S4);
        l.setPadding(p, p, p, p);
        return l;
    }

    /** Square cover frame with rounded corners over a gradient background. */
    static FrameLayout coverFrame(Context c, View center, int sizeDp, float radiusDp) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(Shapes.coverGradient(c, radiusDp));
        // Clipping to the outline is what rounds the children, such as a cover image, and not just
        // the gradient background.
        f.setClipToOutline(true);
        // The radius is converted to pixels once. getOutline reads the view's current width and
        // height, so the rounded rect follows the size the view has after layout.
        final float r = Theme.dp(c, radiusDp);
        f.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(android.view.View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        // A null center leaves only the gradient. Otherwise the child fills the whole frame.
        if (center != null) f.addView(center, new FrameLayout.LayoutParams(-1, -1));
        int s = Theme.dp(c, sizeDp);
        // The params are LinearLayout ones, so the frame expects a LinearLayout parent. A caller
        // may still replace them, as row() does.
        f.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return f;
    }

    /** Cover fallback with the item's first letter. */
    static TextView letterCover(Context c, String title, int sizeDp) {
        // The glyph size scales with the cover. For example, a 52 dp cover gives 52 × 0.34 = 17.68
        // sp. Fill-parent params let the gravity center the letter in the frame.
        TextView t = text(c, Ui.letter(title), sizeDp * 0.34f, Theme.gold(), Theme.W_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        return t;
    }

    /**
     * Primary button: primary background, rounded 16, 48 height.
     */
    static TextView primaryButton(Context c, String label) {
        TextView b = text(c, label, Theme.T16, Theme.onPrimary(), Theme.W_MEDIUM);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Shapes.ripple(c, Theme.primary(), Theme.RADIUS_BTN));
        int hp = Theme.dp(c, Theme.BTN_PAD_H);
        b.setPadding(hp, 0, hp, 0);
        // Setting both the minimum and the exact height pins the button to BTN_H. Vertical padding
        // is zero, so the centered label sits in the middle of that height.
        b.setMinHeight(Theme.dp(c, Theme.BTN_H));
        b.setHeight(Theme.dp(c, Theme.BTN_H));
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    /**
     * Secondary button: transparent, 1.5 primary border, primary text,
     * rounded 16, 48 height.
     */
    static TextView secondaryButton(Context c, String label) {
        TextView b = text(c, label, Theme.T16, Theme.primary(), Theme.W_MEDIUM);
        b.setGravity(Gravity.CENTER);
        // The fill is transparent, so only the 1.5 stroke in the primary color and the ripple show
        // against whatever lies behind.
        b.setBackground(Shapes.rippleOutlined(c, android.graphics.Color.TRANSPARENT, Theme.RADIUS_BTN, Theme.primary(), 1.5f));
        int hp = Theme.dp(c, Theme.BTN_PAD_H);
        b.setPadding(hp, 0, hp, 0);
        b.setMinHeight(Theme.dp(c, Theme.BTN_H));
        b.setHeight(Theme.dp(c, Theme.BTN_H));
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    /**
     * Chip with active/inactive state: active = primary bg + onPrimary text;
     * inactive = surfaceAlt bg + text. Full pill, min 34 dp height.
     */
    static TextView chip(Context c, String label, boolean active) {
        // The active flag picks both the text color and the fill, so the two always change
        // together.
        TextView b = text(c, label, Theme.T14, active ? Theme.onPrimary() : Theme.text(), Theme.W_MEDIUM);
        b.setGravity(Gravity.CENTER);
        // A radius of 100 is far more than half the chip's 34 dp minimum height, which gives the
        // fully round pill ends.
        b.setBackground(Shapes.ripple(c, active ? Theme.primary() : Theme.surfaceAlt(), 100));
        int hp = Theme.dp(c, Theme.S4);
        b.setPadding(hp, Theme.dp(c, Theme.S2), hp, Theme.dp(c, Theme.S2));
        b.setMinHeight(Theme.dp(c, 34));
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    /**
     * Row — cover + column(title, subtitle) + duration + more.
     * Variant highlighted = title in primaryMid + gold bar.
     * {@code cover}: existing View, or null for letter-cover.
     */
    static View row(Context c, String titleText, String subtitle, String duration,
                    View cover, boolean highlighted, View.OnClickListener onPlay,
                    View.OnClickListener onMore) {
        FrameLayout root = new FrameLayout(c);
        // The row's height is fixed at ROW_H. Its LinearLayout params mean it is built for a
        // LinearLayout parent, not an adapter list.
        root.setLayoutParams(new LinearLayout.LayoutParams(-1, Theme.dp(c, Theme.ROW_H)));

        LinearLayout line = new LinearLayout(c);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, 0, 0, 0);
        // The fill is fully transparent, so the ripple appears only as press feedback.
        line.setBackground(Shapes.ripple(c, 0x00000000, 12));
        line.setClickable(true);
        line.setFocusable(true);
        // A null onPlay leaves the line clickable and focusable, but a tap does nothing.
        if (onPlay != null) line.setOnClickListener(onPlay);

        // Cover 52x52 rounded 14
        FrameLayout coverFrame = coverFrame(c, cover != null ? cover : letterCover(c, titleText, Theme.COVER), Theme.COVER, 14);
        line.addView(coverFrame, new LinearLayout.LayoutParams(Theme.dp(c, Theme.COVER), Theme.dp(c, Theme.COVER)));

        // Text column flex=1 with margins 12
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the column whatever width is left after the cover, duration
        // and more button. A long title then ellipsizes instead of pushing those off the row.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1f);
        clp.leftMargin = Theme.dp(c, Theme.S3);
        clp.rightMargin = Theme.dp(c, Theme.S3);
        col.setLayoutParams(clp);
        TextView t = title(c, titleText);
        // This must come after title() to override the normal text color.
        if (highlighted) t.setTextColor(Theme.primaryMid());
        col.addView(t);
        TextView s = sub(c, subtitle);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = Theme.dp(c, 2);
        col.addView(s, slp);
        line.addView(col);

        // Duration (optional)
        if (duration != null && duration.length() > 0) {
            TextView dur = text(c, duration, Theme.T12, Theme.textDim(), Theme.W_MEDIUM);
            dur.setPadding(Theme.dp(c, Theme.S1), 0, Theme.dp(c, Theme.S1), 0);
            line.addView(dur);
        }

        // More button (optional)
        if (onMore != null) {
            ImageView more = Icons.button(c, Icons.DOTS, Theme.textDim());
            more.setOnClickListener(onMore);
            line.addView(more);
        } else {
            line.setPadding(0, 0, 0, 0);
        }

        root.addView(line, new FrameLayout.LayoutParams(-1, -1));

        // The bar is added after the line into the FrameLayout, so it draws on top of the row's
        // right edge, vertically centered: 3 × 28 dp in gold.
        if (highlighted) {
            View bar = new View(c);
            bar.setBackground(Shapes.round(c, Theme.gold(), 2));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(Theme.dp(c, 3), Theme.dp(c, 28));
            blp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            root.addView(bar, blp);
        }
        return root;
    }

    /**
     * Header — large title + optional subtitle + optional back button.
     */
    static LinearLayout header(Context c, String titleText, String subtitleText, View.OnClickListener onBack) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(Shapes.header(c, 24));
        int p = Theme.dp(c, Theme.S4);
        col.setPadding(p, Theme.dp(c, Theme.S2), p, Theme.dp(c, Theme.S5));

        // The back row exists only when there is a listener. Otherwise the title is the first
        // child, with the S2 top margin below the header's padding.
        if (onBack != null) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView back = Icons.button(c, Icons.BACK, 0xFFFFFFFF);
            // A translucent white ripple with a radius of 22 makes the white back icon's press
            // feedback show on the header background.
            back.setBackground(Shapes.ripple(c, 0x22FFFFFF, 22));
            back.setOnClickListener(onBack);
            row.addView(back);
            col.addView(row);
        }

        TextView t = text(c, titleText, Theme.T28, 0xFFFFFFFF, Theme.W_BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = Theme.dp(c, Theme.S2);
        col.addView(t, tlp);
        // Like the row duration, a null or empty subtitle adds no view, so there is no leftover
        // gap.
        if (subtitleText != null && subtitleText.length() > 0) {
            TextView s = text(c, subtitleText, Theme.T14, 0xCCFFFFFF, Theme.W_REGULAR);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
            slp.topMargin = Theme.dp(c, Theme.S1);
            col.addView(s, slp);
        }
        return col;
    }

    /** EmptyState — icon + title + message + optional button. */
    static LinearLayout empty(Context c, int icon, String title, String message,
                              String actionLabel, View.OnClickListener onAction) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = Theme.dp(c, Theme.S6);
        col.setPadding(p, p, p, p);

        FrameLayout iconCircle = new FrameLayout(c);
        // A 72 dp circle, rounded by the 100 radius, holds a 28 dp icon at its center.
        iconCircle.setBackground(Shapes.round(c, Theme.surfaceAlt(), 100));
        ImageView iv = Icons.view(c, icon, 28, Theme.primaryMid());
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(Theme.dp(c, 28), Theme.dp(c, 28));
        ilp.gravity = Gravity.CENTER;
        iconCircle.addView(iv, ilp);
        col.addView(iconCircle, new LinearLayout.LayoutParams(Theme.dp(c, 72), Theme.dp(c, 72)));

        TextView t = text(c, title, Theme.T18, Theme.text(), Theme.W_SEMIBOLD);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.topMargin = Theme.dp(c, Theme.S4);
        col.addView(t, tlp);

        if (message != null && message.length() > 0) {
            TextView m = text(c, message, Theme.T14, Theme.textDim(), Theme.W_REGULAR);
            m.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-2, -2);
            mlp.topMargin = Theme.dp(c, Theme.S2);
            col.addView(m, mlp);
        }

        // The button appears only when both a label and a listener are given. If either is null,
        // there is no button.
        if (actionLabel != null && onAction != null) {
            TextView b = primaryButton(c, actionLabel);
            b.setOnClickListener(onAction);
            // Wrap-content width keeps the button only as wide as its label plus BTN_PAD_H
            // padding, centered by the column's gravity.
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, Theme.dp(c, Theme.BTN_H));
            blp.topMargin = Theme.dp(c, Theme.S5);
            col.addView(b, blp);
        }
        return col;
    }

    // ===================== ADAPTER ROW (recycle-friendly) =====================

    interface RowListener { void on(Lib.Item it); }

    /** View holder used by Adapters to avoid re-creating the row tree on bind(). */
    static final class RowHolder {
        /**
         * newRow fills every field, and bindRow uses each one without null checks, so a holder
         * must come from newRow.
         */
        FrameLayout root;          // outer FrameLayout (layout params)
        LinearLayout line;         // LinearLayout with ripple
        FrameLayout cover;
        TextView name, sub, dur;
        ImageView more;
        View bar;                  // highlight bar
    }

    /** Creates a single row holder (used by any list Adapter). */
    static RowHolder newRow(Context c) {
        RowHolder vh = new RowHolder();
        FrameLayout root = new FrameLayout(c);
        // AbsListView params, unlike row()'s LinearLayout params, because this root is returned to
        // a list adapter.
        root.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, Theme.dp(c, Theme.ROW_H)));
        LinearLayout line = new LinearLayout(c);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setBackground(Shapes.ripple(c, 0x00000000, 12));
        line.setClickable(true);
        line.setFocusable(true);
        FrameLayout cover = new FrameLayout(c);
        // The clip radius is 0.4 of the width, the same ratio CoverArt uses for min(w, h). For a
        // square cover, the clip and the drawn background round the same way.
        cover.setClipToOutline(true);
        cover.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(android.view.View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getWidth() * 0.4f);
            }
        });
        // The cover starts empty. bindRow sets its background and child on every bind.
        line.addView(cover, new LinearLayout.LayoutParams(Theme.dp(c, Theme.COVER), Theme.dp(c, Theme.COVER)));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1f);
        clp.leftMargin = Theme.dp(c, Theme.S3); clp.rightMargin = Theme.dp(c, Theme.S3);
        col.setLayoutParams(clp);
        // The texts start empty and are filled by bindRow. setSingleLine with an end ellipsis
        // matches what title() and sub() do for row().
        TextView nm = text(c, "", Theme.T16, Theme.text(), Theme.W_SEMIBOLD);
        nm.setSingleLine(true); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        TextView sb = text(c, "", Theme.T12, Theme.textDim(), Theme.W_REGULAR);
        sb.setSingleLine(true); sb.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = Theme.dp(c, 2);
        col.addView(nm); col.addView(sb, slp);
        line.addView(col);
        TextView dur = text(c, "", Theme.T12, Theme.textDim(), Theme.W_MEDIUM);
        dur.setPadding(Theme.dp(c, Theme.S1), 0, Theme.dp(c, Theme.S1), 0);
        // The duration and more button are always added. bindRow hides the duration when there is
        // none, but the more button is never hidden.
        line.addView(dur);
        ImageView more = Icons.button(c, Icons.DOTS, Theme.textDim());
        line.addView(more);
        root.addView(line, new FrameLayout.LayoutParams(-1, -1));
        View bar = new View(c);
        bar.setBackground(Shapes.round(c, Theme.gold(), 2));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(Theme.dp(c, 3), Theme.dp(c, 28));
        blp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // The bar is always in the tree, and bindRow toggles it with GONE or VISIBLE rather than
        // adding or removing it.
        root.addView(bar, blp);
        vh.root = root; vh.line = line; vh.cover = cover;
        vh.name = nm; vh.sub = sb; vh.dur = dur; vh.more = more; vh.bar = bar;
        return vh;
    }

    /** Binds an item to a row holder; the cover gets a CoverArt fallback and a thumbnail loaded via Thumb. */
    static void bindRow(Context c, RowHolder vh, String title, String subtitle, String duration,
                        Lib.Item it, boolean highlighted,
                        RowListener onClick, RowListener onMore) {
        // Every field is reset on each bind, because a recycled holder still shows the previous
        // item's values.
        vh.name.setText(title == null ? "" : title);
        // The color is set in both branches, so a holder that was highlighted before goes back to
        // the normal text color.
        vh.name.setTextColor(highlighted ? Theme.primaryMid() : Theme.text());
        vh.sub.setText(subtitle == null ? "" : subtitle);
        // The "—" placeholder counts as no duration. For example, "3:05" is shown, while null, ""
        // or "—" hide the view with GONE, so the column widens.
        boolean showDur = duration != null && duration.length() > 0 && !"—".equals(duration);
        vh.dur.setText(showDur ? duration : "");
        vh.dur.setVisibility(showDur ? View.VISIBLE : View.GONE);
        vh.bar.setVisibility(highlighted ? View.VISIBLE : View.GONE);
        // Cover: default fallback via the item's first letter + Thumb re-fill if available.
        vh.cover.setBackground(new CoverArt(c,
                it != null ? it.title : title, it != null ? it.folder : subtitle,
                it != null && it.video));
        // This clears the previous bind's ImageView, so a recycled row never keeps the old item's
        // image in its tree.
        vh.cover.removeAllViews();
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The view starts INVISIBLE, so the CoverArt background shows through until the view is
        // made visible.
        iv.setVisibility(View.INVISIBLE);
        vh.cover.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        // A final copy of the item for the anonymous listeners below. It may be null.
        final Lib.Item item = it;
        Thumb.into(c, item, iv);
        // The listeners are replaced on every bind, so a click reports the item bound most
        // recently. Null callbacks are checked when the click happens, not when the row is bound.
        vh.line.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (onClick != null) onClick.on(item); }
        });
        vh.more.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (onMore != null) onMore.on(item); }
        });
    }
}
