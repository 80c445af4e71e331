// Stand-in for Minecraft's LevelRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.AABB;

/** The world renderer: no meshes are built here; sections asked to rebuild are remembered. */
public class LevelRenderer {
    private final Set<Long> dirtySections = new LinkedHashSet<>();

    /** Sends the twelve edges of the box as lines. */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green,
            float blue, float alpha) {
        double[] x = {box.minX, box.maxX};
        double[] y = {box.minY, box.maxY};
        double[] z = {box.minZ, box.maxZ};
        PoseStack.Pose last = pose.last();
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                line(consumer, last, x[0], y[a], z[b], x[1], y[a], z[b], red, green, blue, alpha, 1, 0, 0);
                line(consumer, last, x[a], y[0], z[b], x[a], y[1], z[b], red, green, blue, alpha, 0, 1, 0);
                line(consumer, last, x[a], y[b], z[0], x[a], y[b], z[1], red, green, blue, alpha, 0, 0, 1);
            }
        }
    }

    private static void line(VertexConsumer consumer, PoseStack.Pose pose, double x0, double y0, double z0, double x1,
            double y1, double z1, float red, float green, float blue, float alpha, float nx, float ny, float nz) {
        consumer.addVertex(pose, (float) x0, (float) y0, (float) z0).setColor(red, green, blue, alpha).setNormal(pose, nx, ny, nz);
        consumer.addVertex(pose, (float) x1, (float) y1, (float) z1).setColor(red, green, blue, alpha).setNormal(pose, nx, ny, nz);
    }

    /** Light is not modelled: every place is fully lit. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // Always full bright in this stub; Minecraft packs the block and sky light found at the
        // position.
        return LightTexture.FULL_BRIGHT;
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** Stand-in: the sections marked for a rebuild since the last call, cleared. */
    public Set<Long> takeDirtySections() {
        Set<Long> out = new LinkedHashSet<>(dirtySections);
        dirtySections.clear();
        return out;
    }
}
