// Stand-in for the phone's Mascot Capsule Micro3D v3 renderer, which no registry serves. It holds
// only what BoardScene calls, so the title scene runs; it renders nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
}
