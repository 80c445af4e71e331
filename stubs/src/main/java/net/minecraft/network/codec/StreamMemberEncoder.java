// Stand-in for Minecraft's StreamMemberEncoder: only the members this mod calls.
package net.minecraft.network.codec;

/** Writes a T into a buffer O, as a method of the value (value first). */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
