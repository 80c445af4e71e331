// Stand-in for Minecraft's LevelAccessor: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.ticks.LevelTickAccess;

import org.jetbrains.annotations.Nullable;

/** A world as seen by block updates: blocks, ticks, server and randomness. */
public interface LevelAccessor extends LevelReader, LevelWriter {
    LevelTickAccess<Block> getBlockTicks();

    default void scheduleTick(BlockPos pos, Block block, int delay) {
        getBlockTicks().schedule(pos, block, getGameTime() + delay);
    }

    long getGameTime();

    @Nullable
    MinecraftServer getServer();
}
