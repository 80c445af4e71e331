// Stand-in for Minecraft's BlackholeTickAccess: only the members this mod calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** The tick access of a client level: it schedules nothing. */
public final class BlackholeTickAccess {
    private BlackholeTickAccess() {
    }

    public static <T> LevelTickAccess<T> emptyLevelList() {
        return new LevelTickAccess<>() {
            @Override
            public void schedule(BlockPos pos, T type, long triggerTick) {
            }

            @Override
            public boolean hasScheduledTick(BlockPos pos, T type) {
                return false;
            }

            @Override
            public boolean willTickThisTick(BlockPos pos, T type) {
                return false;
            }

            @Override
            public int count() {
                return 0;
            }
        };
    }
}
