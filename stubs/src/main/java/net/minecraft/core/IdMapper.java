// Stand-in for Minecraft's IdMapper: only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.jetbrains.annotations.Nullable;

/** A growing list of values with an id per value (identity). */
public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private int nextId;

    public IdMapper() {}

    public IdMapper(int expectedSize) {}

    public void addMapping(T value, int id) {
        toId.put(value, id);
        while (byId.size() <= id) byId.add(null);
        byId.set(id, value);
        if (nextId <= id) nextId = id + 1;
    }

    public void add(T value) { addMapping(value, nextId); }

    @Override
    public int getId(T value) { return toId.getOrDefault(value, DEFAULT); }

    @Override
    public @Nullable T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    @Override
    public Iterator<T> iterator() { return byId.stream().filter(Objects::nonNull).iterator(); }

    public boolean contains(int id) { return byId(id) != null; }

    @Override
    public int size() { return toId.size(); }
}
