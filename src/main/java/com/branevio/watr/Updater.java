/*
 * Checks for a newer build of the app, downloads its APK into the cache and hands it to the system
 * package installer. check() limits network lookups to once a day unless the user asks. It tries
 * the site's JSON manifest first and the GitHub latest-release API second, and both lookups store
 * the latest release in the "upd" preferences that cached() reads back. download() writes the APK
 * to the fixed path from apkFile(), and install() later streams that file into a PackageInstaller
 * session, so install must only run after a download reported success. Every callback is posted to
 * the main thread through H.
 */
package com.branevio.watr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Update checker — checks the site, then GitHub releases; downloads the APK and installs it.
final class Updater {

    /**
     * Static-only holder; never instantiated.
     */
    private Updater() {}

    // Each address can be pointed elsewhere with a JVM system property: watr.api, watr.page, watr.site.
    static final String API = System.getProperty("watr.api", "https://api.github.com/repos/example-owner/watr/releases/latest");
    static final String PAGE = System.getProperty("watr.page", "https://watr-site.example/watr/");
    static final String SITE = System.getProperty("watr.site", "https://watr-site.example/downloads/watr-version.json");
    /**
     * Main-thread handler; every Result and Progress callback is posted through it, so callers may
     * update views directly from the callbacks.
     */
    static final android.os.Handler H = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Release description: apkUrl is the file to fetch and size is the byte count reported by the
     * source, or 0 when unknown; download() falls back to size when the server sends no length.
     */
    static class Info { public String tag, notes, apkUrl; public long size; }

    // ===== Update check =====

    interface Result { void on(Info info, String err); }

    /**
     * All update state lives in this private file: last (time of the last network lookup), tag,
     * notes, url, size and pub (publish time in ms).
     */
    static android.content.SharedPreferences sp(final Context c) {
        return c.getSharedPreferences("upd", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds an Info from the stored keys and returns null when nothing was ever stored; the
     * stored url may be empty, since both lookups cache releases that have no APK.
     */
    static Info cached(final Context c) {
        final android.content.SharedPreferences p = sp(c);
        final String t = p.getString("tag", null);
        if (t == null) return null;
        final Info i = new Info();
        i.tag = t;
        i.notes = p.getString("notes", "");
        i.apkUrl = p.getString("url", "");
        i.size = p.getLong("size", 0);
        // Only return the cached release while it is still newer than the installed build.
        return isNewer(c, i.tag, p.getLong("pub", 0)) ? i : null;
    }

    /**
     * Time of the last install or update of this package in ms, or 0 if the lookup fails, in which
     * case the publish-time fallback in isNewer treats any dated release as newer.
     */
    static long installTime(final Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime; }
        catch (final Throwable e) { return 0; }
    }

    /**
     * Returns 0 on failure; from API 28 the long code is cast to int, which keeps only its low 32
     * bits, the plain versionCode.
     */
    static int myCode(final Context c) {
        try {
            final PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) return (int) p.getLongVersionCode();
            return p.versionCode;
        } catch (final Throwable e) { return 0; }
    }

    static String myName(final Context c) {
        try { return String.valueOf(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName); }
        catch (final Throwable e) { return "0"; }
    }

    /**
     * Decides by the number after the tag's last dot when the installed code is at least 1000;
     * otherwise, or when that tail is not a number (a tag "v2" has no dot, so "v2" itself fails to
     * parse), it compares the release's publish time with the install time.
     */
    static boolean isNewer(final Context c, final String tag, final long pubMs) {
        final int mine = myCode(c);
        try {
            // Example: tag "v1.4.7" gives tc 7; with installed code 1006, 7 + 1000 > 1006, so the
            // release is newer, while installed code 1007 makes it not newer.
            final int tc = Integer.parseInt(tag.substring(tag.lastIndexOf('.') + 1));
            // Version codes >= 1000 are the tag's last number + 1000: compare directly.
            if (mine >= 1000) return tc + 1000 > mine;
        } catch (final Throwable ignored) {}
        // Fallback: release published more than a minute after this install.
        return pubMs > installTime(c) + 60000;
    }

