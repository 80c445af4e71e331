// Stand-in for Minecraft's BlockGetter: only the members this mod calls.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Read access to blocks. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Walks the blocks along the segment and answers the first shape it enters, or a miss. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        if (dx != 0 || dy != 0 || dz != 0) {
            int x = floor(from.x), y = floor(from.y), z = floor(from.z);
            int endX = floor(to.x), endY = floor(to.y), endZ = floor(to.z);
            int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
            double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
            double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
            double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
            double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
            double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
            double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
            // This stub walks at most 65536 cells and then returns a miss, while Minecraft's
            // traversal continues to the end of the segment.
            for (int guard = 0; guard < 1 << 16; guard++) {
                BlockPos pos = new BlockPos(x, y, z);
                // This stub tests only the block shape at each cell, while Minecraft's clip also
                // tests the fluid there under the context's fluid mode and keeps the nearer of the
                // two hits.
                BlockHitResult hit = clipBlock(context, pos, from, to);
                if (hit != null) {
                    return hit;
                }
                if (x == endX && y == endY && z == endZ) {
                    break;
                }
                if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                    if (tMaxX > 1) break;
                    x += stepX;
                    tMaxX += tDeltaX;
                } else if (tMaxY <= tMaxZ) {
                    if (tMaxY > 1) break;
                    y += stepY;
                    tMaxY += tDeltaY;
                } else {
                    if (tMaxZ > 1) break;
                    z += stepZ;
                    tMaxZ += tDeltaZ;
                }
            }
        }
        return BlockHitResult.miss(to, nearest(from.x - to.x, from.y - to.y, from.z - to.z),
                new BlockPos(floor(to.x), floor(to.y), floor(to.z)));
    }

    private @Nullable BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        VoxelShape shape = context.getBlockShape(getBlockState(pos), this, pos);
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB part : shape.toAabbs()) {
            AABB box = part.move(pos);
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (hit.isPresent() && (best == null || hit.get().distanceToSqr(from) < best.distanceToSqr(from))) {
                best = hit.get();
                bestBox = box;
            }
        }
        if (best == null) {
            return null;
        }
        // This stub always passes false for the inside flag, while Minecraft's shape clip marks a
        // hit as inside when the ray starts within the shape.
        return new BlockHitResult(best, face(bestBox, best, to.x - from.x, to.y - from.y, to.z - from.z), pos, false);
    }

    /** The face of the box the hit point lies on, entered when travelling along the ray. */
    private static Direction face(AABB box, Vec3 hit, double dx, double dy, double dz) {
        double eps = 1.0E-7;
        if (dx > 0 && Math.abs(hit.x - box.minX) < eps) return Direction.WEST;
        if (dx < 0 && Math.abs(hit.x - box.maxX) < eps) return Direction.EAST;
        if (dy > 0 && Math.abs(hit.y - box.minY) < eps) return Direction.DOWN;
        if (dy < 0 && Math.abs(hit.y - box.maxY) < eps) return Direction.UP;
        if (dz > 0 && Math.abs(hit.z - box.minZ) < eps) return Direction.NORTH;
        if (dz < 0 && Math.abs(hit.z - box.maxZ) < eps) return Direction.SOUTH;
        return nearest(-dx, -dy, -dz);
    }

    private static Direction nearest(double x, double y, double z) {
        Direction best = Direction.NORTH;
        double most = Double.NEGATIVE_INFINITY;
        for (Direction d : Direction.values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
