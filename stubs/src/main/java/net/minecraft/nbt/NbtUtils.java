// Stand-in for Minecraft's NbtUtils: only the members this mod calls.
package net.minecraft.nbt;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** NBT helpers: UUIDs as four ints, and partial comparison. */
public final class NbtUtils {
    private NbtUtils() {
    }

    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array))
            throw new IllegalArgumentException("Expected UUID-Tag to be of type INT_ARRAY, but found " + (tag == null ? "null" : tag.getId()) + ".");
        int[] v = array.getAsIntArray();
        if (v.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + v.length + ".");
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /**
     * Whether {@code expected} is found in {@code actual}: equal, or with {@code partial}, every
     * key of an expected compound matches in the actual one and every element of an expected
     * list matches some element of the actual one. A null expectation always matches.
     */
    public static boolean compareNbt(@Nullable Tag expected, @Nullable Tag actual, boolean partial) {
        if (expected == actual || expected == null) return true;
        if (actual == null || expected.getClass() != actual.getClass()) return false;
        if (expected instanceof CompoundTag e) {
            CompoundTag a = (CompoundTag) actual;
            // With the flag off, this stub demands equal sizes. Minecraft lets a compound with
            // extra keys match whatever the flag is.
            if (!partial && e.size() != a.size()) return false;
            for (String key : e.getAllKeys()) {
                if (!compareNbt(e.get(key), a.get(key), partial)) return false;
            }
            return true;
        }
        if (expected instanceof ListTag e && partial) {
            ListTag a = (ListTag) actual;
            if (e.isEmpty()) return a.isEmpty();
            for (Tag want : e) {
                boolean found = false;
                for (Tag have : a) {
                    if (compareNbt(want, have, true)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        return expected.equals(actual);
    }
}
