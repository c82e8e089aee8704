/*
 * Builds one list of the device's music and videos from MediaStore, newest first, and gives each
 * entry a readable title. load runs query once for audio (only rows flagged as music) and once for
 * video, then merges the two results and sorts them by added time and id. query turns each cursor
 * row into an Item and passes its title through prettyTitle. prettyTitle turns WhatsApp-style file
 * names into an Arabic kind plus a date, and keeps titles that read as words. For any other title
 * it falls back to a generic kind, dated from digits in the name or from the added timestamp.
 */
package com.branevio.watr;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Lib {
  /**
   * One media row. After query, title, mime, ext and folder are never null, because each is either
   * null-checked or built from non-null strings.
   */
  static class Item {
    public long id;
    public String title = "";
    public String artist = "";
    public String album = ""; // فارغ
    public String folder = ""; // المجلد الأصل
    /**
     * Duration in milliseconds as the cursor gives it, or 0 when the duration column is absent.
     */
    public long dur;
    public long size;
    /**
     * Seconds, not milliseconds; dateFromEpoch multiplies by 1000 before use.
     */
    public long added;  // ثواني epoch
    public String mime = "";
    public String ext = ""; // مثل "mp3"
    public boolean video;    // وسيط-فيديو؟
    public Uri uri;
  }

  private Lib() {}

  static List<Item> load(Context c) {
    List<Item> out = new ArrayList<>();
    // Audio rows are added before video rows. A failed query adds only the rows it read before
    // failing, so one kind can be missing while the other loads.
    out.addAll(query(c, false));
    out.addAll(query(c, true));
    Collections.sort(out, new Comparator<Item>() {
      public int compare(Item a, Item b) {
        // الأحدث أولا
        if (b.added != a.added) return Long.compare(b.added, a.added);
        // Ties on added time put the larger id first, the same order as Long.compare(b.id, a.id).
        if (b.id > a.id) return 1;
        if (b.id == a.id) return 0;
        return -1;
      }
    });
    return out;
  }

  // ——— عنوان عربي مفهوم ———
  // أسماء ملفات واتساب تصبح نوعا وتاريخا، والأسماء الشبيهة بالرموز تصبح نوع الوسيط وتاريخه.
  static String prettyTitle(String raw, boolean video, long added) {
    // A null input is treated as empty, so the result is never null.
    String t = raw == null ? "" : raw.trim();
    int dot = t.lastIndexOf('.');
    // Only a suffix of at most six characters counting the dot is dropped, and only when the dot
    // is not the first character. So "song.flac" becomes "song", while ".hidden" and
    // "a.longsuffix" stay whole.
    if (dot > 0 && t.length() - dot <= 6) t = t.substring(0, dot);
    // Removes the words download, downloads and downloaded in any case. The next two steps then
    // collapse the spaces left behind and strip any edge dashes, underscores or spaces.
    t = t.replaceAll("(?i)\\bdownload(s|ed)?\\b", " ");
    t = t.replaceAll("\\s+", " ").trim();
    t = t.replaceAll("^[-_ ]+|[-_ ]+$", "").trim();

    // The pattern is anchored at the start. It needs a known prefix, a separator, exactly eight
    // digits, another separator and "WA" with digits, so "PTT-<8 digits>-WA0012" gives the
    // voice-message kind. If those digits are not a valid month and day, only the kind is
    // returned.
    Matcher m = Pattern
        .compile("^(AUD|PTT|VID|IMG|GIF|STK|DOC)[-_](\\d{8})[-_]WA\\d+", Pattern.CASE_INSENSITIVE)
        .matcher(t);
    if (m.find()) {
      String kind = waKind(m.group(1));
      String date = dateFromDigits(m.group(2));
      return date.isEmpty() ? kind : kind + " · " + date;
    }
    if (!t.isEmpty() && !isCode(t)) return t;

    // Reached for empty or code-like titles. The date comes first from an eight-digit run in the
    // name, and otherwise from the added time, so a title with no date and added <= 0 yields just
    // the kind.
    String kind = video ? "فيديو" : "مقطع صوتي";
    String date = dateFromDigits(nameDate(t));
    if (date.isEmpty()) date = dateFromEpoch(added);
    return date.isEmpty() ? kind : kind + " · " + date;
  }

  private static String waKind(String p) {
    String k = p.toUpperCase();
    if (k.equals("PTT")) return "رسالة صوتية واتساب";
    if (k.equals("AUD")) return "مقطع واتساب";
    if (k.equals("VID")) return "فيديو واتساب";
    if (k.equals("IMG")) return "صورة واتساب";
    if (k.equals("GIF") || k.equals("STK")) return "ملصق واتساب";
    return "ملف واتساب";
  }

  /**
   * Counts letters in any script. "12345" and "ab_9" have fewer than three letters and count as
   * code. "a1b2c3d4e5" also counts: it is all ASCII word characters, has five digits, and is ten
   * characters long. Anything with a space or an Arabic letter fails the ASCII test and is kept.
   */
  private static boolean isCode(String s) {
    String letters = s.replaceAll("[^\\p{L}]", "");
    if (letters.length() < 3) return true;
    if (s.matches("^[A-Za-z0-9_\\-]+$") && s.replaceAll("[^0-9]", "").length() >= 4
        && s.length() >= 8) return true;
    return false;
  }

  private static String nameDate(String s) {
    // Not anchored, so it can match inside a longer run of digits. The day is checked only against
    // 01 to 31, not against the length of each month.
    Matcher m = Pattern
        .compile("(20\\d{2})(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])").matcher(s);
    return m.find() ? m.group(0) : "";
  }

  private static String dateFromDigits(String d) {
    try {
      // Only the first eight characters are read, as year, month and day. A non-digit makes
      // parseInt throw, and the catch then returns "".
      if (d == null || d.length() < 8) return "";
      int y = Integer.parseInt(d.substring(0, 4));
      int mo = Integer.parseInt(d.substring(4, 6));
      int da = Integer.parseInt(d.substring(6, 8));
      if (mo < 1 || mo > 12 || da < 1 || da > 31) return "";
      // The day is printed without padding, so "05" shows as 5. The month is 1-based here, hence
      // the minus one.
      return da + " " + MONTHS[mo - 1] + " " + y;
    } catch (Throwable e) { return ""; }
  }

  private static String dateFromEpoch(long s) {
    if (s <= 0) return "";
    try {
      Calendar c = Calendar.getInstance();
      // Uses the device's default time zone. Calendar.MONTH is 0-based, so it indexes MONTHS
      // directly.
      c.setTimeInMillis(s * 1000L);
      return c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)] + " "
          + c.get(Calendar.YEAR);
    } catch (Throwable e) { return ""; }
  }

  private static final String[] MONTHS = {
      "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
      "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
  };

  private static List<Item> query(Context c, boolean video) {
    List<Item> out = new ArrayList<>();
    Uri base = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    String[] cols = {
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DATA, "duration"
    };
    Cursor cur = null;
    try {
      // الصوت: الموسيقى فقط
      String sel = video ? null : "is_music!=0";
      cur = c.getContentResolver().query(base, cols, sel, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
      if (cur == null) return out;
      // The six required columns throw if missing, which lands in the catch and returns the rows
      // gathered so far.
      int iId = cur.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
      int iT = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);
      int iM = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
      int iSz = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
      int iD = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
      int iDn = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
      int iData = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
      int iDur = cur.getColumnIndex("duration");
      while (cur.moveToNext()) {
        Item it = new Item();
        it.video = video;
        it.id = cur.getLong(iId);
        it.title = cur.getString(iT);
        it.mime = cur.getString(iM) == null ? "" : cur.getString(iM);
        it.size = cur.getLong(iSz);
        it.added = cur.getLong(iD);
        it.dur = iDur >= 0 ? cur.getLong(iDur) : 0;
        String disp = cur.getString(iDn);
        if (disp == null) disp = "";
        // The extension is taken from the display name, lowercased: "x.MP3" gives "mp3". A name
        // without a dot, or one starting with a dot, gives "".
        int dot = disp.lastIndexOf('.');
        it.ext = dot > 0 ? disp.substring(dot + 1).toLowerCase() : "";
        if (it.title == null || it.title.isEmpty()) {
          if (dot > 0) disp = disp.substring(0, dot);
          it.title = disp;
        }
        // عنوان مفهوم
        it.title = prettyTitle(it.title, video, it.added);
        String data = iData >= 0 ? cur.getString(iData) : null;
        if (data != null) {
          // المجلد الأب
          int sl = data.lastIndexOf('/');
          int sl2 = sl > 0 ? data.lastIndexOf('/', sl - 1) : -1;
          it.folder = sl2 >= 0 ? data.substring(sl2 + 1, sl) : "";
        }
        it.uri = ContentUris.withAppendedId(base, it.id);
        out.add(it);
      }
    } catch (Throwable t) {
      // Errors are logged and swallowed; the partly filled list is still returned.
      Log.w("lib query: " + t);
    } finally {
      // The cursor is closed on every path, and a failure while closing is ignored.
      if (cur != null) try {
        cur.close();
      } catch (Throwable ignored) {
      }
    }
    return out;
  }
}
