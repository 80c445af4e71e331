// Stand-in for Minecraft's BlockAndTintGetter: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.Direction;

/** Blocks plus what drawing them needs: the face shade (light is not modelled). */
public interface BlockAndTintGetter extends BlockGetter {
    /** Vanilla's fixed face shading: up 1.0, down 0.5, north/south 0.8, east/west 0.6; 1.0 unshaded. */
    default float getShade(Direction side, boolean shade) {
        // Constant ambient light (Minecraft: 0.9) is ignored.
        if (!shade) return 1.0F;
        return switch (side) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }
}
