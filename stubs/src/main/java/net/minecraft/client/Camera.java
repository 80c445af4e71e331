// Stand-in for Minecraft's Camera: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the view is drawn from; the host puts it at the local player's eyes. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
