package com.branevio.watr;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * استيراد البيانات من التطبيق القديم (watr) إن وُجدت — لا يُعدّل نسخته أبداً.
 * نحفظ مرجع استيراد تحت دلو مستقل (watr_native) مرة واحدة.
 */
final class Legacy {
  private static final String NEW = "watr_native";
  private static final String OLD = "watr";

  private Legacy() {}

  /** يكتشف النسخة القديمة ويحفظ مرجع استيراد تحت دلو التطبيق الجديد (مرة واحدة). الاستثناء يُسجَّل فقط. */
  static void importOnce(Context context) {
    try {
      SharedPreferences np = context.getSharedPreferences(NEW, Context.MODE_PRIVATE);
      // The flag is written even when no old data exists, so the old bucket is looked at only
      // once.
      if (np.getBoolean("imported", false)) return;
      SharedPreferences op = context.getSharedPreferences(OLD, Context.MODE_PRIVATE);
      // The old bucket is only read here and never edited.
      String ui = op.getString("ui", null);
      SharedPreferences.Editor e = np.edit()
        .putBoolean("imported", true)
        .putLong("imported_at", System.currentTimeMillis());
      // A null or empty snapshot stores just the flag and the time, and the counters keep their
      // default of 0.
      if (ui != null && !ui.isEmpty()) {
        // نحفظ اللقطة كاملة مع عدّادات مختصرة
        e.putString("legacy_ui", ui);
        // Each counter returns 0 on malformed JSON or a missing key, so a bad snapshot is still
        // saved.
        e.putInt("legacy_playlists", playlists(ui));
        e.putInt("legacy_recent", count(ui, "recent"));
        // Resume entries are counted as object keys. The other two are counted as array lengths.
        e.putInt("legacy_resume", keys(ui, "resume"));
      }
      e.apply();
    } catch (Throwable t) {
      // An exception here happens before apply, so nothing is stored and the next call tries
      // again.
      Log.w("legacy import: " + t);
    }
  }

  /** عدد قوائم التشغيل المكتشفة في البيانات القديمة. */
  static int playlists(Context context) {
    try {
      return context.getSharedPreferences(NEW, Context.MODE_PRIVATE).getInt("legacy_playlists", 0);
    } catch (Throwable ignored) { return 0; }
  }

  private static int playlists(String json) {
    try {
      JSONArray a = new JSONObject(json).optJSONArray("playlists");
      return a == null ? 0 : a.length();
    } catch (Throwable ignored) { return 0; }
  }

  private static int count(String json, String key) {
    try {
      JSONArray a = new JSONObject(json).optJSONArray(key);
      return a == null ? 0 : a.length();
    } catch (Throwable ignored) { return 0; }
  }

  private static int keys(String json, String key) {
    try {
      JSONObject o = new JSONObject(json).optJSONObject(key);
      return o == null ? 0 : o.length();
    } catch (Throwable ignored) { return 0; }
  }
}
