// Stand-in for Mojang's ByteBufferBuilder: only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** A vertex byte buffer of a given starting capacity (nothing is written to it here). */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    /**
     * Frees nothing, unlike Minecraft, which frees the buffer's native memory.
     */
    @Override
    public void close() {
    }
}
