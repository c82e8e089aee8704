/*
 * Foreground service that ties Playback to a MediaSession and a media-style notification. A caller
 * first stores a queue with setPending, then sends ACTION_PLAY_LIST; the notification buttons send
 * the other actions back to this service. A listener registered in onCreate mirrors track changes
 * and play state into the session and notification. It also resumes each track from a saved
 * position and saves the position at most once every five seconds. onDestroy removes that listener
 * and releases the session.
 */
package com.branevio.watr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

// خدمة التشغيل في الخلفية: جلسة وسائط وإشعار بأزرار التحكم.
public class MediaService extends Service {
  static final String ACTION_PLAY_LIST = "com.branevio.watr.PLAY_LIST";
  static final String ACTION_TOGGLE = "com.branevio.watr.TOGGLE";
  static final String ACTION_NEXT = "com.branevio.watr.NEXT";
  static final String ACTION_PREV = "com.branevio.watr.PREV";
  static final String ACTION_STOP = "com.branevio.watr.STOP";

  /**
   * Static hand-off from setPending to onStartCommand. setPending copies the list, so later
   * changes to the caller's list are not seen.
   */
  private static List<Lib.Item> pending = new ArrayList<>();
  private static int pendingIndex = 0;

  static void setPending(List<Lib.Item> q, int i) {
    pending = new ArrayList<>(q);
    pendingIndex = i;
  }

  private static final String CH = "watr_play";
  /**
   * The same id is used by startForeground and update, so each update replaces the foreground
   * notification.
   */
  private static final int NID = 41;
  private MediaSession session;
  private Lib.Item current;
  /**
   * Wall-clock milliseconds of the last position save. It starts at 0, so the first playing state
   * with a position saves at once.
   */
  private long lastSave;
  private Playback.Listener listener;

  @Override
  public IBinder onBind(Intent i) {
    // Binding is refused; control comes only through intents and the media session.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    channel();
    session = new MediaSession(this, "watr");
    // Routes session transport commands from outside controllers to Playback.
    session.setCallback(new MediaSession.Callback() {
      @Override
      public void onPlay() {
        Playback.play(MediaService.this);
      }

      @Override
      public void onPause() {
        Playback.pause(MediaService.this);
      }

      @Override
      public void onSkipToNext() {
        Playback.next(MediaService.this);
      }

      @Override
      public void onSkipToPrevious() {
        Playback.prev(MediaService.this);
      }

      @Override
      public void onSeekTo(long pos) {
        Playback.seek(MediaService.this, pos);
      }

      @Override
      public void onStop() {
        Playback.stop(MediaService.this);
        // Stop from the session also ends the service, which in turn removes the listener in
        // onDestroy.
        stopSelf();
      }
    });
    session.setActive(true);

    Playback.addListener(listener = new Playback.Listener() {
      @Override
      public void onTrack(int i, Lib.Item it) {
        current = it;
        long at = MainActivity.Mem.pos(MediaService.this, MainActivity.Pl.trackId(it));
        // A position within the last 5 seconds (the save interval) was heard to the end: start over.
        if (at > 0 && (it.dur <= 0 || at < it.dur - 5000)) Playback.seek(MediaService.this, at);
        // Shows the new track as playing at position 0 until the first onState reports the real
        // position.
        update(current, true, 0);
      }

      @Override
      public void onState(boolean playing, long pos, long dur) {
        update(current, playing, pos);
        if (playing && current != null && pos > 0) {
          long now = System.currentTimeMillis();
          // Saves are throttled: after a save at T, states at T+2000 and T+4000 are skipped and
          // the one at T+6000 saves.
          if (now - lastSave > 5000) {
            lastSave = now;
            MainActivity.Mem.savePos(MediaService.this, MainActivity.Pl.trackId(current), pos);
          }
        }
      }

      @Override
      public void onError(String m) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NID+1 keeps the error notice from replacing the playback notification. simple() marks it
        // ongoing; the notice drops that flag so the user can dismiss it.
        Notification n = simple("مش قادر أشغّل الملف", m);
        n.flags &= ~Notification.FLAG_ONGOING_EVENT;
        if (nm != null)
          nm.notify(NID + 1, n);
      }

      @Override
      public void onVideoSize(int w, int h) {
      }
    });

