// Stand-in for Minecraft's SectionPos: only the members this mod calls.
package net.minecraft.core;

/** 16-block section coordinates. */
public class SectionPos {
    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static int blockToSectionCoord(double block) { return (int) Math.floor(block) >> 4; }

    /** A section's coordinates packed into one long (x 22 bits, z 22 bits, y 20 bits). */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
}
