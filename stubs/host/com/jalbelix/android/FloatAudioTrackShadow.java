/*
 * Device stand-in: Robolectric's AudioTrack has no shadow for float writes. This one passes the
 * float samples on as their bytes to ShadowAudioTrack's byte write, so the playback head moves and
 * audio data listeners hear them.
 */
package com.jalbelix.android;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class FloatAudioTrackShadow extends ShadowAudioTrack {
    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats, int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInFloats * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asFloatBuffer().put(audioData, offsetInFloats, sizeInFloats);
        int written = native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking);
        return written < 0 ? written : written / Float.BYTES;
    }
}
