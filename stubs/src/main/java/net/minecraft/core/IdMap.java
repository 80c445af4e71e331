// Stand-in for Minecraft's IdMap: only the members this mod calls.
package net.minecraft.core;

import org.jetbrains.annotations.Nullable;

/** Values with dense int ids. */
public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;

    int getId(T value);

    @Nullable T byId(int id);

    default T byIdOrThrow(int id) {
        T value = byId(id);
        if (value == null) throw new IllegalArgumentException("No value with id " + id);
        return value;
    }

    int size();
}
