/*
 * Builds every screen in code and redraws the whole tree through render(), which picks the player,
 * an open playlist or one of three tabs from the fields playing, openList and tab, then adds the
 * bottom bar. The library is read on a background thread into items. Playlists live in lists,
 * which the lists tab adapter and its click listeners share, and each change is written back with
 * Pl.save. A tap on a row hands the list and index to MediaService and opens the player, whose
 * views take Playback listener updates only while they are on screen. Settings, notes, crash
 * reports and the update flow run through dialogs, and Pl and Mem keep their data in the one
 * preferences file returned by prefs().
 */
package com.branevio.watr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's screens: the library, lists and settings tabs, a list's tracks and the player, built in
 * code from Theme, Shapes, Components and Icons. MediaService plays; this activity hands it the list
 * to play and follows it through its Playback UI listener.
 */
public class MainActivity extends Activity {
  /**
   * Every stored value here, playlists and per-track positions alike, goes into this one private
   * preferences file through prefs().
   */
  private static final String PREFS = "watr_native";
  /**
   * Action of the intent that brings a package install status back to this activity; installResult
   * ignores intents with any other action.
   */
  private static final String INSTALL_RESULT = "com.example.watr.INSTALL_RESULT";
  /**
   * Request code for the media permission prompt; onRequestPermissionsResult returns early for any
   * other code.
   */
  private static final int REQ_MEDIA = 1;
  private static final int TAB_LIBRARY = 0, TAB_LISTS = 1, TAB_SETTINGS = 2;
  /**
   * Must stay in ascending order: nextSpeed returns the first entry above the current speed and
   * wraps to the first entry after the last.
   */
  private static final float[] SPEEDS = {0.75f, 1f, 1.25f, 1.5f, 2f};
  /**
   * Minutes offered by the sleep dialog, in the order shown; the dialog appends a cancel entry
   * after them.
   */
  private static final int[] SLEEP_MIN = {15, 30, 45, 60};

  /**
   * Holds the current screen and the bottom bar; render empties and refills it on every redraw.
   */
  private LinearLayout root;
  private int tab = TAB_LIBRARY;
  /**
   * Library filter: true shows videos, false shows audio, compared against each item's video flag.
   */
  private boolean videos;
  /**
   * Audio and video items together; empty until the background load finishes, then replaced as a
   * whole on the UI thread.
   */
  private List<Lib.Item> items = new ArrayList<>();
  /**
   * The same list instance goes to the lists tab adapter and both of its click listeners, so all
   * of them see each change.
   */
  private List<Pl.Row> lists;
  /**
   * The playlist whose tracks are on screen, or null; render gives it priority over the tabs but
   * not over the player.
   */
  private Pl.Row openList;
  // The item the player screen shows; null while the player screen is closed.
  private Lib.Item playing;
  // The track list on screen, redrawn when the playing track changes.
  private BaseAdapter rows;
  /**
   * render resets seek, toggle and frame to null, and state returns as soon as seek is null, so
   * posText, durText and sleepText of an old screen are never written.
   */
  private SeekBar seek;
  private TextView posText, durText, sleepText;
  private ImageView toggle;
  private VideoFrame frame;
  /**
   * True while the user drags the seek bar, so incoming positions do not move the thumb under the
   * finger.
   */
  private boolean dragging;
  /**
   * Last video size reported by playback, kept so a rebuilt player screen sets the frame's aspect
   * at once; both are zero until a size arrives.
   */
  private int videoW, videoH;

  /**
   * Registered in onCreate and removed in onDestroy; every callback is routed into this activity's
   * views or toasts.
   */
  private final Playback.Listener ui = new Playback.Listener() {
    @Override public void onState(boolean on, long pos, long dur) { state(on, pos, dur); }

    @Override public void onTrack(int idx, Lib.Item it) {
      // With the player open, the screen is rebuilt for the new item; otherwise only the visible
      // list refreshes, so isCurrent moves the highlight to the new row.
      if (playing != null) { playing = it; render(); } else if (rows != null) rows.notifyDataSetChanged();
    }

    @Override public void onError(String msg) { toast(msg); }

    @Override public void onVideoSize(int w, int h) {
      videoW = w; videoH = h;
      // frame is null when no video player screen is shown; the size is still stored for the next
      // one.
      if (frame != null) frame.setAspect(w, h);
    }
  };

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    Crash.install(this);
    Legacy.importOnce(this);
    // The flag is read before the first render so the first screen already uses the saved colors;
    // Theme and Ui get the same value.
    Theme.dark = Ui.dark = prefs(this).getBoolean("dark", false);
    // Must come before render, because listsTab and playlist read lists directly.
    lists = Pl.load(this);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // The whole tree runs right to left; the seek bar, times and playback controls switch back to
    // left to right in player().
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    setContentView(root);
    Playback.setUiListener(ui);
    render();
    // Without permission the library stays empty until onRequestPermissionsResult; with it, the
    // load starts at once.
    if (hasMedia()) load(); else requestPermissions(mediaPermissions(), REQ_MEDIA);
    // Automatic check: updateResult(false) stays silent when no newer release is found.
    Updater.check(this, false, updateResult(false));
    String report = Crash.read(this);
    // A non-empty report means a dialog; an empty string means nothing to show.
    if (!report.isEmpty()) showCrash(report);
    // Handles an install status intent that launched the activity; one delivered to a running
    // activity arrives through onNewIntent.
    installResult(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the latest delivery.
    setIntent(intent);
    installResult(intent);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // stopVideo acts only when the open player shows a video, so audio keeps playing when the app
    // goes to the background.
    stopVideo();
  }

