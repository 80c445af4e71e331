// Stand-in for NeoForge's QuadTransformers: only the members this mod calls.
package net.neoforged.neoforge.client.model;

import com.mojang.math.Transformation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class QuadTransformers {
    private QuadTransformers() {
    }

    /** Moves every vertex position of a quad by the transformation. */
    public static IQuadTransformer applying(Transformation transform) {
        Matrix4f matrix = transform.getMatrix();
        // This stub moves only positions; NeoForge's version also transforms each vertex's normal.
        return quad -> {
            int[] vertices = quad.getVertices();
            Vector3f at = new Vector3f();
            for (int i = 0; i + IQuadTransformer.STRIDE <= vertices.length; i += IQuadTransformer.STRIDE) {
                int p = i + IQuadTransformer.POSITION;
                at.set(Float.intBitsToFloat(vertices[p]), Float.intBitsToFloat(vertices[p + 1]), Float.intBitsToFloat(vertices[p + 2]));
                matrix.transformPosition(at);
                vertices[p] = Float.floatToRawIntBits(at.x());
                vertices[p + 1] = Float.floatToRawIntBits(at.y());
                vertices[p + 2] = Float.floatToRawIntBits(at.z());
            }
        };
    }
}
