// Stand-in for Minecraft's LevelTickAccess: only the members this mod calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** Scheduled ticks of one kind (blocks) in a level. */
public interface LevelTickAccess<T> {
    /** Schedules a tick of the type at the position for the given game time, unless one is pending. */
    void schedule(BlockPos pos, T type, long triggerTick);

    boolean hasScheduledTick(BlockPos pos, T type);

    int count();
}
