/* Stand-in for the Android Audio Plugin host library: the life cycle of a plugin instance. */
package org.calvovex.hosting;

public enum InstanceState { UNPREPARED, INACTIVE, ACTIVE, DESTROYED, ERROR }
