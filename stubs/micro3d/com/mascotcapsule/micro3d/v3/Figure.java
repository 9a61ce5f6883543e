// Stand-in for the phone's Mascot Capsule Micro3D v3 renderer, which no registry serves. It holds
// only what BoardScene calls, so the title scene runs; it renders nothing.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    /**
     * Parses no model, unlike the real Figure.
     */
    public Figure(byte[] data) {
    }

    public final void setTexture(Texture texture) {
    }

    public final void setPosture(ActionTable actions, int action, int frame) {
    }
}