    // Placeholder notification until update replaces it under the same id.
    startForeground(NID, simple("وتر", "جاهز"));
  }

  @Override
  public int onStartCommand(Intent i, int flags, int id) {
    // A sticky restart can deliver a null intent; no action then matches, and the service only
    // returns.
    String a = i == null ? null : i.getAction();
    if (ACTION_PLAY_LIST.equals(a)) {
      Lib.Item req = pendingIndex >= 0 && pendingIndex < pending.size()
          ? pending.get(pendingIndex) : null;
      Lib.Item cur = Playback.current();
      // Skips resetting the queue when the requested item is already playing. Both id and video
      // are compared because audio and video ids come from separate tables and can be equal. An
      // out-of-range pendingIndex makes req null, so the queue is always reset.
      if (req == null || cur == null || cur.id != req.id
          || cur.video != req.video) {
        Playback.setQueue(this, pending, pendingIndex);
      }
      update(Playback.current(), true, 0);
    } else if (ACTION_TOGGLE.equals(a)) Playback.playPause(this);
    else if (ACTION_NEXT.equals(a)) Playback.next(this);
    else if (ACTION_PREV.equals(a)) Playback.prev(this);
    else if (ACTION_STOP.equals(a)) {
      Playback.stop(this);
      stopSelf();
    }
    // Asks the system to recreate the service if it is killed.
    return START_STICKY;
  }

  private void channel() {
    // Channels exist only from API 26. The channel is created once, with low importance and no
    // badge.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null && nm.getNotificationChannel(CH) == null) {
        NotificationChannel ch = new NotificationChannel(CH, "التشغيل", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
      }
    }
  }

  private PendingIntent act(String a) {
    Intent i = new Intent(this, MediaService.class).setAction(a);
    // Each action gets its own request code from its name. FLAG_IMMUTABLE keeps the intent from
    // being changed by whoever fires it.
    return PendingIntent.getService(this, a.hashCode(), i,
        PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification simple(String t, String body) {
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
    // Ongoing by default; onError clears that flag for its own notification.
    b.setContentTitle(t).setContentText(body).setSmallIcon(R.drawable.ic_stat_watr).setOngoing(true).setOnlyAlertOnce(true);
    return b.build();
  }

  private void update(Lib.Item it, boolean playing, long pos) {
    if (session != null) {
      PlaybackState st = new PlaybackState.Builder()
          .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
              | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
              | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP)
          .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, pos, 1f)
          .build();
      session.setPlaybackState(st);
      if (it != null) {
        MediaMetadata m = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, it.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, it.folder)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, it.dur)
            .build();
        session.setMetadata(m);
      }
    }
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
    b.setSmallIcon(R.drawable.ic_stat_watr)
        .setContentTitle(it == null ? "وتر" : it.title)
        .setContentText(it == null ? "" : it.folder)
        .setOngoing(playing)
        .setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(R.drawable.ic_prev_watr, "السابق", act(ACTION_PREV)).build())
        .addAction(new Notification.Action.Builder(playing ? R.drawable.ic_pause_watr : R.drawable.ic_stat_watr, playing ? "إيقاف" : "تشغيل", act(ACTION_TOGGLE)).build())
        .addAction(new Notification.Action.Builder(R.drawable.ic_next_watr, "التالي", act(ACTION_NEXT)).build());
    // Indices 0, 1 and 2 are the previous, toggle and next actions in the order they were added
    // above.
    Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
    if (session != null) style.setMediaSession(session.getSessionToken());
    b.setStyle(style);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(NID, b.build());
  }

  @Override
  public void onDestroy() {
    // The listener goes with the service, or its updates would post the notification again.
    Playback.removeListener(listener);
    if (session != null) {
      session.setActive(false);
      session.release();
    }
    super.onDestroy();
  }
}
