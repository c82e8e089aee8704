/*
 * Holds one process-wide ExoPlayer, built lazily by exo(), together with the list of library items
 * and the current index that mirror the player's media items. Player callbacks and a 500 ms
 * main-thread tick fan out to every registered Listener, and each call is wrapped so that one
 * throwing listener does not stop the rest. setQueue keeps only items that match the anchor item's
 * video flag, then loads them and starts playback. Player errors are logged right away, then
 * described on a background thread through Probe and delivered to listeners on the main thread. A
 * sleep timer and a SurfaceView binding share the same player and handler.
 */
package com.branevio.watr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Playback {
    /**
     * onState carries the duration clamped at zero, so an unknown duration (ExoPlayer reports a
     * negative constant) arrives as 0.
     */
    interface Listener { void onState(boolean playing, long pos, long dur); void onTrack(int idx, Lib.Item it); void onError(String msg); void onVideoSize(int w, int h); }
    private static ExoPlayer exo;
    /**
     * Only the application context is kept, and it feeds Crash.note and Probe, which have no
     * context of their own.
     */
    private static Context ctxRef;
    /**
     * Kept apart from LISTENERS so setUiListener can remove the previous UI listener without
     * touching listeners added through addListener.
     */
    private static Listener uiListener;
    /**
     * The queue holds the same order as the player's media items, and index -1 means nothing is
     * loaded.
     */
    private static List<Lib.Item> queue = new ArrayList<>(); private static int index = -1;
    /**
     * Copy-on-write lets a listener add or remove listeners while a dispatch loop is iterating,
     * with no ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * The tick, the sleep timer and error delivery all run on the main thread through this
     * handler.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private Playback() {}
    /**
     * Later calls only refresh ctxRef and return the same player, and the tick is posted only when
     * the player is created, so just one tick loop runs.
     */
    static ExoPlayer exo(Context c) { if (c != null) ctxRef = c.getApplicationContext(); if (exo == null) { exo = new ExoPlayer.Builder(c.getApplicationContext()).build();
            exo.addListener(new Player.Listener() { public void onIsPlayingChanged(boolean f) { emitState(); } public void onPlaybackStateChanged(int s) { emitState(); }
                public void onPlayerError(PlaybackException e) { fail(e); }
                public void onVideoSizeChanged(VideoSize vs) { if (vs != null && vs.width > 0 && vs.height > 0) for (Listener l : LISTENERS) { try { l.onVideoSize(vs.width, vs.height); } catch (Throwable ignored) {} } }
                // The index is re-read from the player on every transition, such as an automatic
                // advance or next/prev, so index stays in step with the playing item, and onTrack
                // is skipped if that index falls outside the queue.
                public void onMediaItemTransition(MediaItem item, int r) { index = exo.getCurrentMediaItemIndex();
                    if (index >= 0 && index < queue.size()) for (Listener l : LISTENERS) { try { l.onTrack(index, queue.get(index)); } catch (Throwable ignored) {} } } });
            H.postDelayed(TICK, 500); } return exo; }
    /**
     * Reposts itself unconditionally every 500 ms, which gives listeners a steady position update
     * even when no player event fires.
     */
    private static final Runnable TICK = new Runnable() { public void run() { if (exo != null) for (Listener l : LISTENERS) { try { l.onState(exo.isPlaying(), exo.getCurrentPosition(), Math.max(0, exo.getDuration())); } catch (Throwable ignored) {} } H.postDelayed(this, 500); } };
    /**
     * Swaps the UI listener: the old one is removed from LISTENERS before the new one is added.
     */
    static void setUiListener(Listener l) { Listener old=uiListener; if (old!=null) LISTENERS.remove(old); uiListener=l; if (l!=null) LISTENERS.add(l); }
    /**
     * A listener already registered is not added again.
     */
    static void addListener(Listener l) { if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l); }
    static void removeListener(Listener l) { if (l != null) LISTENERS.remove(l); }
    /**
     * Drops every listener, including the UI one, leaving at most the one given.
     */
    static void setListener(Listener l) { LISTENERS.clear(); uiListener = null; if (l != null) LISTENERS.add(l); }
    /**
     * Returns a copy, so callers cannot change the live queue.
     */
    static List<Lib.Item> queueSnapshot() { return new ArrayList<>(queue); }
    static int currentIndex() { return index; }
    static Lib.Item current() { return (index >= 0 && index < queue.size()) ? queue.get(index) : null; }
    static void playPause(Context c) { ExoPlayer p = exo(c); if (p.isPlaying()) p.pause(); else p.play(); }
    static void pauseIfAny() { try { if (exo != null && exo.isPlaying()) exo.pause(); } catch (Throwable ignored) {} }
    /**
     * The start index is clamped to the list (start 7 with 3 items gives 2). If that item has no
     * uri, the first item with a uri becomes the anchor. Only items with the anchor's video flag
     * are kept, and newIdx counts kept items before the anchor, giving its position in the
     * filtered list. Example: [audio A, video V, audio B] with start 2 gives [A, B] and index 1.
     * The queue and index are replaced only after the media items are built, and onTrack is then
     * sent for the starting item.
     */
    static void setQueue(Context c, List<Lib.Item> items, int start) { if (items == null || items.isEmpty()) return; int idx0 = Math.max(0, Math.min(start, items.size() - 1)); Lib.Item anchor = items.get(idx0); if (anchor == null || anchor.uri == null) { for (int i = 0; i < items.size(); i++) { Lib.Item t = items.get(i); if (t != null && t.uri != null) { anchor = t; idx0 = i; break; } } } if (anchor == null || anchor.uri == null) return; final boolean wantVideo = anchor.video; List<Lib.Item> filtered = new ArrayList<>(); int newIdx = 0; for (int i = 0; i < items.size(); i++) { Lib.Item t = items.get(i); if (t == null || t.uri == null || t.video != wantVideo) continue; if (i < idx0) newIdx++; filtered.add(t); } if (filtered.isEmpty()) return; ExoPlayer p = exo(c); List<MediaItem> mis = new ArrayList<>(); for (Lib.Item it : filtered) { mis.add(new MediaItem.Builder().setUri(it.uri).setMediaId(MainActivity.Pl.trackId(it)).build()); } if (mis.isEmpty()) return; queue = filtered; index = Math.max(0, Math.min(newIdx, queue.size() - 1)); p.setMediaItems(mis, index, 0); p.prepare(); p.play(); if (index >= 0 && index < queue.size()) for (Listener l : LISTENERS) { try { l.onTrack(index, queue.get(index)); } catch (Throwable ignored) {} } }
    static void play(Context c) { exo(c).play(); }
    static void pause(Context c) { exo(c).pause(); }
    static void seek(Context c, long ms) { exo(c).seekTo(ms); }
    /**
     * An unknown duration, or no player yet, yields 0.
     */
    static long duration() { try { return exo == null ? 0 : Math.max(0, exo.getDuration()); } catch (Throwable t) { return 0; } }
    static long position() { try { return exo == null ? 0 : exo.getCurrentPosition(); } catch (Throwable t) { return 0; } }
    static boolean isPlaying() { try { return exo != null && exo.isPlaying(); } catch (Throwable t) { return false; } }
    static void next(Context c) { exo(c).seekToNextMediaItem(); }
    static void prev(Context c) { exo(c).seekToPreviousMediaItem(); }
    static void speed(Context c, float s) { exo(c).setPlaybackParameters(new PlaybackParameters(s)); }
    static float currentSpeed() { try { return exo == null ? 1f : exo.getPlaybackParameters().speed; } catch (Throwable t) { return 1f; } }
    static List<Lib.Item> queue() { return new ArrayList<>(queue); }
    static int index() { return index; }
    /**
     * sleepUntil is a wall-clock deadline, and 0 means no timer, which SLEEP restores after
     * pausing.
     */
    private static long sleepUntil = 0; private static final Runnable SLEEP = new Runnable() { public void run() { try { if (exo != null) exo.pause(); } catch (Throwable ignored) {} sleepUntil = 0; } };
    /**
     * Any pending timer is cancelled first, so a call with ms <= 0 only cancels; ms = 600000
     * pauses ten minutes later.
     */
    static void sleepIn(Context c, long ms) { H.removeCallbacks(SLEEP); if (ms <= 0) { sleepUntil = 0; return; } sleepUntil = System.currentTimeMillis() + ms; H.postDelayed(SLEEP, ms); }
    /**
     * Remaining time in milliseconds, floored at 0 if the deadline has passed but SLEEP has not
     * yet run.
     */
    static long sleepRemaining() { return sleepUntil <= 0 ? 0 : Math.max(0, sleepUntil - System.currentTimeMillis()); }
    /**
     * The player is kept for reuse, while the queue and index return to their empty state and
     * listeners get one immediate onState.
     */
    static void stop(Context c) { if (exo != null) { exo.stop(); exo.clearMediaItems(); } index = -1; queue = new ArrayList<>(); emitState(); }
    static void attachSurface(final SurfaceView v) {
        if (v == null) return;
        try {
            v.getHolder().addCallback(new SurfaceHolder.Callback() {
                // Binds the view only when its surface is valid, and failures are recorded through
                // Crash.note instead of being thrown.
                public void surfaceCreated(SurfaceHolder h) { try { if (exo != null && h.getSurface() != null && h.getSurface().isValid()) exo.setVideoSurfaceView(v); } catch (Throwable t) { Crash.note(ctxRef, "surfaceCreated: " + t); } }
                public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { }
                public void surfaceDestroyed(SurfaceHolder h) { try { if (exo != null) exo.clearVideoSurface(); } catch (Throwable t) { Crash.note(ctxRef, "surfaceDestroyed: " + t); } }
            });
            // A callback added after the surface already exists gets no surfaceCreated for it, so
            // an existing valid surface is bound here directly.
            if (exo != null) { SurfaceHolder h = v.getHolder(); if (h.getSurface() != null && h.getSurface().isValid()) exo.setVideoSurfaceView(v); }
        } catch (Throwable t) { Crash.note(ctxRef, "attachSurface: " + t); }
    }
    static void detachSurface() { try { if (exo != null) exo.clearVideoSurface(); } catch (Throwable ignored) {} }
    /**
     * Sends the same onState data as the tick, but immediately.
     */
    private static void emitState() { if (exo != null) for (Listener l : LISTENERS) { try { l.onState(exo.isPlaying(), exo.getCurrentPosition(), Math.max(0, exo.getDuration())); } catch (Throwable ignored) {} } }
    /**
     * Walks up to five causes, appending " <- SimpleName: message" for each, and yields "" when
     * there is no cause.
     */
    private static String causeChain(PlaybackException e) { try { StringBuilder s = new StringBuilder(); Throwable t = e.getCause(); int d = 0; while (t != null && d < 5) { s.append(" <- ").append(t.getClass().getSimpleName()).append(": ").append(t.getMessage()); t = t.getCause(); d++; } return s.toString(); } catch (Throwable q) { return ""; } }
    /**
     * The current item is captured before the thread starts, so a later track change does not
     * alter which file is described; probing runs off the main thread because Probe opens the file
     * with MediaExtractor.
     */
    private static void fail(final PlaybackException e) {
        final Lib.Item it = current();
        try { Crash.note(ctxRef, "player error " + e.errorCode + " " + PlaybackException.getErrorCodeName(e.errorCode) + " — " + e.getMessage() + causeChain(e)); } catch (Throwable ignored) {}
        new Thread(new Runnable() { public void run() {
            String fmt = it == null ? "" : Probe.describe(ctxRef, it);
            final String msg = message(e, fmt);
            H.post(new Runnable() { public void run() { for (Listener l : LISTENERS) { try { l.onError(msg); } catch (Throwable ignored) {} } } });
        } }, "watr-probe").start();
    }
    /**
     * Decoder and container codes prefix the format description, or a fixed phrase when that
     * description is empty. File, permission and network codes return fixed text that ignores fmt.
     * Any other code gets a generic suffix after the description.
     */
    private static String message(PlaybackException e, String fmt) {
        String f = fmt.isEmpty() ? "الملف ده" : fmt;
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
                return f + " — الجهاز ده مش بيدعم الكودك";
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
                return "مش قادر أقرأ الملف — اتأكد من إذن الملفات";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                return "مش قادر أوصل للملف";
            default: return f + " — مش قادر يتشغل على الجهاز";
        }
    }
}
