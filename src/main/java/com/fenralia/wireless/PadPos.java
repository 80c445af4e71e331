package com.fenralia.wireless;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A block position and the face a pad sits on. */
public record PadPos(BlockPos pos, Direction face) {
    public PadPos {
        // Keep an immutable copy of the position.
        pos = pos.immutable();
    }
}
