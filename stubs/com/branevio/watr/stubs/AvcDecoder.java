/*
 * Host stand-in for a device's H.264 decoder: Robolectric has no video decoder, so the player would
 * leave an H.264 track unselected. This registers a pass-through "video/avc" decoder with
 * Robolectric's codec list and codec shadow, so the real playback path selects the track, renders
 * its frames to the surface and reports its size.
 */
package com.branevio.watr.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

public final class AvcDecoder {
  private static final String NAME = "watr.avc.decoder";

  private AvcDecoder() {}

  public static void register() {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(false)
            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
            .build())
        .build());
    ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
        new ShadowMediaCodec.CodecConfig.Codec() {
          @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
        }));
    // media3 keeps the decoders it looked up in a static map.
    MediaCodecUtil.clearDecoderInfoCache();
  }
}
