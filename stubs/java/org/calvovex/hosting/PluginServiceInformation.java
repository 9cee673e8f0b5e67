/* Stand-in for the Android Audio Plugin host library: the package that serves plugins. */
package org.calvovex.hosting;

public final class PluginServiceInformation {
    private final String packageName;

    PluginServiceInformation(String packageName) { this.packageName = packageName; }

    public String getPackageName() { return packageName; }
}
