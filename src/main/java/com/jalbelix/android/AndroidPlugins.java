/*
 * Discovers installed AAP effect plugins, captures their parameters and saved state into rack
 * slots, and runs them on interleaved stereo audio. initialize must run first, because scan
 * returns nothing without a context and each Client is built from that shared context. Instance
 * connects to the plugin's service, then instantiates and prepares the native plugin. It requires
 * exactly two audio inputs and two audio outputs before restoring state, and process sends changed
 * parameters as UMP events before copying each channel through the plugin. Chain holds one
 * Instance per non-bypassed slot and runs them in rack order on the same buffer, and close
 * releases the plugin, then its client.
 */
package com.jalbelix.android;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.calvovex.ParameterInformation;
import org.calvovex.PluginInformation;
import org.calvovex.PortInformation;
import org.calvovex.hosting.AudioPluginClientBase;
import org.calvovex.hosting.AudioPluginHostHelper;
import org.calvovex.hosting.InstanceState;
import org.calvovex.hosting.NativeRemotePluginInstance;
import org.calvovex.hosting.PluginServiceConnection;

/** Loads Android Audio Plugin (AAP) effects for a plugin rack. */
final class AndroidPlugins {
  /**
   * Volatile so a context set on one thread is seen by the audio worker that later loads plugins.
   */
  static volatile Context context;
  /**
   * Keeps the application context rather than the one passed in, so this static field does not
   * hold an activity.
   */
  static void initialize(Context value) { context = value.getApplicationContext(); }
  static boolean supported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }
  static PluginInformation[] scan() {
    // An unsupported device or a missing context yields an empty list instead of an error.
    if (!supported() || context == null) return new PluginInformation[0];
    // Plugins without an id are dropped, as are those whose category equals "Instrument" in any
    // letter case; the rest are ordered by the key of derived category followed by display name.
    return Arrays.stream(AudioPluginHostHelper.queryAudioPlugins(context))
      .filter(information -> information.getPluginId() != null && !"Instrument".equalsIgnoreCase(information.getCategory()))
      .sorted(Comparator.comparing(
        // Sort by derived category, then by display name.
        information -> PluginRack.category(information.getDisplayName() + " " + information.getCategory()) +
          information.getDisplayName()))
      .toArray(PluginInformation[]::new);
  }
  /**
   * Searches a fresh scan each time and matches both package name and plugin id, so a plugin whose
   * app was removed surfaces as an IOException naming the slot.
   */
  static PluginInformation find(PluginRack.Slot slot) throws IOException {
    for (PluginInformation information : scan())
      if (slot.packageName.equals(information.getPackageName()) && slot.pluginId.equals(information.getPluginId())) return information;
    throw new IOException(slot.name + " is missing. Reinstall its compatible AAP app or bypass/remove this insert.");
  }
  /**
   * Loads the plugin without activating it (audioReady false) only to read its metadata; the
   * try-with-resources closes it before the slot is returned.
   */
  static PluginRack.Slot inspect(PluginInformation information) throws Exception {
    PluginRack.Slot slot = new PluginRack.Slot();
    slot.packageName = information.getPackageName();
    slot.pluginId = information.getPluginId();
    slot.name = information.getDisplayName();
    slot.category = PluginRack.category(information.getDisplayName() + " " + information.getCategory());
    try (Instance loaded = new Instance(slot, false)) {
      // At most 512 parameters are examined.
      for (int index = 0; index < Math.min(512, loaded.nativePlugin.getParameterCount()); index++) {
        ParameterInformation parameter = loaded.nativePlugin.getParameter(index);
        // Skips parameters whose range is not finite, is empty or is inverted, and ids outside 0
        // to 16383, because process masks ids to 14 bits; for example min 0 and max 0 is skipped
        // since max is not greater than min.
        if (!Double.isFinite(parameter.getMinimumValue()) || !Double.isFinite(parameter.getMaximumValue()) ||
            parameter.getMaximumValue() <= parameter.getMinimumValue() || parameter.getId() < 0 || parameter.getId() > 0x3fff) continue;
        PluginRack.Parameter captured = new PluginRack.Parameter();
        captured.id = parameter.getId();
        captured.name = parameter.getName();
        captured.min = parameter.getMinimumValue();
        captured.max = parameter.getMaximumValue();
        // The plugin's default becomes the slot's starting value.
        captured.value = parameter.getDefaultValue();
        slot.parameters.add(captured);
      }
      // Preserve complete plugin internals as encoded state.
      int stateSize = loaded.nativePlugin.getStateSize();
      // Missing state, or state over 1 MiB, leaves slot.state unchanged.
      if (stateSize > 0 && stateSize <= 1024 * 1024) {
        byte[] state = new byte[stateSize];
        loaded.nativePlugin.getState(state);
        // NO_WRAP keeps the string on one line; the constructor decodes it with DEFAULT, which
        // also accepts this form.
        slot.state = Base64.encodeToString(state, Base64.NO_WRAP);
      }
    }
    return slot;
  }

  /**
   * Owns one plugin client and native instance; close releases both and can run more than once,
   * because it nulls each field after releasing it.
   */
  static final class Instance implements AutoCloseable {
    final PluginRack.Slot slot;
    Client client;
    IBinder binder;
    NativeRemotePluginInstance nativePlugin;
    final ArrayList<Integer> inputs = new ArrayList<>();
    final ArrayList<Integer> outputs = new ArrayList<>();
    /**
     * Direct native-order scratch buffer of 4096 bytes, which is 1024 float samples, reused for
     * each channel; frames passed to process must fit in it.
     */
    final ByteBuffer channel = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
    /**
     * Holds exactly one 16-byte UMP packet of four ints.
     */
    final ByteBuffer midi = ByteBuffer.allocateDirect(Integer.BYTES * 4).order(ByteOrder.nativeOrder());
    /**
     * Last value sent for each parameter, indexed like slot.parameters.
     */
    double[] sent;
    /**
     * Set only after activate, so close calls deactivate only on a plugin that was activated.
     */
    boolean active;
    /**
     * audioReady decides whether the plugin is activated here; inspect passes false and Chain
     * passes true.
     */
    Instance(PluginRack.Slot requested, boolean audioReady) throws Exception {
      slot = requested;
      if (!supported()) throw new IOException("Added plugins require Android 10 or later.");
      // Refuse loading on the main thread.
      if (Looper.myLooper() == Looper.getMainLooper())
        throw new IOException("Plugin loading must run in the audio worker.");
      try {
        PluginInformation information = find(slot);
        // Client creation and its connection id are done under the class lock, so two threads
        // loading at once do not create clients concurrently.
        synchronized (AndroidPlugins.class) { client = new Client(); client.getServiceConnectionId(); }
        CompletableFuture<PluginServiceConnection> connection = new CompletableFuture<>();
        // connectToPluginService is a Kotlin suspend function: it either returns the connection
        // directly or returns COROUTINE_SUSPENDED and later calls resumeWith, and both paths
        // complete the same future.
        Object pending = client.connectToPluginService(slot.packageName, new Continuation<PluginServiceConnection>() {
          public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
          public void resumeWith(Object result) {
            // throwOnFailure rethrows a failed Result, so a failed connection completes the future
            // exceptionally.
            try { ResultKt.throwOnFailure(result); connection.complete((PluginServiceConnection) result); }
            catch (Throwable failure) { connection.completeExceptionally(failure); }
          }
        });
        if (pending != IntrinsicsKt.getCOROUTINE_SUSPENDED()) connection.complete((PluginServiceConnection) pending);
        // Waits at most ten seconds; a timeout or a failed connection throws, and the catch below
        // closes the partly built instance.
        binder = connection.get(10, TimeUnit.SECONDS).getBinder();
        nativePlugin = client.instantiateNativePlugin(information);
        nativePlugin.prepare(StudioMixer.BLOCK, StudioMixer.RATE, 8192);
        // Catches a plugin that died or reported ERROR during prepare before its ports are read.
        check();
        for (int port = 0; port < nativePlugin.getPortCount(); port++) {
          PortInformation portInformation = nativePlugin.getPort(port);
          // Content 1 is audio; direction 0 is input.
          if (portInformation.getContent() == 1) (portInformation.getDirection() == 0 ? inputs : outputs).add(port);
        }
        // Fail explicitly for multi-bus/instrument/mono-only plugins.
        if (inputs.size() != 2 || outputs.size() != 2) throw new IOException(slot.name + " does not expose a supported stereo effect layout.");
        // State is restored only after the layout check passes; slot.state must be non-null here.
        if (!slot.state.isEmpty()) nativePlugin.setState(Base64.decode(slot.state, Base64.DEFAULT));
        sent = new double[slot.parameters.size()];
        // NaN never compares equal to a finite value, so the first process call sends every
        // parameter.
        Arrays.fill(sent, Double.NaN);
        if (audioReady) { nativePlugin.activate(); active = true; }
        check();
      } catch (Throwable failure) {
        close();
        // Exceptions are rethrown unchanged; other Throwables, such as Errors, are wrapped in an
        // IOException.
        if (failure instanceof Exception) throw (Exception) failure;
        throw new IOException("Could not load " + slot.name, failure);
      }
    }
    /**
     * Called around each native step, so a crashed plugin process stops playback with a clear
     * message instead of producing silent output.
     */
    void check() throws IOException {
      if (!binder.isBinderAlive() || nativePlugin.getState() == InstanceState.ERROR)
        throw new IOException(slot.name + " stopped responding. Playback/export stopped; bypass or remove it to continue.");
    }
    /**
     * stereo is interleaved left/right, so frame f of channel c sits at index f*2+c, and the
     * processed audio overwrites it in place.
     */
    void process(float[] stereo, int frames) throws IOException {
      // A bypassed slot leaves the audio unchanged.
      if (slot.bypass) return;
      check();
      for (int index = 0; index < slot.parameters.size(); index++) {
        PluginRack.Parameter parameter = slot.parameters.get(index);
        double actual = parameter.value;
        // Only parameters whose value changed since the last send are transmitted.
        if (Double.compare(sent[index], actual) == 0) continue;
        // Maps the value into 0..1 and clamps it; for min 0, max 10 and value 2.5 this gives 0.25,
        // and value 12 clamps to 1.0.
        double normalized = Math.max(0.0, Math.min(1.0, (actual - parameter.min) / (parameter.max - parameter.min)));
        // Parameter change sent as a 4x32-bit UMP packet with a 32-bit normalized value.
        long value = (long) (normalized * 4294967295.0);
        midi.clear();
        // The id is masked to 14 bits and the value is scaled to the full unsigned 32-bit range:
        // 0.25 becomes 1073741823, while 1.0 becomes 4294967295, whose int cast is -1 with the
        // same bits.
        midi.putInt(0x5000007e).putInt(0x7f000000).putInt(parameter.id & 0x3fff).putInt((int) value);
        nativePlugin.addEventUmpInput(midi, 16);
        // Recorded only after the event is queued, so if queuing throws, the parameter is sent
        // again on the next block.
        sent[index] = actual;
      }
      for (int channelIndex = 0; channelIndex < 2; channelIndex++) {
        channel.clear();
        for (int frame = 0; frame < frames; frame++) channel.putFloat(stereo[frame * 2 + channelIndex]);
        // Both channels reuse one scratch buffer, filled with the frames of that channel just
        // before it is handed to its input port.
        nativePlugin.setPortBuffer(inputs.get(channelIndex), channel, frames * Float.BYTES);
      }
      nativePlugin.process(frames, 100_000_000L);
      check();
      for (int channelIndex = 0; channelIndex < 2; channelIndex++) {
        channel.clear();
        nativePlugin.getPortBuffer(outputs.get(channelIndex), channel, frames * Float.BYTES);
        check();
        for (int frame = 0; frame < frames; frame++) {
          // Reads by absolute index, so the buffer position left by getPortBuffer does not matter.
          float sample = channel.getFloat(frame * Float.BYTES);
          // NaN or infinite output stops processing with an error instead of passing invalid
          // samples on.
          if (!Float.isFinite(sample)) throw new IOException(slot.name + " produced invalid audio.");
          stereo[frame * 2 + channelIndex] = sample;
        }
      }
    }
    public void close() {
      // Deactivate comes before destroy; errors are ignored so that the client shutdown below
      // still runs.
      if (nativePlugin != null) { try { if (active) nativePlugin.deactivate(); nativePlugin.destroy(); } catch (Exception ignored) {} nativePlugin = null; }
      if (client != null) { try { client.shutdown(); } catch (Exception ignored) {} client = null; }
    }
  }

  static final class Chain implements AutoCloseable {
    final ArrayList<Instance> instances = new ArrayList<>();
    Chain(PluginRack rack) throws Exception {
      // Bypassed slots are not loaded at all. If a load fails, the instances already created are
      // closed before the error propagates, and the failing one has already closed itself.
      try { for (PluginRack.Slot slot : rack.slots) if (!slot.bypass) instances.add(new Instance(slot, true)); }
      catch (Exception error) { close(); throw error; }
    }
    /**
     * Each instance processes the output of the one before it, in the same array.
     */
    void process(float[] stereo, int frames) throws IOException { for (Instance instance : instances) instance.process(stereo, frames); }
    public void close() { for (Instance instance : instances) instance.close(); }
  }
  static final class Client extends AudioPluginClientBase {
    /**
     * Uses the static context, so initialize must have been called first.
     */
    Client() { super(context); }
    void shutdown() {
      // Iterates a copy of the connected-service list, disconnecting each service by package name,
      // and then disposes the client.
      for (PluginServiceConnection connection :
          new ArrayList<>(getServiceConnector().getConnectedServices()))
        disconnectPluginService(connection.getServiceInfo().getPackageName());
      dispose();
    }
  }
}
