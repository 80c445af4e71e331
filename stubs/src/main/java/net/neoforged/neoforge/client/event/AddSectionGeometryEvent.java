// Stand-in for NeoForge's AddSectionGeometryEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Posted when a section's mesh is rebuilt; renderers added here add geometry to it. */
public class AddSectionGeometryEvent extends Event {
    private final BlockPos sectionOrigin;
    private final Level level;

    public AddSectionGeometryEvent(BlockPos sectionOrigin, Level level) {
        this.sectionOrigin = sectionOrigin;
        this.level = level;
    }

    public BlockPos getSectionOrigin() {
        return sectionOrigin;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Empty here, so added renderers are never called; NeoForge runs each one when the section's
     * mesh is built.
     */
    public void addRenderer(AdditionalSectionRenderer renderer) {
    }

    @FunctionalInterface
    public interface AdditionalSectionRenderer {
        void render(SectionRenderingContext context);
    }

    /** What a section renderer draws with: the layer buffers, a pose at the section origin and the region. */
    public static final class SectionRenderingContext {
        private final Function<RenderType, VertexConsumer> getOrCreateLayer;
        private final BlockAndTintGetter region;
        private final PoseStack poseStack;

        public SectionRenderingContext(Function<RenderType, VertexConsumer> getOrCreateLayer, BlockAndTintGetter region,
                PoseStack poseStack) {
            this.getOrCreateLayer = getOrCreateLayer;
            this.region = region;
            this.poseStack = poseStack;
        }

        public VertexConsumer getOrCreateChunkBuffer(RenderType type) {
            return getOrCreateLayer.apply(type);
        }

        public PoseStack getPoseStack() {
            return poseStack;
        }

        public BlockAndTintGetter getRegion() {
            return region;
        }
    }
}
