/*
 * Pairs a ContentId with a lazily built compound of the resource's data components. The item and
 * fluid factories put the encoding into a supplier that captures the stack and the registries, and
 * data() runs it on first use and caches the result. A candidate made from a bare ContentId has
 * empty data.
 */
package com.fenralia.cable;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** One resource offered to a filter; its component data is encoded only when asked for. */
public final class Candidate {
    private final ContentId content;
    private final Supplier<CompoundTag> dataSource;
    /**
     * Null until data() first runs, then the cached compound.
     */
    private @Nullable CompoundTag data;

    private Candidate(ContentId content, Supplier<CompoundTag> dataSource) {
        this.content = content;
        this.dataSource = dataSource;
    }

    public static Candidate of(ItemStack stack, HolderLookup.Provider registries) {
        // The stack is captured by reference, so any change made to it before the first data()
        // call appears in the encoded result.
        return new Candidate(ContentId.item(stack), () -> encode(stack.getComponents(), registries));
    }

    public static Candidate of(FluidStack stack, HolderLookup.Provider registries) {
        return new Candidate(ContentId.fluid(stack), () -> encode(stack.getComponents(), registries));
    }

    public static Candidate of(ContentId content) {
        return new Candidate(content, CompoundTag::new);
    }

    public ContentId content() {
        return content;
    }

    /** Resource data, encoded on first use. */
    public CompoundTag data() {
        // Neither supplier returns null, because encode falls back to an empty tag, so the
        // supplier runs at most once per candidate.
        if (data == null) data = dataSource.get();
        return data;
    }

    public static CompoundTag encode(DataComponentMap components, HolderLookup.Provider registries) {
        // Encodes through registry-aware NBT ops; a failed encoding has no result and so becomes
        // an empty compound.
        return compound(DataComponentMap.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), components)
                .result());
    }

    private static CompoundTag compound(Optional<Tag> tag) {
        // An absent result or a non-compound tag both become a fresh empty CompoundTag.
        return tag.filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast).orElseGet(CompoundTag::new);
    }
}
