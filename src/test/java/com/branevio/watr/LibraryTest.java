/*
 * Drives MainActivity, through Rig, against the sample folder of three WAV tones and one video. It
 * checks the library on start, a cached thumbnail reaching two views that asked for it, the
 * permission request, the kind chips with the empty state, and a row tap starting MediaService
 * with the shown list. Waits pump the main looper through until or Start.settle, since the
 * activity and service progress only while it runs.
 */
package com.branevio.watr;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: the start shows the library, its chips switch kinds, and a tap plays. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends Rig {
  @Test
  public void startShowsTheFolderInTheLibrary() throws Exception {
    launch();
    until("نشيد الصباح");
    until("درس التفسير - الحلقة الأولى");
    until("مقطع واتساب · 15 مارس 2024");
    // The first sample is 180 s of tone, so its length shows as 3:00; the 150 s and 240 s files
    // would show 2:30 and 4:00.
    until("3:00");
    assertNull("videos wait behind their chip", find("رحلة إلى البحر"));
  }

  @Test
  public void aThumbnailBeingMadeFillsEveryCoverBoundToItMeanwhile() throws Exception {
    Lib.Item song = null;
    for (Lib.Item it : Lib.load(app())) if (it.title.equals("نشيد الصباح")) song = it;
    File thumbs = new File(app().getCacheDir(), "thumbs");
    assertTrue(thumbs.mkdirs());
    // A 32 by 32 JPEG is written under cache/thumbs, named by Thumb.key, before either view asks
    // for the song's thumbnail.
    try (FileOutputStream o = new FileOutputStream(new File(thumbs, Thumb.key(song) + ".jpg"))) {
      Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, o);
    }
    // The song's row and the player's big cover ask for it before its thumbnail is read.
    ImageView row = new ImageView(app()), cover = new ImageView(app());
    Thumb.into(app(), song, row);
    Thumb.into(app(), song, cover);
    // Waits, up to the deadline, for the second view; the row is checked too, so both requests
    // made before the read must be filled.
    for (long end = deadline(); System.nanoTime() < end && cover.getVisibility() != View.VISIBLE; ) Start.settle(20);
    assertEquals(View.VISIBLE, row.getVisibility());
    assertEquals(View.VISIBLE, cover.getVisibility());
  }

  @Test
  public void withoutThePermissionTheStartAsksAndLoadsOnceGranted() throws Exception {
    // Rig granted these in its setup; denying them here makes the launch take the asking path.
    shadowOf(app()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
    launch();
    until("اسمح لوتر يقرأ الصوت والفيديو اللي على الجهاز");
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_MEDIA_AUDIO));
    Start.grantMedia();
    // The all-zero result array reads as PERMISSION_GRANTED, which is 0, for each asked
    // permission, matching the grant just made.
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
    until("نشيد الصباح");
  }

  @Test
  public void chipsSwitchKindsAndAnEmptyFolderShowsTheEmptyState() throws Exception {
    launch();
    until("نشيد الصباح");
    tap("فيديو");
    until("رحلة إلى البحر");
    assertNull(find("نشيد الصباح"));
    // Empties the folder so the second launch must show the empty-state texts instead of rows.
    for (File f : media.listFiles()) assertTrue(f.delete());
    launch();
    until("مفيش ملفات هنا");
    until("السماح بالوصول");
  }

  @Test
  public void tappingARowPlaysTheShownListFromThatRow() throws Exception {
    launch();
    assertTrue(Start.click(until("درس التفسير - الحلقة الأولى")));
    // peek leaves the intent queued, so the settle below still hands it to MediaService through
    // Start.services.
    Intent start = shadowOf(app()).peekNextStartedService();
    assertEquals(MediaService.ACTION_PLAY_LIST, start.getAction());
    Start.settle(20);

    List<Lib.Item> queue = Playback.queue();
    // Only the three audio files make the queue, and the index points at the tapped row, not at 0.
    assertEquals(3, queue.size());
    assertEquals("درس التفسير - الحلقة الأولى", queue.get(Playback.index()).title);
    Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(41);
    assertEquals("درس التفسير - الحلقة الأولى", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(3, n.actions.length);
    until("شغّال دلوقتي");

    untilPlaying();
    tap("icon:PAUSE");
    String now = Playback.current().title;
    tap("back");
    assertTrue(Start.click(until(now)));
    Start.settle(20);
    until("شغّال دلوقتي");
    // A restart would have played the queue again.
    assertFalse("the playing row reopens the player without restarting it", Playback.exo(null).getPlayWhenReady());
  }
}
