/*
 * Takes over the block highlight for cables: it cancels the default outline and draws the edges of
 * only the part the player is aiming at. CableBlock supplies the targeted side and that part's
 * shape. The colour is the default one unless the main hand holds the wrench, in which case
 * modeColor picks it from that side's connection state.
 */
package com.fenralia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.fenralia.cable.CableBlock;
import com.fenralia.content.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

/**
 * Replaces the block outline on cables with the outline of the targeted part, coloured by its
 * mode while the wrench is held.
 */
final class CableOutline {
    /**
     * Packed ARGB colours as taken by setColor(int), with alpha in the top byte.
     */
    private static final int VANILLA = 0x66000000;
    private static final int IDLE = 0xCC55FF55;
    private static final int PULL = 0xCCFFAA00;

    private CableOutline() {}

    static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft.level;
        BlockHitResult hit = event.getTarget();
        BlockPos pos = hit.getBlockPos();
        if (level == null || !(level.getBlockState(pos).getBlock() instanceof CableBlock)) return;
        // Cancelled only after the cable check, so other blocks keep the normal outline.
        event.setCanceled(true);

        BlockState state = level.getBlockState(pos);
        Direction side = CableBlock.targetedSide(level, state, pos, hit.getLocation(), hit.getDirection());
        boolean wrench = minecraft.player != null
                && minecraft.player.getMainHandItem().is(ModItems.WRENCH.get());

        Vec3 camera = event.getCamera().getPosition();
        drawEdges(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.lines()),
                CableBlock.partShape(level, pos, state, side),
                pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z,
                wrench ? modeColor(level, pos, state, side) : VANILLA);
    }

    private static int modeColor(Level level, BlockPos pos, BlockState state, Direction side) {
        CableBlock.Connection connection = state.getValue(CableBlock.connection(side));
        // A pulling side gets PULL. A connected side counts as a block face, shown in IDLE, only
        // when the neighbour is not the same cable block. Every other case, cable-to-cable links
        // included, falls back to VANILLA.
        if (connection == CableBlock.Connection.PULL) return PULL;
        boolean blockFace = connection == CableBlock.Connection.CONNECTED
                && !level.getBlockState(pos.relative(side)).is(state.getBlock());
        return blockFace ? IDLE : VANILLA;
    }

    /** Draws every edge of the shape as a line, offset by x, y, z, in the given colour. */
    private static void drawEdges(PoseStack pose, VertexConsumer consumer, VoxelShape shape,
                                  double x, double y, double z, int color) {
        PoseStack.Pose last = pose.last();
        shape.forAllEdges((minX, minY, minZ, maxX, maxY, maxZ) -> {
            float dx = (float) (maxX - minX);
            float dy = (float) (maxY - minY);
            float dz = (float) (maxZ - minZ);
            // The lines render type takes each segment's unit direction as its normal, so the edge
            // vector is normalised here.
            float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= length;
            dy /= length;
            dz /= length;
            consumer.addVertex(last, (float) (minX + x), (float) (minY + y), (float) (minZ + z))
                    .setColor(color)
                    .setNormal(last, dx, dy, dz);
            consumer.addVertex(last, (float) (maxX + x), (float) (maxY + y), (float) (maxZ + z))
                    .setColor(color)
                    .setNormal(last, dx, dy, dz);
        });
    }
}
