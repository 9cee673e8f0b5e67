/* Stand-in for the Android Audio Plugin host library: one port; content 1 is audio, direction 0 input, 1 output. */
package org.calvovex;

public final class PortInformation {
    private final int content, direction;

    public PortInformation(int content, int direction) { this.content = content; this.direction = direction; }

    public int getContent() { return content; }
    public int getDirection() { return direction; }
}