  @Override
  protected void onDestroy() {
    // Removed here so callbacks no longer reach the views of a destroyed activity.
    Playback.removeListener(ui);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back steps out one level at a time: the player first, then an open playlist, then the
    // default behaviour.
    if (playing != null) closePlayer();
    else if (openList != null) { openList = null; render(); }
    else super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
    if (code != REQ_MEDIA) return;
    // A refusal only redraws, so the library shows its empty state with the permission button
    // again.
    if (hasMedia()) load(); else render();
  }

  /**
   * Converts density-independent pixels to pixels through Theme; PlaylistAdapter uses it as well.
   */
  int dp(float v) { return Theme.dp(this, v); }

  /**
   * Static so Pl and Mem can reach the same file from any Context.
   */
  static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

  private static String[] mediaPermissions() {
    // From API 33, audio and video reading have separate permissions and notifications need their
    // own; older versions ask for storage read access alone.
    return Build.VERSION.SDK_INT >= 33
        ? new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.POST_NOTIFICATIONS}
        : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
  }

  private boolean hasMedia() {
    // Only the first entry decides: audio media on API 33 and up, storage below; a granted video
    // or notification permission alone does not count.
    return checkSelfPermission(mediaPermissions()[0]) == PackageManager.PERMISSION_GRANTED;
  }

  private void load() {
    // Reading the library runs on its own thread; only the assignment and the redraw go back to
    // the UI thread.
    new Thread(new Runnable() {
      public void run() {
        final List<Lib.Item> all = Lib.load(MainActivity.this);
        runOnUiThread(new Runnable() {
          // While the player is open the new items are stored without a redraw, which would
          // rebuild the player and reattach its video surface.
          public void run() { items = all; if (playing == null) render(); }
        });
      }
    }, "watr-library").start();
  }

  // ——— الشاشات ———

  private void render() {
    // Cleared first so playback callbacks leave the views about to be removed alone until the new
    // screen assigns them again.
    seek = null; toggle = null; frame = null; rows = null;
    root.removeAllViews();
    root.setBackgroundColor(Theme.bg());
    // Order of precedence: player, then open playlist, then the lists or settings tab, with the
    // library for any other tab value.
    View screen = playing != null ? player() : openList != null ? playlist(openList)
        : tab == TAB_LISTS ? listsTab() : tab == TAB_SETTINGS ? settingsTab() : library();
    // Zero height with weight 1 gives the screen all the space above the bar.
    root.addView(screen, new LinearLayout.LayoutParams(-1, 0, 1f));
    root.addView(nav());
  }

  private LinearLayout column() {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  private LinearLayout line(int gravity) {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.HORIZONTAL);
    // Vertical centering is always added to the horizontal gravity passed in.
    l.setGravity(gravity | Gravity.CENTER_VERTICAL);
    return l;
  }

  private View nav() {
    LinearLayout bar = line(Gravity.CENTER);
    bar.setBackgroundColor(Theme.surface());
    bar.setElevation(dp(8));
    String[] names = {"المكتبة", "القوائم", "الإعدادات"};
    int[] off = {Icons.LIBRARY, Icons.LIST, Icons.SETTINGS};
    int[] on = {Icons.LIBRARY_ON, Icons.LIST_ON, Icons.SETTINGS_ON};
    for (int i = 0; i < names.length; i++) {
      final int t = i;
      boolean sel = tab == i;
      // The selected tab is gold in dark mode and the primary color otherwise; the other tabs use
      // the dim text color.
      int color = sel ? (Theme.dark ? Theme.gold() : Theme.primary()) : Theme.textDim();
      LinearLayout cell = column();
      cell.setGravity(Gravity.CENTER);
      cell.addView(Icons.view(this, sel ? on[i] : off[i], Theme.ICON, color));
      TextView name = Components.text(this, names[i], Theme.T12, color, sel ? Theme.W_SEMIBOLD : Theme.W_REGULAR);
      name.setGravity(Gravity.CENTER);
      cell.addView(name, new LinearLayout.LayoutParams(-1, -2));
      cell.setOnClickListener(new View.OnClickListener() {
        // Switching tabs leaves the player and any open playlist, so a video is paused and
        // detached before the new tab is drawn.
        @Override public void onClick(View v) { leavePlayer(); openList = null; tab = t; render(); }
      });
      // Zero width with weight 1 splits the bar into equal cells, 64 dp high.
      bar.addView(cell, new LinearLayout.LayoutParams(0, dp(64), 1f));
    }
    return bar;
  }

  private View library() {
    LinearLayout col = column();
    final List<Lib.Item> shown = new ArrayList<>();
    // Example: with 10 items of which 3 are videos, the audio chip shows 7 rows and the header
    // reports 7.
    for (Lib.Item it : items) if (it.video == videos) shown.add(it);
    col.addView(Components.header(this, "المكتبة", shown.size() + (videos ? " فيديو" : " مقطع صوتي"), null));
    LinearLayout chips = line(Gravity.START);
    chips.setPadding(dp(Theme.S4), dp(Theme.S3), dp(Theme.S4), dp(Theme.S2));
    chips.addView(chip("صوت", false));
    chips.addView(chip("فيديو", true));
    col.addView(chips);
    if (shown.isEmpty()) {
      // One empty state covers both a missing permission and a device with no files; only the
      // subtitle depends on hasMedia, and its button always asks for permission.
      col.addView(Components.empty(this, videos ? Icons.VIDEO : Icons.MUSIC, "مفيش ملفات هنا",
          hasMedia() ? "الصوت والفيديو اللي على الجهاز هيظهروا هنا" : "اسمح لوتر يقرأ الصوت والفيديو اللي على الجهاز",
          "السماح بالوصول", new View.OnClickListener() {
            @Override public void onClick(View v) { requestPermissions(mediaPermissions(), REQ_MEDIA); }
          }));
      return col;
    }
    // The row's more button offers to add that track to a playlist.
    col.addView(trackList(shown, new Components.RowListener() {
      @Override public void on(Lib.Item it) { addToList(it); }
    }), new LinearLayout.LayoutParams(-1, 0, 1f));
    return col;
  }

  private View chip(String label, final boolean video) {
    // A chip is selected when its kind matches the current filter; a tap switches the filter and
    // redraws.
    TextView c = Components.chip(this, label, videos == video);
    c.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { videos = video; render(); }
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
    lp.setMarginEnd(dp(Theme.S2));
    c.setLayoutParams(lp);
    return c;
  }

  /** Rows of tracks; a tap plays the list from that row, the more button calls more. */
  private ListView trackList(final List<Lib.Item> list, final Components.RowListener more) {
    ListView lv = new ListView(this);
    lv.setDivider(null);
    // rows always points at the adapter built last, which is the one onTrack refreshes while the
    // player is closed.
    rows = new BaseAdapter() {
      @Override public int getCount() { return list.size(); }
      @Override public Object getItem(int i) { return list.get(i); }
      @Override public long getItemId(int i) { return i; }
      @Override public View getView(final int i, View old, ViewGroup parent) {
        // A recycled row carries its holder as a tag and is bound again; a new row gets its holder
        // tagged here.
        Components.RowHolder h = old == null ? null : (Components.RowHolder) old.getTag();
        if (h == null) { h = Components.newRow(MainActivity.this); h.root.setTag(h); }
        Lib.Item it = list.get(i);
        // A duration of zero or less leaves the time out; isCurrent decides the playing mark.
        Components.bindRow(MainActivity.this, h, it.title, it.folder, it.dur > 0 ? time(it.dur) : null, it,
            isCurrent(it), new Components.RowListener() {
              // A tap plays this same list from row i, so the queue follows the order on screen.
              @Override public void on(Lib.Item x) { play(list, i); }
            }, more);
        return h.root;
      }
    };
    lv.setAdapter(rows);
    return lv;
  }

  private static boolean isCurrent(Lib.Item it) {
    Lib.Item cur = Playback.current();
    // Both id and kind must match, since an audio item and a video item can share an id.
    return cur != null && cur.id == it.id && cur.video == it.video;
  }

  static String time(long ms) {
    // Negative values count as zero and leftover milliseconds are dropped. Example: 3725000 ms
    // gives 3725 s and "1:02:05"; 65000 ms gives "1:05".
    long s = Math.max(0, ms) / 1000;
    // Locale.US keeps ASCII digits whatever the device language.
    return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
  }

  private void play(List<Lib.Item> list, int i) {
    // The list goes to the service before the start intent, which carries only the action.
    MediaService.setPending(list, i);
    startService(new Intent(this, MediaService.class).setAction(MediaService.ACTION_PLAY_LIST));
    // Setting playing makes render draw the player for this item at once, before any track
    // callback.
    playing = list.get(i);
    render();
  }

  // ——— المشغل ———

  private View player() {
    final Lib.Item it = playing;
    LinearLayout page = column();
    page.addView(Components.header(this, "شغّال دلوقتي", null, new View.OnClickListener() {
      @Override public void onClick(View v) { closePlayer(); }
    }));
    if (it.video) {
      final VideoFrame f = new VideoFrame(this);
      SurfaceView sv = new SurfaceView(this);
      f.addView(sv, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
      // Starts from the last known video size; onVideoSize corrects it once the new video reports
      // its own.
      f.setAspect(videoW, videoH);
      f.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { f.toggleMode(); }
      });
      page.addView(f, new LinearLayout.LayoutParams(-1, dp(240)));
      // Kept so onVideoSize can update the aspect while this screen is shown.
      frame = f;
      // The player must exist before the surface arrives, or surfaceCreated finds none to attach.
      Playback.exo(this);
      Playback.attachSurface(sv);
    }
    LinearLayout top = column();
    top.setPadding(dp(Theme.S4), dp(Theme.S4), dp(Theme.S4), 0);
    if (!it.video) {
      View cover = Ui.coverFor(this, it, Theme.COVER_BIG);
      ((LinearLayout.LayoutParams) cover.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
      top.addView(cover);
    }
    TextView title = Components.text(this, it.title, Theme.T22, Theme.text(), Theme.W_BOLD);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, dp(Theme.S4), 0, dp(Theme.S1));
    top.addView(title, new LinearLayout.LayoutParams(-1, -2));
    TextView folder = Components.sub(this, it.folder);
    folder.setGravity(Gravity.CENTER);
    top.addView(folder, new LinearLayout.LayoutParams(-1, -2));

    final SeekBar bar = new SeekBar(this);
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // While dragging, only the time text follows the thumb; the seek itself waits for release.
      @Override public void onProgressChanged(SeekBar s, int p, boolean user) { if (user) posText.setText(time(p)); }
      @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
      // One seek on release, to the thumb's final position in milliseconds.
      @Override public void onStopTrackingTouch(SeekBar s) { dragging = false; Playback.seek(MainActivity.this, s.getProgress()); }
    });
    // Media controls keep their direction in right-to-left layouts.
    bar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    top.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout times = line(Gravity.START);
    // Same as the seek bar: times stay left to right.
    times.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    posText = Components.sub(this, time(0));
    durText = Components.sub(this, time(it.dur));
    times.addView(posText, new LinearLayout.LayoutParams(0, -2, 1f));
    times.addView(durText);
    top.addView(times);

    LinearLayout controls = line(Gravity.CENTER);
    controls.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    controls.setPadding(0, dp(Theme.S3), 0, dp(Theme.S3));
    ImageView prev = Icons.buttonSoft(this, Icons.PREV, Theme.text());
    prev.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { Playback.prev(MainActivity.this); }
    });
    final ImageView tg = Icons.button(this, Icons.PLAY, Theme.onPrimary());
    tg.setBackground(Shapes.ripple(this, Theme.primary(), 32));
    tg.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { Playback.playPause(MainActivity.this); }
    });
    ImageView next = Icons.buttonSoft(this, Icons.NEXT, Theme.text());
    next.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { Playback.next(MainActivity.this); }
    });
    LinearLayout.LayoutParams big = new LinearLayout.LayoutParams(dp(64), dp(64));
    big.setMargins(dp(Theme.S5), 0, dp(Theme.S5), 0);
    controls.addView(prev);
    controls.addView(tg, big);
    controls.addView(next);
    top.addView(controls);

    LinearLayout extras = line(Gravity.CENTER);
    // The label starts from the speed playback reports now.
    final TextView speed = Components.chip(this, speedLabel(Playback.currentSpeed()), false);
    speed.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Moves to the next speed, then reads it back from Playback for the label. Example: 1.25
        // becomes 1.5, and 2 wraps to 0.75.
        Playback.speed(MainActivity.this, nextSpeed(Playback.currentSpeed()));
        speed.setText(speedLabel(Playback.currentSpeed()));
      }
    });
    extras.addView(speed);
    ImageView timer = Icons.button(this, Icons.TIMER, Theme.text());
    timer.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { sleepDialog(); }
    });
    extras.addView(timer);
    sleepText = Components.sub(this, "");
    extras.addView(sleepText);
    ImageView stop = Icons.button(this, Icons.CLOSE, Theme.danger());
    stop.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The stop request goes to the service as an intent, then the screen closes.
        startService(new Intent(MainActivity.this, MediaService.class).setAction(MediaService.ACTION_STOP));
        closePlayer();
      }
    });
    extras.addView(stop);
    top.addView(extras);
    top.addView(Components.sectionTitle(this, "التالي"));

    // The queue reuses trackList with a null more listener; a tap plays the queue from that row.
    ListView queue = trackList(Playback.queue(), null);
    // The controls scroll with the queue as a header that cannot be selected; row taps are
    // unaffected because each is bound with its adapter index in getView.
    queue.addHeaderView(top, null, false);
    page.addView(queue, new LinearLayout.LayoutParams(-1, 0, 1f));
    // Assigned only once the screen is complete, so state never sees a half-built player.
    seek = bar;
    toggle = tg;
    // Fills in position, duration and button now instead of waiting for the next callback.
    state(Playback.isPlaying(), Playback.position(), Playback.duration());
    return page;
  }

  private void state(boolean on, long pos, long dur) {
    if (seek == null) return;
    if (!dragging) {
      // Max and progress are in milliseconds, cast to int.
      seek.setMax((int) dur);
      seek.setProgress((int) pos);
      posText.setText(time(pos));
    }
    // A zero duration keeps the item's own duration text.
    if (dur > 0) durText.setText(time(dur));
    // The icon is replaced only when the playing flag flips, not on every position update.
    if (toggle.isSelected() != on) {
      toggle.setSelected(on);
      toggle.setImageDrawable(new Icons.Glyph(this, on ? Icons.PAUSE : Icons.PLAY, Theme.onPrimary()));
    }
    long left = Playback.sleepRemaining();
    // Minutes round up: 61000 ms left shows 2, 60000 shows 1, and 0 or less shows nothing.
    sleepText.setText(left > 0 ? "باقي " + (left + 59999) / 60000 + " د" : "");
  }

  static float nextSpeed(float now) {
    // The 0.01 margin absorbs float error; a speed not in the table, such as 1.1, moves to the
    // next higher entry, 1.25.
    for (float s : SPEEDS) if (s > now + 0.01f) return s;
    return SPEEDS[0];
  }

  static String speedLabel(float s) {
    // Whole values drop the decimal: 2.0 shows as 2, while 1.5 and 0.75 keep theirs.
    return "السرعة ×" + (s == (int) s ? String.valueOf((int) s) : String.valueOf(s));
  }

  private void sleepDialog() {
    String[] labels = new String[SLEEP_MIN.length + 1];
    for (int i = 0; i < SLEEP_MIN.length; i++) labels[i] = SLEEP_MIN[i] + " دقيقة";
    labels[SLEEP_MIN.length] = "إلغاء المؤقت";
    new AlertDialog.Builder(this).setTitle("وقّف التشغيل بعد").setItems(labels, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface d, int w) {
        // The last entry, at index SLEEP_MIN.length, passes 0 to cancel; the others become
        // milliseconds, so 30 gives 1800000.
        Playback.sleepIn(MainActivity.this, w < SLEEP_MIN.length ? SLEEP_MIN[w] * 60000L : 0);
        // Redrawn at once so the remaining minutes appear without waiting for a callback.
        state(Playback.isPlaying(), Playback.position(), Playback.duration());
      }
    }).show();
  }

  /** A video on screen pauses and lets go of its surface when the screen or the app is left. */
  private void stopVideo() {
    if (playing != null && playing.video) { Playback.pauseIfAny(); Playback.detachSurface(); }
  }

  private void leavePlayer() {
    stopVideo();
    // Clears only the screen state; audio playback goes on.
    playing = null;
  }

  private void closePlayer() { leavePlayer(); render(); }

  // ——— القوائم ———

  private View listsTab() {
    LinearLayout col = column();
    col.addView(Components.header(this, "القوائم", lists.size() + " قائمة", null));
    TextView add = Components.primaryButton(this, "قائمة جديدة");
    // Opens the name dialog for a list with no first track.
    add.setOnClickListener(new NewPlaylistClick(this));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(Theme.BTN_H));
    lp.setMargins(dp(Theme.S4), dp(Theme.S4), dp(Theme.S4), dp(Theme.S2));
    col.addView(add, lp);
    if (lists.isEmpty()) {
      col.addView(Components.empty(this, Icons.LIST, "مفيش قوايم لسه",
          "اعمل قائمة وضيف لها مقاطع من المكتبة", null, null));
      return col;
    }
    ListView lv = new ListView(this);
    lv.setDivider(null);
    lv.setAdapter(new PlaylistAdapter(this, lists));
    lv.setOnItemClickListener(new PlaylistClick(this, lists));
    // A long press asks to delete that playlist.
    lv.setOnItemLongClickListener(new PlaylistLongClick(this, lists));
    col.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1f));
    return col;
  }

  private View playlist(final Pl.Row r) {
    LinearLayout col = column();
    // The header counts stored ids, which can be more than the rows shown below.
    col.addView(Components.header(this, r.name, r.ids.size() + " مقطع", new View.OnClickListener() {
      @Override public void onClick(View v) { openList = null; render(); }
    }));
    List<Lib.Item> tracks = new ArrayList<>();
    // Rows follow the playlist's id order; ids with no matching library item are skipped. Example:
    // ids a3 and v9 with only a3 loaded show one row while the header says 2.
    for (String id : r.ids) for (Lib.Item it : items) if (id.equals(Pl.trackId(it))) { tracks.add(it); break; }
    if (tracks.isEmpty()) {
      col.addView(Components.empty(this, Icons.LIST, "القائمة فاضية",
          "ضيف مقاطع من المكتبة بزرار النقط اللي جنب كل مقطع", null, null));
      return col;
    }
    col.addView(trackList(tracks, new Components.RowListener() {
      @Override public void on(Lib.Item it) {
        // List.remove(Object) drops only the first equal id; the change is saved before the
        // redraw.
        r.ids.remove(Pl.trackId(it));
        Pl.save(MainActivity.this, lists);
        render();
      }
    }), new LinearLayout.LayoutParams(-1, 0, 1f));
    return col;
  }

  void showPlaylist(Pl.Row r) { openList = r; render(); }

  /** Asks for a name and saves a new list, holding trackId when it is not null. */
  void newPlaylist(final String trackId) {
    final EditText name = new EditText(this);
    name.setHint("اسم القائمة");
    name.setSingleLine(true);
    new AlertDialog.Builder(this).setTitle("قائمة جديدة").setView(name)
        .setPositiveButton("حفظ", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            String n = name.getText().toString().trim();
            // A blank or whitespace-only name gets a message and nothing is saved; the dialog
            // still closes.
            if (n.isEmpty()) { toast("اكتب اسم للقائمة"); return; }
            Pl.Row r = new Pl.Row();
            r.name = n;
            // Names may repeat; nothing checks them against existing lists.
            if (trackId != null) r.ids.add(trackId);
            lists.add(r);
            Pl.save(MainActivity.this, lists);
            render();
          }
        })
        .setNegativeButton("إلغاء", null).show();
  }

  void confirmDeletePlaylist(final Pl.Row r) {
    new AlertDialog.Builder(this).setTitle("حذف القائمة")
        .setMessage("تمسح «" + r.name + "»؟ المقاطع نفسها هتفضل في المكتبة.")
        .setPositiveButton("حذف", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            // Removed by reference, since Row does not override equals.
            lists.remove(r);
            Pl.save(MainActivity.this, lists);
            // If the deleted list was open, the screen falls back to the lists tab.
            if (openList == r) openList = null;
            render();
          }
        })
        .setNegativeButton("إلغاء", null).show();
  }

  private void addToList(Lib.Item it) {
    final String id = Pl.trackId(it);
    // One entry per playlist plus a final entry for a new one; with no playlists only that entry
    // shows.
    String[] names = new String[lists.size() + 1];
    for (int i = 0; i < lists.size(); i++) names[i] = lists.get(i).name;
    names[lists.size()] = "قائمة جديدة…";
    new AlertDialog.Builder(this).setTitle("ضيف لقائمة").setItems(names, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface d, int w) {
        // The final index opens the new list dialog with this track as its first entry.
        if (w == lists.size()) { newPlaylist(id); return; }
        Pl.Row r = lists.get(w);
        // A track already in the list is not added twice and nothing is saved, but the
        // confirmation still shows.
        if (!r.ids.contains(id)) { r.ids.add(id); Pl.save(MainActivity.this, lists); }
        toast("اتضاف لـ «" + r.name + "»");
      }
    }).show();
  }

  /**
   * Listener for the new playlist button on the lists tab, holding the activity it calls back.
   */
  static final class NewPlaylistClick implements View.OnClickListener {
    final MainActivity activity;

    NewPlaylistClick(MainActivity mainActivity) {
      this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
      // Calls newPlaylist with null. What null means is decided there.
      this.activity.newPlaylist(null);
    }
  }

  /** Adapter for playlist rows, showing the name and track count. */
  static final class PlaylistAdapter extends BaseAdapter {
    final MainActivity activity;
    /**
     * The same list the lists tab keeps in the activity's lists field.
     */
    final List<Pl.Row> rows;

    PlaylistAdapter(MainActivity mainActivity, List<Pl.Row> list) {
      this.activity = mainActivity;
      this.rows = list;
    }

    @Override
    public int getCount() {
      return this.rows.size();
    }

    @Override
    public Object getItem(int position) {
      return this.rows.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position is used as the id, so ids shift whenever the list changes.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // convertView is ignored, and a new card is built on every call.
      LinearLayout layout = new LinearLayout(this.activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setPadding(this.activity.dp(Theme.S4), this.activity.dp(Theme.S3), this.activity.dp(Theme.S4), this.activity.dp(Theme.S3));
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(0xFFFFFFFF);
      bg.setCornerRadius(this.activity.dp(14.0f));
      layout.setBackground(bg);
      // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
      lp.setMargins(this.activity.dp(Theme.S3), this.activity.dp(Theme.S1), this.activity.dp(Theme.S3), this.activity.dp(Theme.S1));
      layout.setLayoutParams(lp);
      Pl.Row r = this.rows.get(position);
      TextView name = new TextView(this.activity);
      // The name line, in bold, above a line with the track count.
      name.setText("🎵 " + r.name);
      name.setTextSize(Theme.T16);
      name.setTextColor(0xFF1E2A1B);
      name.setTypeface(Typeface.DEFAULT_BOLD);
      layout.addView(name);
      TextView count = new TextView(this.activity);
      count.setText(r.ids.size() + " مقطع");
      count.setTextSize(Theme.T12);
      count.setTextColor(0xFF4F6F3A);
      layout.addView(count);
      return layout;
    }
  }

  /**
   * Opens the tapped playlist through showPlaylist.
   */
  static final class PlaylistClick implements AdapterView.OnItemClickListener {
    final MainActivity activity;
    final List<Pl.Row> rows;

    PlaylistClick(MainActivity mainActivity, List<Pl.Row> list) {
      this.activity = mainActivity;
      this.rows = list;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // The position indexes the same list given to the adapter. Both must share one list,
      // or the wrong playlist opens.
      this.activity.showPlaylist(this.rows.get(position));
    }
  }

  /**
   * Opens the delete confirmation for the long-pressed playlist.
   */
  static final class PlaylistLongClick implements AdapterView.OnItemLongClickListener {
    final MainActivity activity;
    final List<Pl.Row> rows;

    PlaylistLongClick(MainActivity mainActivity, List<Pl.Row> list) {
      this.activity = mainActivity;
      this.rows = list;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
      this.activity.confirmDeletePlaylist(this.rows.get(position));
      // Returning true consumes the long press, so the normal click does not also open the
      // playlist.
      return true;
    }
  }

  // ——— الإعدادات ———

  private View settingsTab() {
    ScrollView sv = new ScrollView(this);
    LinearLayout col = column();
    // A ScrollView holds one child, so every setting goes into this column.
    sv.addView(col);
    col.addView(Components.header(this, "الإعدادات", null, null));
    LinearLayout card = Components.card(this);
    final Switch dark = new Switch(this);
    dark.setChecked(Theme.dark);
    dark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton b, boolean on) {
        // Saved first, then applied to both flags, then the whole screen redraws in the new
        // colors.
        prefs(MainActivity.this).edit().putBoolean("dark", on).apply();
        Theme.dark = Ui.dark = on;
        render();
      }
    });
    card.addView(settingRow("الوضع الداكن", "ألوان هادية للعين بالليل", dark, new View.OnClickListener() {
      // Tapping the row toggles the switch, which fires the listener above.
      @Override public void onClick(View v) { dark.toggle(); }
    }));
    card.addView(Components.hairline(this));
    card.addView(settingRow("التحديثات", "الإصدار " + Updater.myName(this),
        Icons.view(this, Icons.DOWNLOAD, Theme.ICON, Theme.textDim()), new View.OnClickListener() {
          // Manual check: updateResult(true) also reports when no newer release is found.
          @Override public void onClick(View v) { Updater.check(MainActivity.this, true, updateResult(true)); }
        }));
    card.addView(Components.hairline(this));
    card.addView(settingRow("الملاحظات", "سجل التشغيل والأخطاء",
        Icons.view(this, Icons.LIST, Theme.ICON, Theme.textDim()), new View.OnClickListener() {
          @Override public void onClick(View v) { showNotes(); }
        }));
    // The old data row shows only for a count above zero, and it takes no clicks.
    int old = Legacy.playlists(this);
    if (old > 0) {
      card.addView(Components.hairline(this));
      card.addView(settingRow("النسخة القديمة", "لقينا " + old + " قائمة تشغيل في بيانات النسخة القديمة", null, null));
    }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.setMargins(dp(Theme.S4), dp(Theme.S4), dp(Theme.S4), dp(Theme.S4));
    col.addView(card, lp);
    return sv;
  }

  /**
   * Both end and click may be null; only clickable rows get a ripple background.
   */
  private View settingRow(String title, String sub, View end, View.OnClickListener click) {
    LinearLayout row = line(Gravity.START);
    row.setPadding(0, dp(Theme.S3), 0, dp(Theme.S3));
    LinearLayout texts = column();
    texts.addView(Components.title(this, title));
    TextView s = Components.sub(this, sub);
    // The subtitle wraps to three lines at most.
    s.setMaxLines(3);
    texts.addView(s);
    row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
    if (end != null) row.addView(end);
    if (click != null) {
      row.setBackground(Shapes.ripple(this, 0x00000000, 12));
      row.setOnClickListener(click);
    }
    return row;
  }

  private void showNotes() {
    // Notes come first, then the last 40 log lines, one per line; if both are empty, a placeholder
    // is shown.
    StringBuilder s = new StringBuilder(Crash.readNotes(this));
    for (String l : Log.tail(40)) s.append(l).append('\n');
    final String text = s.length() == 0 ? "مفيش ملاحظات" : s.toString();
    new AlertDialog.Builder(this).setTitle("الملاحظات").setMessage(text)
        .setPositiveButton("نسخ", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { Crash.copy(MainActivity.this, text); }
        })
        .setNegativeButton("مسح", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { Crash.clear(MainActivity.this); }
        }).show();
  }

  private void showCrash(final String report) {
    // Cannot be dismissed by back or outside taps, so one of the two buttons, both of which call
    // clearCrash, closes it.
    new AlertDialog.Builder(this).setTitle("وتر اتقفل فجأة المرة اللي فاتت").setMessage(report)
        .setCancelable(false)
        .setPositiveButton("نسخ", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) {
            Crash.copy(MainActivity.this, report);
            Crash.clearCrash(MainActivity.this);
          }
        })
        .setNegativeButton("إغلاق", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { Crash.clearCrash(MainActivity.this); }
        }).show();
  }

  // ——— التحديث ———

  private Updater.Result updateResult(final boolean manual) {
    return new Updater.Result() {
      @Override public void on(Updater.Info info, String err) {
        // The result can arrive after the activity has closed; then nothing is shown.
        if (isFinishing() || isDestroyed()) return;
        // Without info, only a manual check shows a message.
        if (info != null) offerUpdate(info);
        else if (manual) toast("عندك آخر إصدار");
      }
    };
  }

  private void offerUpdate(final Updater.Info info) {
    new AlertDialog.Builder(this).setTitle("إصدار جديد " + info.tag).setMessage(info.notes)
        .setPositiveButton("تنزيل", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { download(info); }
        })
        .setNegativeButton("بعدين", null).show();
  }

  private void download(Updater.Info info) {
    final TextView pct = Components.text(this, "بينزّل… 0٪", Theme.T16, Theme.text(), Theme.W_MEDIUM);
    pct.setPadding(dp(Theme.S5), dp(Theme.S4), dp(Theme.S5), dp(Theme.S4));
    // Cannot be cancelled; only the download callback dismisses it.
    final AlertDialog d = new AlertDialog.Builder(this).setTitle("تنزيل " + info.tag).setView(pct)
        .setCancelable(false).show();
    Updater.download(this, info, new Updater.Progress() {
      @Override public void on(int p, File apk, String err) {
        // A failure closes the progress dialog and offers the download page instead.
        if (err != null) { d.dismiss(); downloadFailed(err); return; }
        // No file yet means a progress update of p percent.
        if (apk == null) { pct.setText("بينزّل… " + p + "٪"); return; }
        d.dismiss();
        // With a file, install at once if allowed; otherwise start the permission intent and ask
        // the user to run the update again.
        if (Updater.canInstall(MainActivity.this)) Updater.install(MainActivity.this);
        else {
          startActivity(Updater.permissionIntent(MainActivity.this));
          toast("اسمح لوتر يثبّت التحديثات، وبعدين جرّب التحديث تاني");
        }
      }
    });
  }

  private void downloadFailed(String err) {
    new AlertDialog.Builder(this).setTitle("التحديث").setMessage(err)
        .setPositiveButton("صفحة التنزيل", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int w) { Updater.openPage(MainActivity.this); }
        })
        .setNegativeButton("إغلاق", null).show();
  }

  private void installResult(Intent i) {
    if (i == null || !INSTALL_RESULT.equals(i.getAction())) return;
    // A missing status counts as a failure.
    int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // The confirmation intent comes in EXTRA_INTENT; a null one is skipped.
      Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) startActivity(confirm);
    } else if (st == PackageInstaller.STATUS_SUCCESS) {
      toast("التحديث اتثبت");
    } else {
      toast("التثبيت ما كملش: " + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
  }

  // ——— البيانات ———

  /** Playlists: each a name and the trackIds of its tracks in order, kept as JSON. */
  static final class Pl {
    /**
     * One playlist: ids hold trackIds in play order and may name items the library no longer has.
     */
    static final class Row {
      String name = "";
      List<String> ids = new ArrayList<>();
    }

    private Pl() {}

    /** Audio and video ids come from separate collections, so the kind is part of the id. */
    static String trackId(Lib.Item it) { return (it.video ? "v" : "a") + it.id; }

    /**
     * Parses the array under "playlists", default "[]"; each object gives one Row.
     */
    static List<Row> load(Context c) {
      List<Row> out = new ArrayList<>();
      try {
        JSONArray a = new JSONArray(prefs(c).getString("playlists", "[]"));
        for (int i = 0; i < a.length(); i++) {
          JSONObject o = a.getJSONObject(i);
          Row r = new Row();
          // A missing name becomes an empty string, and a missing ids array leaves the Row with no
          // ids.
          r.name = o.optString("name");
          JSONArray ids = o.optJSONArray("ids");
          for (int j = 0; ids != null && j < ids.length(); j++) r.ids.add(ids.getString(j));
          out.add(r);
        }
      } catch (Throwable t) {
        Log.w("playlists: " + t);
      }
      return out;
    }

    /**
     * Rewrites the whole array on every call rather than changing a single entry.
     */
    static void save(Context c, List<Row> rows) {
      JSONArray a = new JSONArray();
      try {
        for (Row r : rows) a.put(new JSONObject().put("name", r.name).put("ids", new JSONArray(r.ids)));
      } catch (Throwable t) {
        Log.w("playlists: " + t);
      }
      // apply returns at once and the write completes in the background.
      prefs(c).edit().putString("playlists", a.toString()).apply();
    }
  }

  /** The last position of each track, so playing it again resumes there. */
  static final class Mem {
    private Mem() {}

    /**
     * The key is "pos_" plus the trackId, so audio and video sharing an id keep separate
     * positions.
     */
    static void savePos(Context c, String trackId, long pos) {
      prefs(c).edit().putLong("pos_" + trackId, pos).apply();
    }

    /**
     * Zero when nothing was saved for that track.
     */
    static long pos(Context c, String trackId) { return prefs(c).getLong("pos_" + trackId, 0); }
  }
}
