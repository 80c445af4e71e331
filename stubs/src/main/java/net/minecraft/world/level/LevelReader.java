// Stand-in for Minecraft's LevelReader: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;

/** Read access to a world: blocks, loaded state and registries. */
public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    boolean hasChunkAt(BlockPos pos);

    HolderLookup.Provider registryAccess();
}
