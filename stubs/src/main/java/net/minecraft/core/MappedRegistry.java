// Stand-in for Minecraft's MappedRegistry: only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

/** A registry in memory: entries keep their registration order as raw ids. */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusiveHolders = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** A holder made before its value is registered (blocks and items make theirs in their constructor). */
    public Holder.Reference<T> createIntrusiveHolder(T value) {
        // Any registry can make intrusive holders in this stub, and a value already registered
        // gets its own holder back; Minecraft throws for a registry not built for intrusive
        // holders or one that is frozen.
        Holder.Reference<T> known = byValue.get(value);
        if (known != null) return known;
        return intrusiveHolders.computeIfAbsent(value, v -> new Holder.Reference<>(null, v));
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value, RegistrationInfo info) {
        if (byKey.containsKey(entryKey)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        // A value with no intrusive holder gets a fresh one in this stub; in Minecraft, a registry
        // with intrusive holders fails on such a value, and a frozen registry refuses the write,
        // which this stub never does.
        Holder.Reference<T> holder = intrusiveHolders.remove(value);
        if (holder == null) holder = new Holder.Reference<>(entryKey, value);
        else holder.bindKey(entryKey);
        holder.bindValue(value);
        toId.put(value, byId.size());
        byId.add(holder);
        byLocation.put(entryKey.location(), holder);
        byKey.put(entryKey, holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public boolean isEmpty() { return byKey.isEmpty(); }

    @Override
    public @Nullable ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(@Nullable T value) { return value == null ? IdMap.DEFAULT : toId.getOrDefault(value, IdMap.DEFAULT); }

    @Override
    public @Nullable T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    @Override
    public int size() { return byKey.size(); }

    @Override
    public @Nullable T get(@Nullable ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = entryKey == null ? null : byKey.get(entryKey);
        return holder == null ? null : holder.value();
    }

    @Override
    public @Nullable T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        byKey.forEach((k, h) -> out.put(k, h.value()));
        return Collections.unmodifiableSet(out.entrySet());
    }

    @Override
    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override
    public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) { return Optional.ofNullable(byKey.get(entryKey)); }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override
    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, HolderSet.Named::new);
    }

    @Override
    public Stream<TagKey<T>> getTagNames() { return List.copyOf(tags.keySet()).stream(); }

    @Override
    public void bindTag(TagKey<T> tag, List<Holder<T>> contents) {
        getOrCreateTag(tag).bind(contents);
        refreshHolderTags();
    }

    /** Each entry's holder learns the tags that list it. */
    private void refreshHolderTags() {
        Map<Holder.Reference<T>, Set<TagKey<T>>> by = new HashMap<>();
        for (HolderSet.Named<T> set : tags.values()) {
            for (Holder<T> holder : set.contents()) {
                Holder.Reference<T> ref = holder instanceof Holder.Reference<T> r ? r : byValue.get(holder.value());
                if (ref != null) by.computeIfAbsent(ref, r -> new HashSet<>()).add(set.key());
            }
        }
        for (Holder.Reference<T> ref : byId) ref.bindTags(by.getOrDefault(ref, Set.of()));
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
