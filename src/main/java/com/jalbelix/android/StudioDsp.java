/*
 * Processes interleaved stereo float buffers through a three-band EQ, an optional compressor, a
 * feedback echo and a short comb reverb, and then an optional hard limiter. A Settings object
 * drives this processing and converts to and from JSON. Filter, envelope and delay-line state live
 * in the instance and carry across calls, so each call continues from where the previous block
 * ended.
 */
package com.jalbelix.android;

import org.json.JSONException;
import org.json.JSONObject;

final class StudioDsp {
    /**
     * Fields are volatile so that a write made on one thread is seen by another thread reading
     * them. Only limiter starts true, threshold starts at -18 and ratio at 4, and the other floats
     * start at zero.
     */
    static final class Settings {
        PluginRack plugins = new PluginRack();
        volatile boolean bypass, compressor, limiter = true;
        volatile float low, mid, high, threshold = -18, ratio = 4, reverb, delay;

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("bypass", bypass).put("compressor", compressor).put("limiter", limiter)
                    .put("", low).put("mid", mid).put("high", high)
                    .put("threshold", threshold).put("ratio", ratio)
                    .put("reverb", reverb).put("delay", delay)
                    .put("plugins", plugins.json());
        }

        /**
         * A null object gives the defaults. When their keys are absent, limiter, threshold and
         * ratio keep their defaults.
         */
        static Settings from(JSONObject object) {
            var settings = new Settings();
            if (object == null) return settings;
            settings.plugins = PluginRack.from(object.optJSONArray("plugins"));
            settings.bypass = object.optBoolean("bypass");
            settings.compressor = object.optBoolean("compressor");
            settings.limiter = object.optBoolean("limiter", true);
            settings.low = (float) object.optDouble("");
            settings.mid = (float) object.optDouble("mid");
            settings.high = (float) object.optDouble("high");
            settings.threshold = (float) object.optDouble("threshold", -18);
            settings.ratio = (float) object.optDouble("ratio", 4);
            settings.reverb = (float) object.optDouble("reverb");
            settings.delay = (float) object.optDouble("delay");
            return settings;
        }
    }

    final int rate;
    final float low[] = new float[2], upper[] = new float[2], envelope[] = new float[2];
    final float[][] echo, room;
    int cursor, roomCursor;
    final float lowAlpha, upperAlpha;

    StudioDsp(int rate) {
        this.rate = rate;
        echo = new float[2][rate / 4];
        room = new float[2][(int) (rate * 0.071)];
        lowAlpha = (float) (1 - Math.exp(-753.9822368615503 / rate));
        upperAlpha = (float) (1 - Math.exp(-50265.48245743669 / rate));
    }

    void apply(float[] buffer, int frames, Settings settings) {
        applyStock(buffer, frames, settings);
        limit(buffer, frames, settings);
    }

    void applyStock(float[] buffer, int frames, Settings settings) {
        if (settings.bypass) return;
        // Decibel settings become linear gains via 10^(dB/20), so 6 dB gives about 2.0 and the
        // default -18 dB threshold about 0.126.
        float lowGain = (float) Math.pow(10, settings.low / 20);
        float midGain = (float) Math.pow(10, settings.mid / 20);
        float highGain = (float) Math.pow(10, settings.high / 20);
        float threshold = (float) Math.pow(10, settings.threshold / 20);
        // These are per-sample smoothing coefficients for a 5 ms attack and a 100 ms release.
        float attack = (float) Math.exp(-1 / (rate * 0.005));
        float release = (float) Math.exp(-1 / (rate * 0.100));
        for (int frame = 0, index = 0; frame < frames; frame++) {
            for (int channel = 0; channel < 2; channel++, index++) {
                float sample = buffer[index];
                low[channel] += lowAlpha * (sample - low[channel]);
                upper[channel] += upperAlpha * (sample - upper[channel]);
                // With all three gains at 1, the bands sum back to the input sample.
                float band = low[channel] * lowGain + (upper[channel] - low[channel]) * midGain
                        + (sample - upper[channel]) * highGain;
                if (settings.compressor) {
                    float magnitude = Math.abs(band);
                    envelope[channel] = magnitude > envelope[channel]
                            ? attack * envelope[channel] + (1 - attack) * magnitude
                            : release * envelope[channel] + (1 - release) * magnitude;
                    // Above the threshold the gain is (threshold/envelope)^(1 - 1/ratio), so ratio
                    // 4 with the envelope at twice the threshold gives 0.5^0.75, about 0.59. A
                    // ratio below 1 is treated as 1, which means no reduction.
                    if (envelope[channel] > threshold)
                        band = (float) (Math.pow(threshold / envelope[channel],
                                1 - 1 / Math.max(1f, settings.ratio)) * band);
                }
                float delayed = echo[channel][cursor];
                // The echo line feeds back 0.2 of itself and is mixed in at the delay percentage.
                echo[channel][cursor] = band + delayed * 0.2f;
                band += delayed * (settings.delay / 100);
                float reverb = room[channel][roomCursor];
                room[channel][roomCursor] = band + reverb * 0.55f;
                sample = band + reverb * (settings.reverb / 100);
                // Non-finite results are written to the buffer as silence.
                buffer[index] = Float.isFinite(sample) ? sample : 0;
            }
            // Both channels share one cursor per delay line, advanced once per frame.
            cursor = (cursor + 1) % echo[0].length;
            roomCursor = (roomCursor + 1) % room[0].length;
        }
    }

    static void limit(float[] buffer, int frames, Settings settings) {
        // Hard clips to ±0.98, skipped when bypassed or when the limiter is off.
        if (settings.bypass || !settings.limiter) return;
        for (int i = 0; i < frames * 2; i++)
            buffer[i] = Math.max(-0.98f, Math.min(0.98f, buffer[i]));
    }
}
