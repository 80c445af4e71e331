// Stand-in for Mojang's VertexConsumer: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;

/** Takes vertices for a render type's buffer; the stand-in buffers drop them. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        org.joml.Vector3f at = pose.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(at.x(), at.y(), at.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    default VertexConsumer setOverlay(int overlay) {
        return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int light) {
        return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f normal = pose.normal().transform(x, y, z, new org.joml.Vector3f());
        return setNormal(normal.x(), normal.y(), normal.z());
    }

    /** Adds the quad's four vertices with the given colour factors, light and overlay. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
            int light, int overlay) {
        // Unlike Minecraft, which also writes each vertex's texture coordinates and normal, this
        // stub sends only position, the given colour, overlay and light. It reads x, y, z from the
        // first three ints of each quarter of the array.
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        for (int i = 0; i + stride <= vertices.length && stride >= 3; i += stride) {
            addVertex(pose, Float.intBitsToFloat(vertices[i]), Float.intBitsToFloat(vertices[i + 1]),
                    Float.intBitsToFloat(vertices[i + 2]))
                    .setColor(red, green, blue, alpha).setOverlay(overlay).setLight(light);
        }
    }

    /** Stand-in: a consumer that takes every vertex and keeps nothing. */
    VertexConsumer NONE = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    };
}
