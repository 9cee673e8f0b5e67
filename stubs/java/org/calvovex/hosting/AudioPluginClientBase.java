/*
 * Stand-in for the Android Audio Plugin host library: a client that connects to plugin packages
 * and instantiates their plugins. Only the stand-in's own package (AudioPluginHostHelper) serves.
 */
package org.calvovex.hosting;

import android.content.Context;
import android.os.Binder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.Continuation;

import org.calvovex.PluginInformation;

/**
 * Keeps each accepted connection in its connector's list, accepting only
 * AudioPluginHostHelper.PACKAGE; instantiating needs just some open connection, whatever its
 * package, and builds the instance in process.
 */
public abstract class AudioPluginClientBase {
    private static final AtomicInteger serial = new AtomicInteger();
    private final int serviceConnectionId = serial.incrementAndGet();
    private final AudioPluginServiceConnector connector = new AudioPluginServiceConnector();
    protected final Context applicationContext;

    protected AudioPluginClientBase(Context context) { applicationContext = context; }

    public int getServiceConnectionId() { return serviceConnectionId; }

    public AudioPluginServiceConnector getServiceConnector() { return connector; }

    /** Connects at once, so the result is returned without suspending. */
    public Object connectToPluginService(String packageName, Continuation<? super PluginServiceConnection> continuation) throws IOException {
        if (!AudioPluginHostHelper.PACKAGE.equals(packageName)) throw new IOException("No audio plugin service in " + packageName);
        PluginServiceConnection connection = new PluginServiceConnection(new PluginServiceInformation(packageName), new Binder());
        connector.connected.add(connection);
        return connection;
    }

    public void disconnectPluginService(String packageName) { connector.connected.removeIf(connection -> connection.getServiceInfo().getPackageName().equals(packageName)); }

    public NativeRemotePluginInstance instantiateNativePlugin(PluginInformation information) throws IOException {
        if (connector.connected.isEmpty()) throw new IOException("Not connected to " + information.getPackageName());
        return new NativeRemotePluginInstance(information);
    }

    public void dispose() { connector.connected.clear(); }
}
