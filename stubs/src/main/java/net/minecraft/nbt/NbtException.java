// Stand-in for Minecraft's NbtException: only the members this mod calls.
package net.minecraft.nbt;

/** Reading NBT went past a limit. */
public class NbtException extends RuntimeException {
    public NbtException(String message) {
        super(message);
    }
}
