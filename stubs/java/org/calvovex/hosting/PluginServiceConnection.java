/* Stand-in for the Android Audio Plugin host library: a connection to one plugin package's service. */
package org.calvovex.hosting;

import android.os.IBinder;

public final class PluginServiceConnection {
    private final PluginServiceInformation serviceInfo; private final IBinder binder;

    PluginServiceConnection(PluginServiceInformation serviceInfo, IBinder binder) { this.serviceInfo = serviceInfo; this.binder = binder; }

    public IBinder getBinder() { return binder; }
    public PluginServiceInformation getServiceInfo() { return serviceInfo; }
}
