// Stand-in for the phone's Mascot Capsule Micro3D v3 renderer, which no registry serves. It holds
// only what BoardScene calls, so the title scene runs; it renders nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public final void bind(Graphics g) {
    }

    /**
     * Draws nothing; the real call renders the figure.
     */
    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public final void flush() {
    }

    public final void release(Graphics g) {
    }
}
