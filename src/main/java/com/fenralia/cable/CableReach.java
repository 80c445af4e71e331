package com.fenralia.cable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/// How far a pulling cable side reaches out into its neighbour's block to meet its shape.
public final class CableReach {
/// Furthest distance into the neighbour that is measured; anything beyond counts as no reach.
private static final double MAX_REACH = 0.5;
/**
 * The collar sticks 2.5/16 of a block out of the cable side, so a reach of 2.5/16 or more leaves
 * depth 0 and the box lies wholly in the neighbour.
 */
private static final double COLLAR_DEPTH = 0.0625 * 2.5;
/// Cross-section bounds of the collar on the two axes other than the side's.
private static final double COLLAR_MIN = 0.5 - 0.1875;
private static final double COLLAR_MAX = 0.5 + 0.1875;
/// Reach is stored in units of 1/256 block, one byte per side.
private static final int UNITS = 256;

/// Per-side reach of static neighbour shapes, cached by block state.
private static final Map<BlockState, byte[]> BY_NEIGHBOUR = new ConcurrentHashMap<>();

private CableReach() {
}

/// Packs the reach of every pulling side into one long, one byte per side ordinal.
public static long reaches(BlockGetter level, BlockPos pos, BlockState state) {
    long reaches = 0;
    for (Direction side : Direction.values()) {
        if (state.getValue(CableBlock.connection(side)) != CableBlock.Connection.PULL) continue;
        // Reach is below 256 units, so it fits in eight bits; six sides take 48 of the long's 64
        // bits, and non-pulling sides stay 0.
        reaches |= (long) units(level, pos, side) << (side.ordinal() * 8);
    }
    return reaches;
}

/// The reach of one side, in blocks.
public static double reach(long reaches, Direction side) {
    // For example, a byte of 64 gives 64 / 256 = 0.25 blocks.
    return ((reaches >>> (side.ordinal() * 8)) & 0xFF) / (double) UNITS;
}

/// The collar box on the side, extended outward by the reach.
public static AABB collar(Direction side, double reach) {
    double depth = Math.max(COLLAR_DEPTH - reach, 0);
    boolean positive = side.getAxisDirection() == Direction.AxisDirection.POSITIVE;
    // On a positive side the box spans 1 - depth to 1 + reach; on a negative side it mirrors to
    // -reach to depth, in the cable's own block space.
    double min = positive ? 1 - depth : -reach;
    double max = positive ? 1 + reach : depth;
    return switch (side.getAxis()) {
        case X -> new AABB(min, COLLAR_MIN, COLLAR_MIN, max, COLLAR_MAX, COLLAR_MAX);
        case Y -> new AABB(COLLAR_MIN, min, COLLAR_MIN, COLLAR_MAX, max, COLLAR_MAX);
        case Z -> new AABB(COLLAR_MIN, COLLAR_MIN, min, COLLAR_MAX, COLLAR_MAX, max);
    };
}

private static int units(BlockGetter level, BlockPos pos, Direction side) {
    BlockPos neighbourPos = pos.relative(side);
    // Unloaded neighbours count as no reach rather than forcing a chunk load.
    if (level instanceof Level real && !real.isLoaded(neighbourPos)) return 0;
    BlockState neighbour = level.getBlockState(neighbourPos);
    if (neighbour.isAir() || neighbour.getBlock() instanceof CableBlock) {
        return 0;
    }
    if (!neighbour.getBlock().hasDynamicShape()) {
        // Measures every side once per state, so later lookups for any side of the same state hit
        // the cache.
        return BY_NEIGHBOUR.computeIfAbsent(neighbour, state -> measureAll(state.getShape(level, neighbourPos)))[side.ordinal()] & 0xFF;
    }
    // Dynamic shapes depend on more than the state, so they are measured each time.
    return measure(neighbour.getShape(level, neighbourPos), side);
}

private static byte[] measureAll(VoxelShape shape) {
    byte[] units = new byte[Direction.values().length];
    for (Direction side : Direction.values()) {
        // Results fit in a byte because measure returns at most 0.5 * 256 = 128; values of 128 and
        // up read back correctly through the & 0xFF mask.
        units[side.ordinal()] = (byte) measure(shape, side);
    }
    return units;
}

/// Distance from the shared face to the nearest box of the shape that crosses the collar, in units.
private static int measure(VoxelShape shape, Direction side) {
    Direction.Axis axis = side.getAxis();
    double nearest = Double.MAX_VALUE;
    for (AABB box : shape.toAabbs()) {
        if (crossesCollar(box, axis)) {
            // Distance from the face shared with the cable, measured in the neighbour's block
            // space: min on a positive side, 1 - max on a negative one.
            double start = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.min(axis) : 1 - box.max(axis);
            nearest = Math.min(nearest, start);
        }
    }
    // A box touching the face (0 or less) or further than half a block gives no reach; for example
    // 0.25 rounds to 64 units.
    return nearest <= 0 || nearest > MAX_REACH ? 0 : (int) Math.round(nearest * UNITS);
}

private static boolean crossesCollar(AABB box, Direction.Axis axis) {
    for (Direction.Axis other : Direction.Axis.values()) {
        if (other == axis) continue;
        // Boxes only touching the collar's edge do not count, because the checks use <= and >=.
        if (box.max(other) <= COLLAR_MIN || box.min(other) >= COLLAR_MAX) return false;
    }
    return true;
}
}
