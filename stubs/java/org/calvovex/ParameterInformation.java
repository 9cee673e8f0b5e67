/* Stand-in for the Android Audio Plugin host library: one parameter of a plugin. */
package org.calvovex;

public final class ParameterInformation {
    private final int id; private final String name; private final double minimum, maximum, defaultValue;

    public ParameterInformation(int id, String name, double minimum, double maximum, double defaultValue) {
        this.id = id; this.name = name; this.minimum = minimum; this.maximum = maximum; this.defaultValue = defaultValue;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public double getMinimumValue() { return minimum; }
    public double getMaximumValue() { return maximum; }
    public double getDefaultValue() { return defaultValue; }
}
