/*
 * Derives drum material from a decoded stereo track. It splits the track into three band-limited
 * WAV stems, detects hit times from short-window loudness, rebuilds a lane by placing a one-shot
 * sample at each hit, and writes those hits as a one-track MIDI file. Audio is read through
 * PcmAudio.Reader in blocks at StudioMixer.RATE and written after PcmAudio.wavHeader as
 * interleaved 16-bit little-endian stereo. Both replace and midi take the onset list, which comes
 * out in ascending time order.
 */
package com.jalbelix.android;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

final class StudioDrums {
    /**
     * When all three stem files already exist they are returned as they are. Otherwise the audio
     * is streamed once in 1024-frame blocks and all three stems are written side by side, so 2500
     * frames become blocks of 1024, 1024 and 452.
     */
    static File[] split(PcmAudio audio, File workspace) throws Exception {
        var stems = new File[]{new File(workspace, "estimated-kick.wav"), new File(workspace, "estimated-snare.wav"),
                new File(workspace, "estimated-hats.wav")};
        if (Arrays.stream(stems).allMatch(File::isFile)) return stems;
        var outputs = new RandomAccessFile[3];
        try {
            try (var reader = new PcmAudio.Reader(audio)) {
                for (int i = 0; i < 3; i++) {
                    outputs[i] = new RandomAccessFile(stems[i], "rw");
                    outputs[i].setLength(0);
                    PcmAudio.wavHeader(outputs[i], (long) (audio.duration() * StudioMixer.RATE), StudioMixer.RATE);
                }
                // The buffer holds 1024 interleaved stereo frames. The low and mid arrays keep
                // per-channel filter state across blocks, so the filters don't restart at each
                // block boundary.
                float[] buffer = new float[1024 * 2], low = new float[2], mid = new float[2];
                // one-pole low-pass crossovers separating low, mid and high bands
                float lowAlpha = (float) (1 - Math.exp(-0.02564565431501872));
                float midAlpha = (float) (1 - Math.exp(-0.4986655005698084));
                long totalFrames = (long) (audio.duration() * StudioMixer.RATE);
                var pcm = new ByteBuffer[]{ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN),
                        ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN),
                        ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)};
                for (long position = 0; position < totalFrames; position += 1024) {
                    int frames = (int) Math.min(1024, totalFrames - position);
                    reader.read(buffer, position, frames, StudioMixer.RATE, 0);
                    for (var stem : pcm) stem.clear();
                    for (int i = 0; i < frames * 2; i++) {
                        int channel = i % 2;
                        float sample = buffer[i];
                        low[channel] += (sample - low[channel]) * lowAlpha;
                        mid[channel] += (sample - mid[channel]) * midAlpha;
                        // The kick stem gets the slow smoother, the snare stem the gap between the
                        // two smoothers, and the hats stem what lies above the fast one, so before
                        // clamping the three stems sum back to the input. Each value is clamped to
                        // [-1, 1] before scaling to 16 bits, so peaks saturate instead of
                        // wrapping.
                        pcm[0].putShort((short) (Math.max(-1, Math.min(1, low[channel])) * 32767));
                        pcm[1].putShort((short) (Math.max(-1, Math.min(1, mid[channel] - low[channel])) * 32767));
                        pcm[2].putShort((short) (Math.max(-1, Math.min(1, sample - mid[channel])) * 32767));
                    }
                    // Only frames * 4 bytes are written, so a short final block adds no leftover
                    // bytes from the block before it.
                    for (int i = 0; i < 3; i++) outputs[i].write(pcm[i].array(), 0, frames * 4);
                }
            }
        } catch (Exception e) {
            // Partial stems are deleted so that a later call doesn't take them as a complete
            // cached result.
            for (var stem : stems) stem.delete();
            throw e;
        } finally {
            for (var output : outputs) if (output != null) output.close();
        }
        return stems;
    }

    /**
     * The audio is scanned in 441-frame windows (882 interleaved floats). Each window's RMS level
     * is compared with a slow running envelope, and the window's start time in seconds is recorded
     * as a hit.
     */
    static ArrayList<Double> onsets(PcmAudio audio) throws Exception {
        var result = new ArrayList<Double>();
        try (var reader = new PcmAudio.Reader(audio)) {
            var buffer = new float[882];
            long total = (long) (audio.duration() * StudioMixer.RATE);
            double envelope = 0;
            // Starting at -1 second lets a hit be reported in the very first window.
            double last = -1;
            for (long position = 0; position < total; position += buffer.length / 2) {
                int frames = (int) Math.min(buffer.length / 2, total - position);
                reader.read(buffer, position, frames, StudioMixer.RATE, 0);
                double energy = 0;
                for (int i = 0; i < frames * 2; i++) energy += buffer[i] * buffer[i];
                double level = Math.sqrt(energy / (frames * 2));
                double time = position / (double) StudioMixer.RATE;
                // A hit needs a level above both the 0.018 floor and 1.8 times the envelope, and
                // must come more than 0.09 s after the previous hit. With an envelope of 0.02 the
                // bar is 0.036, so a level of 0.05 counts.
                if (level > Math.max(0.018, envelope * 1.8) && time - last > 0.09) {
                    result.add(time);
                    last = time;
                }
                // The envelope is updated after the test, so a loud window doesn't raise its own
                // threshold.
                envelope = envelope * 0.9 + level * 0.1;
            }
        }
        return result;
    }

    /**
     * The output is a new, uniquely named WAV as long as track.audio, holding one copy of the
     * sample at each onset found in track.original.
     */
    static File replace(StudioProject.Track track, File sample, File workspace) throws Exception {
        var replacement = PcmAudio.decode(sample, new File(workspace, "pcm"));
        if (replacement.duration() > 5) throw new IOException("Choose a one-shot sample shorter than 5 seconds");
        var source = PcmAudio.decode(track.original, new File(workspace, "pcm"));
        var onsets = onsets(source);
        if (onsets.isEmpty()) throw new IOException("No clear drum hits detected in this lane");
        var output = new File(workspace, "sample-" + UUID.randomUUID() + ".wav");
        long totalFrames = (long) (track.audio.duration() * StudioMixer.RATE);
        try (var out = new RandomAccessFile(output, "rw")) {
            try (var sampleReader = new PcmAudio.Reader(replacement)) {
                PcmAudio.wavHeader(out, totalFrames, StudioMixer.RATE);
                float[] transform = new float[1024 * 2], mix = new float[1024 * 2];
                ByteBuffer pcm = ByteBuffer.allocate(mix.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (long position = 0; position < totalFrames; position += 1024) {
                    int frames = (int) Math.min(1024, totalFrames - position);
                    Arrays.fill(mix, 0);
                    // Onsets are ascending, so the first hit that starts after this block ends
                    // stops the loop, and hits whose sample ended before the block are skipped. A
                    // 0.5 s sample hit at 2.0 s feeds only the blocks that overlap 2.0 to 2.5 s.
                    for (double hit : onsets) {
                        if (hit > (position + frames) / (double) StudioMixer.RATE) break;
                        if (replacement.duration() + hit < position / (double) StudioMixer.RATE) continue;
                        sampleReader.read(transform, position, frames, StudioMixer.RATE, hit);
                        for (int i = 0; i < frames * 2; i++) mix[i] += transform[i];
                    }
                    pcm.clear();
                    for (int i = 0; i < frames * 2; i++)
                        pcm.putShort((short) (Math.max(-1, Math.min(1, mix[i])) * 32767));
                    out.write(pcm.array(), 0, frames * 4);
                }
            }
        }
        return output;
    }

    /**
     * Encodes value as a MIDI variable-length quantity. The 7-bit groups are packed into an int
     * with the lowest group in the low byte and 0x80 set on all the others, then written low byte
     * first. For 200 the int becomes 0x4881 and the bytes written are 0x81 0x48. A value of zero
     * or less writes a single byte.
     */
    static void vlq(DataOutputStream out, int value) throws IOException {
        var bytes = value & 0x7f;
        while ((value >>= 7) > 0) bytes = (bytes << 8) | (value & 0x7f) | 0x80;
        while (true) {
            out.writeByte(bytes);
            if ((bytes & 0x80) == 0) break;
            bytes >>= 8;
        }
    }

    static File midi(StudioProject.Track track, File workspace) throws Exception {
        var hits = onsets(PcmAudio.decode(track.original, new File(workspace, "pcm")));
        var body = new ByteArrayOutputStream();
        var out = new DataOutputStream(body);
        out.write(new byte[]{});
        // General MIDI note 36, 38 or 42 is chosen by track name, and the status bytes 0x99 and
        // 0x89 put the notes on channel 10.
        int note = track.name.equals("KICK") ? 36 : track.name.equals("SNARE") ? 38 : 42;
        int lastTick = 0;
        for (double hit : hits) {
            // Hit time plus track.offset becomes ticks at 960 per second, and each delta counts
            // from the previous note-off 48 ticks later. Hits at 0.5 s and 1.0 s therefore give
            // deltas of 480 and 432.
            int tick = (int) Math.round((hit + track.offset) * 960);
            // The delta is clamped to zero so that a tick falling before the previous note-off, or
            // below zero through a negative offset, is never encoded as a negative delta.
            vlq(out, Math.max(0, tick - lastTick));
            out.write(new byte[]{(byte) 0x99, (byte) note, 100});
            vlq(out, 48);
            out.write(new byte[]{(byte) 0x89, (byte) note, 0});
            lastTick = tick + 48;
        }
        out.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        var midi = new File(workspace, track.name + "-estimated.mid");
        try (var file = new DataOutputStream(new FileOutputStream(midi))) {
            // The header chunk has length 6, format 0, one track and division 480, and
            // DataOutputStream writes it big-endian. The track length can be written only once the
            // body is complete.
            file.writeBytes("MThd");
            file.writeInt(6);
            file.writeShort(0);
            file.writeShort(1);
            file.writeShort(480);
            file.writeBytes("MTrk");
            file.writeInt(body.size());
            body.writeTo(file);
        }
        return midi;
    }

}
