/*
 * Stand-in for the Android Audio Plugin host library. On a device the plugins are other apps; here
 * the stand-in hosts its own small set of stereo effects, listed under one package.
 */
package org.calvovex.hosting;

import android.content.Context;

import org.calvovex.ParameterInformation;
import org.calvovex.PluginInformation;

public final class AudioPluginHostHelper {
    public static final String PACKAGE = "org.calvovex.effects";

    private AudioPluginHostHelper() {}

    public static PluginInformation[] queryAudioPlugins(Context context) {
        return new PluginInformation[]{
            new PluginInformation(PACKAGE, "gain", "Stereo Gain", "Effect", new ParameterInformation(0, "Gain dB", -24, 24, 0)),
            new PluginInformation(PACKAGE, "lowpass", "Low-pass Filter", "Effect", new ParameterInformation(0, "Cutoff Hz", 100, 20000, 20000))
        };
    }
}
