/*
 * Stand-in for the system's media store, which Robolectric lacks: a content provider for the
 * authority "media" that answers the audio and video collections from the files of one folder.
 * Each row is computed from its file: name, type by extension, size, date, path, and the duration
 * where the file's header gives it (WAV, MP4). query() runs the caller's projection, selection and
 * order in SQLite; openFile() opens the file for playback.
 */
package com.branevio.watr.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

public final class MediaStoreStub extends ContentProvider {
  private static File folder;

  /** Registers the provider for the authority "media", answering from the files of dir. */
  public static void serve(File dir) {
    folder = dir;
    Robolectric.setupContentProvider(MediaStoreStub.class, "media");
  }

  @Override public boolean onCreate() { return true; }

  /** The folder's media files in name order; a file's id is its place in this list, from 1. */
  private static File[] files() {
    File[] all = folder == null ? null : folder.listFiles();
    if (all == null) return new File[0];
    Arrays.sort(all);
    return all;
  }

  static String mime(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    String ext = n.substring(n.lastIndexOf('.') + 1);
    switch (ext) {
      case "mp3": return "audio/mpeg";
      case "wav": return "audio/x-wav";
      case "m4a": case "aac": return "audio/mp4";
      case "ogg": case "opus": return "audio/ogg";
      case "flac": return "audio/flac";
      case "mp4": case "m4v": return "video/mp4";
      case "mkv": return "video/x-matroska";
      case "webm": return "video/webm";
      case "3gp": return "video/3gpp";
      default: return null;
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    boolean video = uri.getPathSegments().contains("video");
    SQLiteDatabase db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, mime_type TEXT, _size INTEGER,"
        + " date_added INTEGER, _display_name TEXT, _data TEXT, duration INTEGER, is_music INTEGER)");
    File[] files = files();
    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      String name = f.getName(), mime = mime(name);
      if (mime == null || mime.startsWith("video/") != video) continue;
      ContentValues v = new ContentValues();
      v.put("_id", i + 1);
      v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
      v.put("mime_type", mime);
      v.put("_size", f.length());
      v.put("date_added", f.lastModified() / 1000);
      v.put("_display_name", name);
      v.put("_data", f.getAbsolutePath());
      v.put("duration", duration(f));
      v.put("is_music", video ? 0 : 1);
      db.insert("media", null, v);
    }
    try (Cursor c = db.query("media", projection, selection, args, null, null, order)) {
      MatrixCursor out = new MatrixCursor(c.getColumnNames());
      while (c.moveToNext()) {
        Object[] row = new Object[c.getColumnCount()];
        for (int j = 0; j < row.length; j++) row[j] = c.getType(j) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(j) : c.getString(j);
        out.addRow(row);
      }
      return out;
    } finally {
      db.close();
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    int id = Integer.parseInt(uri.getLastPathSegment());
    File[] files = files();
    if (id < 1 || id > files.length) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(files[id - 1], ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) { return null; }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

  /** Milliseconds from a WAV's byte rate and data size, or an MP4's movie header; 0 otherwise. */
  static long duration(File f) {
    try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
      byte[] head = new byte[12];
      in.readFully(head);
      String riff = new String(head, 0, 4, "US-ASCII"), ftyp = new String(head, 4, 4, "US-ASCII");
      if (riff.equals("RIFF")) return wav(in);
      if (ftyp.equals("ftyp")) { in.seek(0); return mp4(in, f.length()); }
    } catch (IOException ignored) {
    }
    return 0;
  }

  private static long wav(RandomAccessFile in) throws IOException {
    long byteRate = 0;
    while (in.getFilePointer() + 8 <= in.length()) {
      byte[] id = new byte[4];
      in.readFully(id);
      long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
      String name = new String(id, "US-ASCII");
      if (name.equals("fmt ")) {
        in.skipBytes(8);
        byteRate = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
        in.seek(in.getFilePointer() - 12 + size);
      } else if (name.equals("data")) {
        return byteRate > 0 ? size * 1000 / byteRate : 0;
      } else {
        in.seek(in.getFilePointer() + size + (size & 1));
      }
    }
    return 0;
  }

  /** Walks the boxes down to moov/mvhd: duration over timescale. */
  private static long mp4(RandomAccessFile in, long end) throws IOException {
    while (in.getFilePointer() + 8 <= end) {
      long start = in.getFilePointer();
      long size = in.readInt() & 0xFFFFFFFFL;
      byte[] type = new byte[4];
      in.readFully(type);
      String t = new String(type, "US-ASCII");
      if (size < 8) return 0;
      if (t.equals("moov")) { end = start + size; continue; }
      if (t.equals("mvhd")) {
        int version = in.readUnsignedByte();
        in.skipBytes(3 + (version == 1 ? 16 : 8));
        long scale = in.readInt() & 0xFFFFFFFFL;
        long dur = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
        return scale > 0 ? dur * 1000 / scale : 0;
      }
      in.seek(start + size);
    }
    return 0;
  }
}
