/* Stand-in for the Android Audio Plugin host library: the connections a client holds. */
package org.calvovex.hosting;

import java.util.ArrayList;
import java.util.List;

public final class AudioPluginServiceConnector {
    final ArrayList<PluginServiceConnection> connected = new ArrayList<>();

    public List<PluginServiceConnection> getConnectedServices() { return connected; }
}