    // Compares dotted numeric version names with the installed one.
    static boolean isNewerName(final Context c, final String ver) {
        // Strips one leading "v" from both names and compares part by part, with missing parts
        // counted as 0: "1.10" against "1.9" is newer, "1.2" against "1.2.0" is equal and returns
        // false, and a non-numeric part such as "2-beta" throws and also gives false.
        try {
            final String[] n = ver.replaceFirst("^v", "").split("\\.");
            final String[] i = myName(c).replaceFirst("^v", "").split("\\.");
            for (int k = 0, m = Math.max(n.length, i.length); k < m; k++) {
                final int a = k < n.length ? Integer.parseInt(n[k].trim()) : 0;
                final int b = k < i.length ? Integer.parseInt(i[k].trim()) : 0;
                if (a > b) return true;
                if (a < b) return false;
            }
        } catch (final Throwable ignored) {}
        return false;
    }

    /**
     * Without manual, a call within 24 hours of the last stored lookup answers from the cache;
     * manual always goes to the network. The error argument is always null, and a null Info means
     * no newer release or that both lookups failed.
     */
    static void check(final Context ctx, final boolean manual, final Result cb) {
        // The application context is held by the background thread instead of whatever context the
        // caller passed.
        final Context c = ctx.getApplicationContext();
        final android.content.SharedPreferences p = sp(c);
        // One day is 86,400,000 ms; "last" is 0 when no lookup was ever stored, so the first
        // automatic check always reaches the network.
        if (!manual && System.currentTimeMillis() - p.getLong("last", 0) < 24 * 3600 * 1000L) {
            final Info i = cached(c); // الكاش ترجعه فقط لو لا يزال أحدث من النسخة المثبّتة
            H.post(new Runnable() { @Override public void run() { cb.on(i, null); } });
            return;
        }
        // Network work runs on its own thread because Android forbids network access on the main
        // thread.
        new Thread(new Runnable() {
            @Override public void run() {
                Info r = fromSite(c);          // الموقع أولاً
                if (r == null) r = fromGitHub(c); // فولباك: GitHub
                final Info out = r;
                H.post(new Runnable() { @Override public void run() { cb.on(out, null); } });
            }
        }, "watr-update").start();
    }

    // الموقع: JSON {version,code,apk,size,notes}
    private static Info fromSite(final Context c) {
        // Any non-200 status, empty version, empty apk, parse error or release that is not newer
        // yields null, which sends check() on to GitHub.
        try {
            final HttpURLConnection cn = (HttpURLConnection) new URL(SITE).openConnection();
            cn.setConnectTimeout(8000);
            cn.setReadTimeout(10000);
            cn.setRequestProperty("User-Agent", "Watr");
            // Asks caches along the way not to serve a stale copy of the manifest.
            cn.setRequestProperty("Cache-Control", "no-cache");
            if (cn.getResponseCode() != 200) return null;
            final JSONObject o = new JSONObject(readAll(cn.getInputStream()));
            final String ver = o.optString("version", "").trim();
            if (ver.isEmpty()) return null;
            final int code = o.optInt("code", 0);
            final String apk = o.optString("apk", "").trim();
            final long size = o.optLong("size", 0);
            final String notes = o.optString("notes", "");
            // Normalizes the tag, e.g. "1.4.7" becomes "v1.4.7", so site and GitHub tags are
            // stored in the same shape.
            final String tag = ver.startsWith("v") ? ver : "v" + ver;
            // A positive code is compared with the installed version code; with code 0 the names
            // decide, e.g. version "1.5" against installed "1.4.9" is newer.
            final boolean newer = code > 0 ? code > myCode(c) : isNewerName(c, ver);
            // تخزين للكاش. The manifest has no publish time: a release judged not newer is stored
            // with pub 0, so cached() does not offer it later.
            sp(c).edit().putLong("last", System.currentTimeMillis())
                .putString("tag", tag).putString("notes", notes).putString("url", apk)
                .putLong("size", size).putLong("pub", newer ? System.currentTimeMillis() : 0).apply();
            // The cache is written before this test, so a manifest without an apk still restarts
            // the 24-hour wait.
            if (apk.isEmpty()) return null;
            if (!newer) return null;
            final Info i = new Info();
            i.tag = tag; i.notes = notes; i.apkUrl = apk; i.size = size;
            return i;
        } catch (final Throwable e) { return null; }
    }

