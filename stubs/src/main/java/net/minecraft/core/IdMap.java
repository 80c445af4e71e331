// Stand-in for Minecraft's IdMap: only the members this mod calls.
package net.minecraft.core;

import org.jetbrains.annotations.Nullable;

/** Values with dense int ids. */
public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;

    int getId(T value);

    @Nullable T byId(int id);

    int size();
}
