// Stand-in for Mojang's Transformation: only the members this mod calls.
package com.mojang.math;

import org.joml.Matrix4f;

/** An affine transform of model space. */
public final class Transformation {
    private final Matrix4f matrix;

    public Transformation(Matrix4f matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }
}