    /**
     * Reads tag_name, published_at, body and assets from the latest release; a missing tag_name
     * throws and the method returns null.
     */
    private static Info fromGitHub(final Context c) {
        try {
            final HttpURLConnection cn = (HttpURLConnection) new URL(API).openConnection();
            cn.setConnectTimeout(8000);
            cn.setReadTimeout(10000);
            cn.setRequestProperty("Accept", "application/vnd.github+json");
            cn.setRequestProperty("User-Agent", "Watr");
            if (cn.getResponseCode() != 200) return null;
            final JSONObject o = new JSONObject(readAll(cn.getInputStream()));
            final String tag = o.getString("tag_name");
            final long pub = parseDate(o.optString("published_at"));
            String url = null; long size = 0;
            final JSONArray a = o.optJSONArray("assets");
            // Takes the first asset whose name ends in ".apk"; the null test on a also covers a
            // release with no assets array.
            for (int i = 0; a != null && i < a.length(); i++) {
                final JSONObject s = a.getJSONObject(i);
                if (s.optString("name").endsWith(".apk")) {
                    url = s.getString("browser_download_url");
                    size = s.optLong("size");
                    break;
                }
            }
            // خزّن آخر إصدار للكاش
            sp(c).edit()
                .putLong("last", System.currentTimeMillis())
                .putString("tag", tag).putString("notes", o.optString("body", ""))
                .putString("url", url == null ? "" : url).putLong("size", size)
                .putLong("pub", pub).apply();
            // The release was cached even without an APK or when not newer, so cached() can later
            // re-judge it from the stored tag and pub.
            if (url == null || !isNewer(c, tag, pub)) return null;
            final Info r = new Info();
            r.tag = tag; r.notes = o.optString("body", "");
            r.apkUrl = url; r.size = size;
            return r;
        } catch (final Throwable e) { return null; }
    }

    /**
     * Parses UTC timestamps with whole seconds and a literal trailing Z into epoch ms; an empty
     * string, fractional seconds or any other shape gives 0, which the time fallback in isNewer
     * never counts as newer when the install time is known.
     */
    static long parseDate(final String d) {
        try {
            final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date dt = f.parse(d);
            return dt == null ? 0 : dt.getTime();
        } catch (final Throwable e) { return 0; }
    }

    /**
     * Copies the stream to the end, closes it and decodes the bytes as UTF-8; the loop stops on
     * the first read that returns 0 or -1.
     */
    static String readAll(final java.io.InputStream in) throws Exception {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        in.close();
        return b.toString("UTF-8");
    }

    // ===== Downloader =====

    interface Progress { void on(int pct, File apk, String err); }

    /**
     * Single fixed path shared by download(), which writes it, and install(), which reads it.
     */
    static File apkFile(final Context c) { return new File(new File(c.getCacheDir(), "updates"), "watr-update.apk"); }

