/*
 * Turns an audio file into a cached raw PCM file and reads it back resampled. decode takes the
 * first audio track, runs it through MediaCodec and writes 16-bit little-endian interleaved
 * samples. Beside the samples it keeps a metadata file with rate and channel count, so a later
 * call with an unchanged source skips decoding. Each PcmAudio wraps such a file with its frame
 * count and a coarse peak overview, and a Reader streams frames from it as stereo floats at
 * another rate. wavHeader writes a stereo 16-bit WAV header.
 */
package com.jalbelix.android;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class PcmAudio {
    final File file; final int rate, channels; final long frames; final float[] peaks;

    PcmAudio(File file, int rate, int channels) throws IOException {
        // Frames come from the byte length at two bytes per sample per channel: 1,764,000 stereo
        // bytes make 441,000 frames, or 10 s at 44,100 Hz. A file shorter than one frame is
        // rejected.
        this.file = file; this.rate = rate; this.channels = channels; frames = file.length() / channels / 2; if (frames == 0) throw new IOException("Empty audio file");
        // Each of the 160 peaks scans only the first 1024 bytes at its bucket's start, across all
        // channels. The frame index is divided before scaling to bytes, so the seek lands on a
        // frame boundary: 441,000 stereo frames, bucket 1, gives frame 2756 and byte 11,024. Peaks
        // range from 0 to 1.
        peaks = new float[160]; try (RandomAccessFile input = new RandomAccessFile(file, "r")) { byte[] buffer = new byte[1024]; for (int bucket = 0; bucket < peaks.length; bucket++) { long start = frames * bucket / peaks.length * channels * 2; input.seek(start); int length = input.read(buffer); for (int offset = 0; offset + 1 < length; offset += 2) { short sample = (short) ((buffer[offset] & 255) | (buffer[offset + 1] << 8)); peaks[bucket] = Math.max(peaks[bucket], Math.abs(sample) / 32768f); } } }
    }

    double duration() { return frames / (double) rate; }

    static PcmAudio decode(File input, File directory) throws Exception {
        // The cache key changes whenever the source file's path, size or modification time changes.
        directory.mkdirs(); String key = Integer.toHexString(input.getCanonicalPath().hashCode()) + "-" + input.length() + "-" + input.lastModified(); File decoded = new File(directory, key + ".pcm"), info = new File(directory, key + ".meta");
        // A cache hit needs both files, and the metadata file holds the text rate,channels.
        if (decoded.isFile() && info.isFile()) { String[] parts = TextFiles.readString(info.toPath()).split(","); return new PcmAudio(decoded, Integer.parseInt(parts[0]), Integer.parseInt(parts[1])); }
        // Output goes to a .part file that is renamed only after end of stream, so a cancelled,
        // timed-out or failed decode leaves no .pcm, and finally deletes the partial file. Input
        // and output are polled in one loop with 10 ms timeouts. End of stream is queued once the
        // extractor runs dry, and the loop ends when the decoder echoes that flag. Rate, channels
        // and encoding are reread on each output format change. Float samples are clamped to ±1
        // and scaled by 32767, which halves the byte count, and the whole decode is capped at 120
        // s.
        File temporary = new File(decoded + ".part"); MediaExtractor extractor = new MediaExtractor(); MediaCodec codec = null; try { extractor.setDataSource(input.getAbsolutePath()); int track = -1; MediaFormat format = null; for (int index = 0; index < extractor.getTrackCount(); index++) { MediaFormat candidate = extractor.getTrackFormat(index); if (candidate.getString(MediaFormat.KEY_MIME).startsWith("audio/")) { track = index; format = candidate; break; } } if (track < 0) throw new IOException("No decodable audio in this file"); extractor.selectTrack(track); int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), sourceChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT); codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)); codec.configure(format, null, null, 0); codec.start(); boolean inputDone = false, outputDone = false; int encoding = AudioFormat.ENCODING_PCM_16BIT; long deadline = System.currentTimeMillis() + 120_000; MediaCodec.BufferInfo buffer = new MediaCodec.BufferInfo(); try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(temporary))) { while (!outputDone) { if (Thread.currentThread().isInterrupted()) throw new IOException("Decoding cancelled"); if (System.currentTimeMillis() > deadline) throw new IOException("Audio decoding timed out"); if (!inputDone) { int inputIndex = codec.dequeueInputBuffer(10_000); if (inputIndex >= 0) { ByteBuffer source = codec.getInputBuffer(inputIndex); int size = extractor.readSampleData(source, 0); if (size < 0) { codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; } else { codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0); extractor.advance(); } } } int outputIndex = codec.dequeueOutputBuffer(buffer, 10_000); if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { format = codec.getOutputFormat(); sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE); sourceChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT); encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING) ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT; if (sourceChannels > 2) throw new IOException("Import mono or stereo audio"); if (encoding != AudioFormat.ENCODING_PCM_16BIT && encoding != AudioFormat.ENCODING_PCM_FLOAT) throw new IOException("Unsupported PCM encoding"); } else if (outputIndex >= 0) { ByteBuffer source = codec.getOutputBuffer(outputIndex).order(ByteOrder.LITTLE_ENDIAN); source.position(buffer.offset); source.limit(buffer.offset + buffer.size); byte[] bytes; if (encoding == AudioFormat.ENCODING_PCM_FLOAT) { bytes = new byte[buffer.size / 2]; ByteBuffer target = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN); while (source.remaining() >= 4) target.putShort((short) (Math.max(-1, Math.min(1, source.getFloat())) * 32767)); } else { bytes = new byte[source.remaining()]; source.get(bytes); } output.write(bytes); outputDone = (buffer.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0; codec.releaseOutputBuffer(outputIndex, false); } } } if (!temporary.renameTo(decoded)) throw new IOException("Could not save decoded audio"); TextFiles.writeString(info.toPath(), sampleRate + "," + sourceChannels); return new PcmAudio(decoded, sampleRate, sourceChannels); } finally { extractor.release(); if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); } temporary.delete(); }
    }

    /**
     * Builds a 44-byte RIFF header for stereo 16-bit PCM, with block align 4 and byte rate rate*4.
     * It seeks to 0, so it can be called after the data is written. For example, 441,000 frames
     * give a data size of 1,764,000 and a RIFF size of 1,764,036.
     */
    static void wavHeader(RandomAccessFile output, long frames, int rate) throws IOException { ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN); header.put("RIFF".getBytes()).putInt((int) (36 + frames * 4)).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt((int) (frames * 4)); output.seek(0); output.write(header.array()); }

    static final class Reader implements AutoCloseable {
        /**
         * The byte buffer is reused across reads and only grows.
         */
        final PcmAudio audio; final RandomAccessFile input; byte[] bytes = new byte[32768];
        Reader(PcmAudio audio) throws IOException { this.audio = audio; input = new RandomAccessFile(audio.file, "r"); }
        /**
         * Fills output with interleaved stereo frames at outputRate, starting at timeline frame
         * firstFrame, for audio placed offsetSeconds into the timeline. start is the fractional
         * source frame: at 48,000 Hz out, a 44,100 Hz source, firstFrame 96,000 and offset 1 s, it
         * is 44,100. Three extra frames cover the interpolation neighbour and rounding. Frames
         * outside the source stay zero. Mono is copied to both channels, and the last loaded frame
         * repeats itself instead of interpolating.
         */
        void read(float[] output, long firstFrame, int frames, int outputRate, double offsetSeconds) throws IOException { Arrays.fill(output, 0f); double start = (firstFrame / (double) outputRate - offsetSeconds) * audio.rate; long basis = (long) Math.floor(start); int needed = (int) Math.ceil(frames * (double) audio.rate / outputRate) + 3; long first = Math.max(0, basis), last = Math.min(audio.frames, basis + needed); if (last <= first) return; int length = (int) (last - first) * audio.channels * 2; if (bytes.length < length) bytes = new byte[length]; input.seek(first * audio.channels * 2L); input.readFully(bytes, 0, length); for (int frame = 0; frame < frames; frame++) { double source = start + frame * (double) audio.rate / outputRate; long base = (long) Math.floor(source); if (base < first || base >= last) continue; double fraction = source - base; for (int channel = 0; channel < 2; channel++) { int channelInSource = Math.min(channel, audio.channels - 1); int offset = (int) (base - first) * audio.channels * 2 + channelInSource * 2; float current = (short) ((bytes[offset] & 255) | (bytes[offset + 1] << 8)) / 32768f; float next = base + 1 < last ? (short) ((bytes[offset + audio.channels * 2] & 255) | (bytes[offset + audio.channels * 2 + 1] << 8)) / 32768f : current; output[frame * 2 + channel] = (float) (current + (next - current) * fraction); } } }
        @Override public void close() throws IOException { input.close(); }
    }
}
