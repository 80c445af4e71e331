// Stand-in for Mojang's RenderSystem: only the members this mod calls.
package com.mojang.blaze3d.systems;

/** Render state: there is no renderer here, so these do nothing. */
public class RenderSystem {
    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }
}