    /**
     * Progress callbacks carry the percent with a null file; success delivers 100 and the file;
     * any failure deletes the partial file and delivers 0, a null file and a user-facing message.
     */
    static void download(final Context ctx, final Info info, final Progress cb) {
        final Context c = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                final File dir = new File(c.getCacheDir(), "updates");
                dir.mkdirs();
                // نظّف أي تحديثات سابقة
                final File[] old = dir.listFiles();
                for (int i = 0; old != null && i < old.length; i++) old[i].delete();
                final File out = apkFile(c);
                try {
                    final HttpURLConnection cn = (HttpURLConnection) new URL(info.apkUrl).openConnection();
                    cn.setConnectTimeout(10000);
                    cn.setReadTimeout(20000);
                    cn.setInstanceFollowRedirects(true);
                    cn.setRequestProperty("User-Agent", "Watr");
                    if (cn.getResponseCode() != 200)
                        throw new Exception("HTTP " + cn.getResponseCode());
                    // Server length first, then the size from the release; when both are 0 the
                    // percent stays 0 for the whole download.
                    final long len = cn.getContentLengthLong() > 0 ? cn.getContentLengthLong() : info.size;
                    final java.io.InputStream in = cn.getInputStream();
                    final FileOutputStream fo = new FileOutputStream(out);
                    long total = 0;
                    int last = -1;
                    try {
                        final byte[] buf = new byte[32768];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            fo.write(buf, 0, n);
                            total += n;
                            // Computed in long, e.g. len 5,000,000 after 1,048,576 bytes gives 20.
                            final int pct = len > 0 ? (int) (total * 100 / len) : 0;
                            // Posts only when the whole percent changes, so there are at most
                            // about 101 posts however many chunks arrive, and a single 0 when the
                            // length is unknown.
                            if (pct != last) {
                                last = pct;
                                final int p = pct;
                                H.post(new Runnable() { @Override public void run() { cb.on(p, null, null); } });
                            }
                        }
                    } finally {
                        try { in.close(); } catch (final Throwable ignored) {}
                        try { fo.close(); } catch (final Throwable ignored) {}
                    }
                    // With a known length, a stream that ends early counts as failure, so a
                    // truncated APK never gets reported as finished.
                    if (len > 0 && total < len) throw new Exception("short");
                    H.post(new Runnable() { @Override public void run() { cb.on(100, out, null); } });
                } catch (final Throwable e) {
                    // Removes whatever was written so install() cannot pick up a partial file.
                    out.delete();
                    H.post(new Runnable() {
                        @Override public void run() {
                            cb.on(0, null, "التنزيل وقف. حاول تاني بعد شوية");
                        }
                    });
                }
            }
        }, "watr-update-dl").start();
    }

    // ===== Installer =====

    static boolean canInstall(final Context c) {
        // Below API 26 there is no per-app permission to install packages, so the answer is true;
        // from 26 on the user's grant for this app is checked.
        try { return Build.VERSION.SDK_INT < 26 || c.getPackageManager().canRequestPackageInstalls(); }
        catch (final Throwable e) { return false; }
    }

    /**
     * Opens the system screen where the user can grant this package the permission that canInstall
     * checks.
     */
    static Intent permissionIntent(final Context c) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + c.getPackageName()));
    }

    /**
     * NEW_TASK is required because c may not be an Activity; a failure to open the page is
     * ignored.
     */
    static void openPage(final Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(PAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (final Throwable ignored) {}
    }

    /**
     * Requires apkFile to hold a complete APK from download(). Streams it into a full-install
     * session as "base.apk" and commits; the outcome arrives later at MainActivity with the action
     * set below. Any exception logs and opens the download page instead.
     */
    static void install(final Context c) {
        try {
            final PackageInstaller pi = c.getPackageManager().getPackageInstaller();
            final PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Only accept an APK for this app; the platform then requires the installed signing key.
            sp.setAppPackageName(c.getPackageName());
            final int id = pi.createSession(sp);
            final PackageInstaller.Session s = pi.openSession(id);
            final File apk = apkFile(c);
            final java.io.InputStream in = new java.io.FileInputStream(apk);
            // The declared length is the file's exact size, and the loop below writes the whole
            // file.
            final OutputStream os = s.openWrite("base.apk", 0, apk.length());
            try {
                final byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                // Flushes the written bytes to storage before the stream is closed and the session
                // committed.
                s.fsync(os);
            } finally {
                try { in.close(); } catch (final Throwable ignored) {}
                try { os.close(); } catch (final Throwable ignored) {}
            }
            final Intent done = new Intent(c, MainActivity.class)
                .setAction("com.example.watr.INSTALL_RESULT");
            // Using the session id as request code keeps each session's PendingIntent distinct;
            // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the intent.
            final android.app.PendingIntent p = android.app.PendingIntent.getActivity(c, id, done,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? android.app.PendingIntent.FLAG_MUTABLE : 0));
            s.commit(p.getIntentSender());
            // Releases this handle only; the committed install goes on.
            s.close();
        } catch (final Throwable e) {
            Log.w("install: " + e);
            openPage(c);
        }
    }
}
