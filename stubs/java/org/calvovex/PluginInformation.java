/*
 * Stand-in for the Android Audio Plugin host library (not served by any registry): one installed
 * plugin as the host lists it. The plugins themselves are the small effects in
 * hosting/NativeRemotePluginInstance.
 */
package org.calvovex;

public final class PluginInformation {
    private final String packageName, pluginId, displayName, category;
    final ParameterInformation[] parameters;

    public PluginInformation(String packageName, String pluginId, String displayName, String category, ParameterInformation... parameters) {
        this.packageName = packageName; this.pluginId = pluginId; this.displayName = displayName; this.category = category; this.parameters = parameters;
    }

    public String getPackageName() { return packageName; }
    public String getPluginId() { return pluginId; }
    public String getDisplayName() { return displayName; }
    public String getCategory() { return category; }
    public ParameterInformation[] parameters() { return parameters.clone(); }
}
