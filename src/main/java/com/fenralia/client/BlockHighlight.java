/*
 * Keeps one block position in static fields, set by show, and draws a through-wall outline box
 * around it in the level render stage after translucent blocks. On each frame the render handler
 * works out the display time left and clears the target once that time runs out. It hides the box
 * while the player is in another dimension, and fades the alpha in after show and out before
 * expiry. Logging out clears the target. Types builds its render types through RenderType's
 * protected factory.
 */
package com.fenralia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Draws an outline around one block, visible through walls, for a few seconds, fading in and out.
 */
public final class BlockHighlight {
    /**
     * Display time of five seconds, counted from the later of the show call and the last frame
     * with a screen open.
     */
    private static final long SHOWN_NANOS = 5_000_000_000L;
    /**
     * Length of each fade: alpha ramps up over the first 0.4 s after show and down over the last
     * 0.4 s before expiry.
     */
    private static final long FADE_NANOS = 400_000_000L;
    private static final float RED = 0.30980393f, GREEN = 0.81960785f, BLUE = 0.9098039f;

    private static @Nullable ResourceKey<Level> dimension;
    private static @Nullable BlockPos pos;
    /**
     * Time of the last show call; only the fade-in uses it, so closing a screen does not fade the
     * box in again.
     */
    private static long asked;
    /** When a screen was last open; the outline lasts {@link #SHOWN_NANOS} from then, so time
     *  spent in a screen does not use it up. */
    private static long covered;

    private BlockHighlight() {}

    public static void show(ResourceKey<Level> dimension, BlockPos pos) {
        BlockHighlight.dimension = dimension;
        // Stored through immutable() so that a mutable position passed in cannot later move the
        // outline.
        BlockHighlight.pos = pos.immutable();
        BlockHighlight.asked = System.nanoTime();
        covered = BlockHighlight.asked;
    }

    static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || pos == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.nanoTime();
        // While a screen is open, covered follows the clock and left stays at the full five
        // seconds. For example, shown at 0 s with a screen open until 3 s, the box has 4 s left at
        // 4 s.
        if (minecraft.screen != null) covered = now;
        long left = SHOWN_NANOS - (now - covered);
        // Expiry is checked before the dimension, so time keeps running while the player is in
        // another dimension.
        if (left <= 0) {
            pos = null;
            return;
        }

        // In another dimension the outline is only hidden, not cleared.
        if (minecraft.level == null || !minecraft.level.dimension().equals(dimension)) return;

        // Alpha is the smaller of elapsed and remaining time divided by the fade length, capped at
        // 1: 0.1 s after show it is 0.25, and with 0.2 s left it is 0.5.
        float alpha = Math.min(1, Math.min(now - asked, left) / (float) FADE_NANOS);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The box is built in world coordinates, so the pose is shifted by the camera position.
        pose.translate(-camera.x, -camera.y, -camera.z);
        // Drawn through walls. The buffer is the game's shared one, so the batch is flushed here.
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        LevelRenderer.renderLineBox(pose, buffers.getBuffer(Types.LINES_THROUGH_WALLS),
                new AABB(pos).inflate(0.02), RED, GREEN, BLUE, alpha);
        buffers.endBatch(Types.LINES_THROUGH_WALLS);
        pose.popPose();
    }

    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        pos = null;
    }

    static final class Types extends RenderType {
        /**
         * Lines of width 3 with no depth test, so they show through blocks, and colour-only
         * writes, so the depth buffer is left unchanged.
         */
        static final RenderType LINES_THROUGH_WALLS = create(
                "fenralia_lines_through_walls", DefaultVertexFormat.POSITION_COLOR_NORMAL,
                VertexFormat.Mode.LINES, 256, false, false, CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
                        .setLineState(new LineStateShard(OptionalDouble.of(3)))
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setWriteMaskState(COLOR_WRITE)
                        .setCullState(NO_CULL)
                        .setDepthTestState(NO_DEPTH_TEST)
                        .createCompositeState(false));

        static final RenderType GLOW = create(
                "fenralia_glow", DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                        .setWriteMaskState(COLOR_WRITE)
                        .setTransparencyState(LIGHTNING_TRANSPARENCY)
                        .setOutputState(WEATHER_TARGET)
                        .createCompositeState(false));

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                      boolean sorted, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sorted, setup, clear);
        }
    }
}
