/*
 * Keeps the last 100 warning and info lines in memory, prefixed with "W" or "I", and forwards each
 * one to the Android log under TAG. tail returns the newest entries, oldest first.
 */
package com.branevio.watr;

import java.util.ArrayDeque;

// سجل داخلي يحفظ آخر 100 رسالة ويمررها إلى سجل أندرويد.
public final class Log {
  private Log() {}

  static final String TAG = "Watr";
  private static final ArrayDeque<String> BUF = new ArrayDeque<>();
  private static void add(String l, String m) {
    // Trimming after each append holds the buffer at 100 entries.
    try { synchronized (BUF) { BUF.addLast(l + " " + m); while (BUF.size() > 100) BUF.removeFirst(); } } catch (Throwable ig) {}
  }
  public static void w(String s) {
    add("W", s);
    try { android.util.Log.w(TAG, String.valueOf(s)); } catch (Throwable ig) {}
  }
  public static void i(String s) {
    add("I", s);
    try { android.util.Log.i(TAG, String.valueOf(s)); } catch (Throwable ig) {}
  }
  // آخر n رسالة محفوظة
  public static String[] tail(int n) {
    synchronized (BUF) {
      // n must not be negative. If n exceeds the stored count, all entries are returned.
      String[] r = new String[Math.min(n, BUF.size())];
      // The oldest entries are skipped so that only the newest n are copied.
      int skip = BUF.size() - r.length, idx = 0;
      for (String x : BUF) { if (skip-- > 0) continue; r[idx++] = x; }
      return r;
    }
  }
}
