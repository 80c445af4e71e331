// Stand-in for Minecraft's LightTexture: only the members this mod calls.
package net.minecraft.client.renderer;

/** Packed light values: block light in the low half, sky light in the high half. */
public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
