// Stand-in for Minecraft's StreamEncoder: only the members this mod calls.
package net.minecraft.network.codec;

/** Writes a T into a buffer O. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
