/*
 * Device stand-in: Robolectric's MediaExtractor knows only tracks handed to addTrack. This shadow
 * reads a 16-bit PCM WAV file's header and hands its samples on as one "audio/raw" track, which
 * Robolectric's MediaCodec passes through. Other files get no track, as an unknown format would.
 */
package com.jalbelix.android;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class WavExtractorShadow extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.remaining() >= 12 && wav.getInt(0) == 0x46464952 && wav.getInt(8) == 0x45564157) {
                int channels = 0, rate = 0, bits = 0;
                for (int at = 12; at + 8 <= wav.limit(); ) {
                    int id = wav.getInt(at), size = wav.getInt(at + 4);
                    if (id == 0x20746d66) { channels = wav.getShort(at + 10); rate = wav.getInt(at + 12); bits = wav.getShort(at + 22); }
                    else if (id == 0x61746164 && bits == 16 && channels > 0) {
                        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
                        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                        addTrack(DataSource.toDataSource(path), format, Arrays.copyOfRange(wav.array(), at + 8, Math.min(wav.limit(), at + 8 + size)));
                        break;
                    }
                    at += 8 + size + (size & 1);
                }
            }
        } catch (IOException ignored) {
            // An unreadable file gets no track.
        }
        super.setDataSource(path);
    }
}
