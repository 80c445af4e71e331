// Stand-in for Mojang's VertexFormat: only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** A named vertex layout. */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
