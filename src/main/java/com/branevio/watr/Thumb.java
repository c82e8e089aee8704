/*
 * Loads square thumbnails for library items into ImageViews, doing disk and media work on a small
 * thread pool. into first checks the in-memory LRU cache under key(); on a miss it hides the view,
 * records it in WAITING and starts at most one job per key. The job reads a cached JPEG from
 * cacheDir/thumbs, or else builds a bitmap from a video thumbnail or embedded audio art and saves
 * it there. It then posts to the main thread, which clears the key from BUSY, caches the bitmap
 * and shows it in each waiting view whose tag still equals the key.
 */
package com.branevio.watr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Minimal, bounded, lazy thumbnail loader. Never decodes on main thread.
 *  Caches in memory (LruCache) and in cacheDir/thumbs (centre-square JPEG).
 *  User file structure is never touched. */
final class Thumb {
    /**
     * Target edge of every generated thumbnail; square() scales crops to PX by PX, and small()
     * uses twice this value as its subsampling limit.
     */
    private static final int PX = 320; // decode resolution (scaled down by views)
    /**
     * The budget is 12 MiB counted by bitmap bytes; a 320x320 bitmap at 4 bytes per pixel is
     * 409,600 bytes, so about 30 thumbnails fit before the least recently used is evicted.
     */
    private static final LruCache<String, Bitmap> MEM =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
            };
    /**
     * Three worker threads; further jobs wait in the pool's unbounded queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler H = new Handler(Looper.getMainLooper());
    /**
     * Keys whose job is queued or running; added in into and removed only in the posted
     * main-thread step, so a key stays busy until its result, even a null one, is delivered.
     */
    private static final Set<String> BUSY =
            Collections.synchronizedSet(new HashSet<String>());
    /** Views waiting for a job's result; touched on the main thread only and held weakly. */
    private static final Set<ImageView> WAITING =
            Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());

    private Thumb() {}

    /**
     * Kind prefix, id and added value together, e.g. video id 42 with added 7 gives "v42_7"; the
     * same string names the disk file, so a changed added value gets a fresh entry instead of
     * reusing the old image.
     */
    static String key(Lib.Item it) { return (it.video ? "v" : "a") + it.id + "_" + it.added; }

    static void into(final Context ctx, final Lib.Item item, final ImageView view) {
        if (item == null || view == null) return;
        final String k = key(item);
        // Set before any return so that a job finishing for this view's previous item no longer
        // matches its tag.
        view.setTag(k); // guard against recycled views
        Bitmap bmp = MEM.get(k);
        if (bmp != null) { view.setImageBitmap(bmp); view.setVisibility(View.VISIBLE); return; }
        // INVISIBLE rather than GONE keeps the view's layout size while it waits.
        view.setVisibility(View.INVISIBLE); // gradient cover shows behind it
        WAITING.add(view);
        // Only one background job runs per key; a repeat call while it runs starts none, and its
        // view is filled when that job finishes.
        if (!BUSY.add(k)) return;           // already being produced
        // The job keeps only the application context, not the caller's.
        final Context app = ctx.getApplicationContext();
        POOL.execute(new Runnable() {
            public void run() {
                Bitmap result = null;
                try {
                    File f = file(app, k);
                    // A zero-length file counts as missing, so an empty cache file is regenerated
                    // instead of decoded.
                    if (f.exists() && f.length() > 0) result = decode(f);
                    if (result == null) {
                        result = make(app, item);
                        // Only freshly built bitmaps are written; a disk hit is not rewritten.
                        if (result != null) save(f, result);
                    }
                } catch (Throwable ignored) { }
                final Bitmap bmp = result; // effectively final for the runnable
                H.post(new Runnable() { public void run() {
                    // Cleared even when the result is null, so a later into call for the same key
                    // starts a new attempt; views waiting on a failed job stay hidden.
                    BUSY.remove(k);
                    if (bmp != null) {
                        MEM.put(k, bmp);
                        // A view may have been rebound since the request. The result is still
                        // cached but only shown in the views whose tag matches.
                        for (ImageView v : WAITING.toArray(new ImageView[0])) if (k.equals(v.getTag())) {
                            WAITING.remove(v);
                            v.setImageBitmap(bmp);
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }});
            }
        });
    }

    private static File file(Context c, String k) {
        File d = new File(c.getCacheDir(), "thumbs");
        if (!d.exists()) d.mkdirs();
        return new File(d, k + ".jpg");
    }

    private static Bitmap decode(File f) {
        try { return BitmapFactory.decodeFile(f.getAbsolutePath()); } catch (Throwable e) { return null; }
    }

    private static void save(File f, Bitmap b) {
        try {
            FileOutputStream o = new FileOutputStream(f);
            // Quality 85 JPEG; any alpha channel is not kept in the file.
            b.compress(Bitmap.CompressFormat.JPEG, 85, o);
            o.close();
        } catch (Throwable ignored) {}
    }

    private static Bitmap make(Context c, Lib.Item item) {
        try {
            Bitmap raw;
            if (item.video) raw = videoArt(c, item); else raw = audioArt(c, item);
            // Both sources are centre-cropped and scaled by square(); null from either means no
            // thumbnail.
            if (raw != null) return square(raw);
        } catch (Throwable ignored) {}
        return null;
    }

    private static Bitmap videoArt(Context c, Lib.Item item) {
        if (item.uri == null) return null;
        try {
            // From API 29 the content resolver is asked for a PX-sized thumbnail; if that throws
            // or returns null, the older lookup by item id is tried next.
            if (Build.VERSION.SDK_INT >= 29) {
                Bitmap b = c.getContentResolver().loadThumbnail(
                        item.uri, new Size(PX, PX), null);
                if (b != null) return b;
            }
        } catch (Throwable ignored) {}
        try { // deprecated but still the only option on old devices
            @SuppressWarnings("deprecation")
            Bitmap b = MediaStore.Video.Thumbnails.getThumbnail(
                    c.getContentResolver(), item.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            if (b != null) return b;
        } catch (Throwable ignored) {}
        return null;
    }

    private static Bitmap audioArt(Context c, Lib.Item item) {
        if (item.uri == null) return null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(c, item.uri);
            byte[] art = mmr.getEmbeddedPicture();
            // Only non-empty embedded picture bytes are decoded; the retriever is released in
            // every path.
            if (art != null && art.length > 0) return small(art);
        } catch (Throwable ignored) {
        } finally { try { mmr.release(); } catch (Throwable ignored) {} }
        return null;
    }

    private static Bitmap small(byte[] art) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(art, 0, art.length, o);
            // Doubles the sample size until the longest side divided by it is at most 640; a 3000
            // px image goes 3000, 1500, 750, then 375 at s = 8.
            int s = 1, m = Math.max(o.outWidth, o.outHeight);
            while (m / s > PX * 2) s *= 2;
            // A fresh Options object drops the bounds-only flag so the second call decodes pixels.
            o = new BitmapFactory.Options();
            o.inSampleSize = s;
            return BitmapFactory.decodeByteArray(art, 0, art.length, o);
        } catch (Throwable e) { return null; }
    }

    private static Bitmap square(Bitmap b) {
        try {
            int w = b.getWidth(), h = b.getHeight(), s = Math.min(w, h);
            if (s <= 0) return b;
            // Centre crop to the shorter side: 400x300 gives s = 300, offset (50, 0), then a scale
            // to 320x320.
            Bitmap c = Bitmap.createBitmap(b, (w - s) / 2, (h - s) / 2, s, s);
            // A crop that is already PX wide is returned without a second copy.
            return (s == PX) ? c : Bitmap.createScaledBitmap(c, PX, PX, true);
        } catch (Throwable e) { return b; }
    }
}
