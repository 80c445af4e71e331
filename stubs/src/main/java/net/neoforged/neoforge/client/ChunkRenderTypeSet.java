// Stand-in for NeoForge's ChunkRenderTypeSet: only the members this mod calls.
package net.neoforged.neoforge.client;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

/** An immutable set of chunk render types (layers). */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());

    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = Collections.unmodifiableSet(types);
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return of(List.of(types));
    }

    public static ChunkRenderTypeSet of(Iterable<RenderType> types) {
        Set<RenderType> set = new LinkedHashSet<>();
        types.forEach(set::add);
        return new ChunkRenderTypeSet(set);
    }

    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        Set<RenderType> set = new LinkedHashSet<>();
        for (ChunkRenderTypeSet one : sets) set.addAll(one.types);
        return new ChunkRenderTypeSet(set);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    @Override
    public Iterator<RenderType> iterator() {
        // Iterates in the order the types were first added, and union keeps that order. NeoForge's
        // own set iterates in chunk layer order, whatever order it was given.
        return types.iterator();
    }
}
