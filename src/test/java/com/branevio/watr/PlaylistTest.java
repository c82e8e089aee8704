/*
 * Builds a playlist through the track rows' more button, plays it from its second track, removes a
 * track, relaunches to see it kept, and deletes it by long press; a second test refuses a blank
 * name. Each step settles the looper so dialogs open before the next.
 */
package com.branevio.watr;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: playlists made, filled, opened, played, trimmed, kept and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends Rig {
  /**
   * The first ListView on screen: the library, the playlists or a playlist's tracks, whichever
   * shows.
   */
  private ListView list() { return Start.find(activity.getWindow().getDecorView(), ListView.class, null); }

  /** Taps the more button of the shown track row at that place. */
  private void more(int row) throws Exception {
    // Reads shown children, so the row counts from the first visible one.
    assertTrue(((Components.RowHolder) list().getChildAt(row).getTag()).more.performClick());
    Start.settle(20);
  }

  @Test
  public void aListIsMadeFilledPlayedTrimmedKeptAndDeleted() throws Exception {
    launch();
    until("نشيد الصباح");
    String first = ((Lib.Item) list().getAdapter().getItem(0)).title;
    String second = ((Lib.Item) list().getAdapter().getItem(1)).title;
    // The new list gets the first track on saving; the second is then added by picking the
    // existing list's name.
    more(0);
    tap("قائمة جديدة…");
    tap("=المفضلة");
    tap("حفظ");
    more(1);
    tap("المفضلة");
    assertEquals("اتضاف لـ «المفضلة»", ShadowToast.getTextOfLatestToast());

    tap("القوائم");
    until("2 مقطع");
    tap("🎵 المفضلة");
    tap(second);
    List<Lib.Item> queue = Playback.queue();
    assertEquals(2, queue.size());
    assertEquals(first, queue.get(0).title);
    assertEquals(second, queue.get(Playback.index()).title);

    tap("back");
    until("2 مقطع");
    more(0);
    until("1 مقطع");

    // A fresh activity must still list the playlist with one track, so it outlives the activity.
    launch();
    tap("القوائم");
    until("🎵 المفضلة");
    until("1 مقطع");
    list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
    Start.settle(20);
    tap("حذف");
    until("مفيش قوايم لسه");
    assertTrue(MainActivity.Pl.load(activity).isEmpty());
  }

  @Test
  public void anEmptyNameIsRefused() throws Exception {
    launch();
    tap("القوائم");
    tap("قائمة جديدة");
    // A name of only spaces counts as empty: the toast shows and no playlist is saved.
    tap("=   ");
    tap("حفظ");
    assertEquals("اكتب اسم للقائمة", ShadowToast.getTextOfLatestToast());
    assertTrue(MainActivity.Pl.load(activity).isEmpty());
    until("مفيش قوايم لسه");
  }
}
