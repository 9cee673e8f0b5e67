/*
 * Stand-in for the Android Audio Plugin host library: one plugin instance, running in process. Ports
 * 0 and 1 take the left and right input, 2 and 3 give the output. Parameter changes arrive as UMP
 * packets (message type 5, the value as a 32-bit fraction of the parameter's range); the state is
 * the parameter values. Two real effects: "gain" scales by a gain in dB, "lowpass" is a one-pole
 * low-pass filter at a cutoff in Hz.
 */
package org.calvovex.hosting;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.calvovex.ParameterInformation;
import org.calvovex.PluginInformation;
import org.calvovex.PortInformation;

public final class NativeRemotePluginInstance {
    private static final PortInformation[] PORTS = {new PortInformation(1, 0), new PortInformation(1, 0), new PortInformation(1, 1), new PortInformation(1, 1)};
    private final String pluginId;
    private final ParameterInformation[] parameters;
    private final double[] values;
    private float[][] ports = new float[4][0];
    private final float[] filtered = new float[2];
    private int sampleRate = 44100;
    private InstanceState state = InstanceState.UNPREPARED;

    NativeRemotePluginInstance(PluginInformation information) {
        pluginId = information.getPluginId();
        parameters = information.parameters();
        values = new double[parameters.length];
        for (int index = 0; index < values.length; index++) values[index] = parameters[index].getDefaultValue();
    }

    public void prepare(int frames, int rate, int midiBufferSize) { sampleRate = rate; ports = new float[4][frames]; state = InstanceState.INACTIVE; }
    public void activate() { state = InstanceState.ACTIVE; }
    public void deactivate() { state = InstanceState.INACTIVE; }
    public void destroy() { state = InstanceState.DESTROYED; }
    public InstanceState getState() { return state; }

    public int getPortCount() { return PORTS.length; }
    public PortInformation getPort(int index) { return PORTS[index]; }
    public int getParameterCount() { return parameters.length; }
    public ParameterInformation getParameter(int index) { return parameters[index]; }

    public int getStateSize() { return values.length * Double.BYTES; }
    public void getState(byte[] target) { ByteBuffer buffer = ByteBuffer.wrap(target); for (double value : values) buffer.putDouble(value); }
    public void setState(byte[] source) throws IOException {
        if (source.length != getStateSize()) throw new IOException("State does not match " + pluginId);
        ByteBuffer buffer = ByteBuffer.wrap(source);
        for (int index = 0; index < values.length; index++) values[index] = buffer.getDouble();
    }

    /** Reads each 16-byte packet; a type 5 packet's third word names the parameter, the fourth holds its value. */
    public void addEventUmpInput(ByteBuffer events, int size) {
        for (int offset = 0; offset + 16 <= size; offset += 16) {
            if (events.getInt(offset) >>> 28 != 5) continue;
            int id = events.getInt(offset + 8) & 0x3fff;
            double fraction = (events.getInt(offset + 12) & 0xffffffffL) / 4294967295.0;
            for (int index = 0; index < parameters.length; index++)
                if (parameters[index].getId() == id)
                    values[index] = parameters[index].getMinimumValue() + fraction * (parameters[index].getMaximumValue() - parameters[index].getMinimumValue());
        }
    }

    public void setPortBuffer(int port, ByteBuffer buffer, int size) { for (int frame = 0; frame < size / Float.BYTES; frame++) ports[port][frame] = buffer.getFloat(frame * Float.BYTES); }
    public void getPortBuffer(int port, ByteBuffer buffer, int size) { for (int frame = 0; frame < size / Float.BYTES; frame++) buffer.putFloat(frame * Float.BYTES, ports[port][frame]); }

    public void process(int frames, long timeoutNanoseconds) {
        if (state != InstanceState.ACTIVE) return;
        float gain = (float) Math.pow(10, values[0] / 20), alpha = (float) (1 - Math.exp(-2 * Math.PI * values[0] / sampleRate));
        for (int channel = 0; channel < 2; channel++)
            for (int frame = 0; frame < frames; frame++) {
                float sample = ports[channel][frame];
                if (pluginId.equals("gain")) ports[channel + 2][frame] = sample * gain;
                else ports[channel + 2][frame] = filtered[channel] += alpha * (sample - filtered[channel]);
            }
    }
}
