// Stand-in for the phone's Mascot Capsule Micro3D v3 renderer, which no registry serves. It holds
// only what BoardScene calls, so the title scene runs; it renders nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    /**
     * Ignores the settings the real layout stores.
     */
    public final void setPerspective(int near, int far, int angle) {
    }

    public final void setCenter(int x, int y) {
    }

    public final void setAffineTrans(AffineTrans trans) {
    }
}
