/*
 * Writes a crash report to logs/crash.txt under the app's files directory whenever an exception
 * goes uncaught, then passes the crash on to the handler that was installed before, or kills the
 * process if there was none. A separate notes log, logs/notes.txt, collects timestamped one-line
 * messages so the last step before a hard kill can be read later. The notes log is cut down to its
 * newer half once it grows past NOTES_MAX bytes. Reads return the file text, or an empty string
 * when the file is missing or unreadable. Every operation catches its own exceptions, so none of
 * these calls can throw into the caller.
 */
package com.branevio.watr;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * أداة تشخيص دائمة:
 * - تلتقط أي استثناء قاتل (Java) وتحفظه في ملف لقراءته بعد إعادة فتح التطبيق.
 * - تحفظ سجلاً خفيفاً من الملاحظات لإظهار آخر ملاحظة بعد قتل عنيف.
 */
final class Crash {
  /**
   * Once notes.txt is larger than this, the next note first trims it to its last NOTES_MAX / 2 =
   * 60000 bytes.
   */
  private static final long NOTES_MAX = 120000; // سقف حجم السجل بالبايت

  private Crash() {}

  static void install(final Context context) {
    // The application context is captured so the process-wide handler holds no activity.
    final Context app = context.getApplicationContext();
    // Read before replacing so every crash still reaches the earlier handler after the report is
    // saved.
    final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        // Saving is guarded so that a failure while writing the report cannot stop the crash from
        // continuing down the chain.
        try { save(app, e, t); } catch (Throwable ignored) {}
        if (prev != null) {
          prev.uncaughtException(t, e);
        } else {
          android.os.Process.killProcess(android.os.Process.myPid());
        }
      }
    });
  }

  private static File dir(Context context) {
    File d = new File(context.getFilesDir(), "logs");
    // The result of mkdirs is not checked; if the directory is missing, the later writes fail
    // inside write's catch.
    if (!d.exists()) d.mkdirs();
    return d;
  }

  static File file(Context context) { return new File(dir(context), "crash.txt"); }
  static File notesFile(Context context) { return new File(dir(context), "notes.txt"); }

  /**
   * Always overwrites crash.txt, so only the latest crash is kept; a null thread just omits the
   * thread line.
   */
  static void save(Context context, Throwable error, Thread thread) {
    try {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
      pw.println("الوقت: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
      pw.println("الجهاز: " + Build.MANUFACTURER + " " + Build.MODEL
        + " — أندرويد " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
      pw.println("إصدار وتر: " + ver(context));
      if (thread != null) pw.println("الخيط: " + thread.getName());
      pw.println();
      error.printStackTrace(pw);
      pw.flush();
      write(file(context), sw.toString(), false);
    } catch (Throwable ignored) {}
  }

  static void note(Context context, String message) {
    try {
      File f = notesFile(context);
      // The trim happens before the append, e.g. a 120500-byte file becomes its last 60000 bytes
      // plus the new line.
      if (f.exists() && f.length() > NOTES_MAX) trim(f);
      String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
      write(f, "[" + ts + "] " + message + "\n", true);
    } catch (Throwable ignored) {}
  }

  private static void trim(File f) {
    try {
      long size = f.length();
      // trim is only reached when size > 120000, so in practice keep is 60000.
      int keep = (int) Math.min(size, NOTES_MAX / 2);
      byte[] buf = new byte[keep];
      FileInputStream in = new FileInputStream(f);
      // Skipping to the tail keeps the newest notes and drops the oldest.
      in.skip(size - keep);
      int read = in.read(buf);
      in.close();
      if (read > 0) write(f, new String(buf, 0, read, "UTF-8"), false);
    } catch (Throwable ignored) {}
  }

  private static void write(File f, String text, boolean append) {
    // The file is closed on every path, including a write that fails midway.
    try (FileOutputStream out = new FileOutputStream(f, append)) {
      OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
      w.write(text);
      w.close();
    } catch (Throwable ignored) {}
  }

  private static String readFile(File f) {
    try {
      if (!f.exists()) return "";
      // The buffer is sized to the whole file, so one read covers the file up to that length.
      byte[] buf = new byte[(int) f.length()];
      FileInputStream in = new FileInputStream(f);
      int read = in.read(buf);
      in.close();
      // A missing file, an empty file and a failed read all give "".
      return read > 0 ? new String(buf, 0, read, "UTF-8") : "";
    } catch (Throwable ignored) { return ""; }
  }

  static String read(Context context) { return readFile(file(context)); }
  static String readNotes(Context context) { return readFile(notesFile(context)); }

  static void clearCrash(Context context) {
    try { file(context).delete(); } catch (Throwable ignored) {}
  }

  /**
   * Deletes both the crash report and the notes log.
   */
  static void clear(Context context) { clearCrash(context); try { notesFile(context).delete(); } catch (Throwable ignored) {} }

  static void copy(Context context, String text) {
    try {
      ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("وتر — تقرير خطأ", text));
    } catch (Throwable ignored) {}
  }

  private static String ver(Context context) {
    // String.valueOf turns a null versionName into "null"; "?" appears only when the lookup
    // throws.
    try { return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName); }
    catch (Throwable ignored) { return "?"; }
  }
}
