/*
 * Builds a short description of a media item's container extension and codec for error messages.
 * It opens the item's uri with MediaExtractor and records the codec of the first video track and
 * of the first audio track, then joins the upper-cased extension with the video codec, or with the
 * audio codec if no video was found. A missing item or uri gives "", and an extraction failure
 * leaves both codecs unset, so only the extension appears.
 */
package com.branevio.watr;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;

final class Probe {
    private Probe() {}
    static String describe(Context ctx, Lib.Item it) {
        if (it == null || it.uri == null) return "";
        String ext = it.ext != null ? it.ext.toUpperCase() : "";
        String vc = null, ac = null;
        // The extractor is released in the finally block whether or not setDataSource or the track
        // scan throws.
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(ctx, it.uri, null);
            for (int i = 0; i < ex.getTrackCount(); i++) {
                String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (mime.startsWith("video/") && vc == null) vc = codecName(mime);
                else if (mime.startsWith("audio/") && ac == null) ac = codecName(mime);
            }
        } catch (Throwable ignored) {} finally { try { ex.release(); } catch (Throwable ignored) {} }
        StringBuilder s = new StringBuilder();
        if (!ext.isEmpty()) s.append("الملف ").append(ext);
        // Video wins over audio, and the wording changes depending on whether the extension prefix
        // was written.
        if (vc != null) s.append(s.length() > 0 ? " بفيديو " : "فيديو ").append(vc);
        else if (ac != null) s.append(s.length() > 0 ? " بصوت " : "صوت ").append(ac);
        return s.toString();
    }
    /**
     * Order matters: "eac3" must be tested before "ac3", and "mp4v" and "mpeg2" before the bare
     * "mpeg" check. The platform names AAC "audio/mp4a-latm". An unmatched MIME type is returned
     * unchanged.
     */
    static String codecName(String mime) {
        // Lower-casing makes the substring checks case-insensitive, and the first match wins:
        // "audio/mpeg" falls through to the final "mpeg" check and returns "MP3".
        String m = mime.toLowerCase();
        if (m.contains("hevc")) return "HEVC/H.265"; if (m.contains("avc")) return "H.264";
        if (m.contains("av01")) return "AV1"; if (m.contains("vp9")) return "VP9"; if (m.contains("vp8")) return "VP8";
        if (m.contains("mp4v")) return "MPEG-4"; if (m.contains("mpeg2")) return "MPEG-2";
        if (m.contains("eac3")) return "EAC3"; if (m.contains("ac3")) return "AC3"; if (m.contains("dts")) return "DTS";
        if (m.contains("truehd")) return "TrueHD"; if (m.contains("opus")) return "Opus"; if (m.contains("vorbis")) return "Vorbis";
        if (m.contains("flac")) return "FLAC"; if (m.contains("aac") || m.contains("mp4a")) return "AAC"; if (m.contains("mpeg")) return "MP3";
        if (m.contains("pcm") || m.contains("raw")) return "PCM";
        return mime;
    }
}
