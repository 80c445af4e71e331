/*
 * Identifies a resource by kind and registry id, with a flag that turns the id into a tag
 * reference. Concrete ids come from the item and fluid factories, and tag ids come from tag().
 * matches() tests an actual concrete id against this one. exists() and elements() query the
 * built-in registries, and chemicals go through MekanismChemicalTransfer only when
 * CableType.hasMekanism() holds. save()/load() carry the id to NBT, and STREAM_CODEC carries it
 * over the network.
 */
package com.fenralia.cable;

import com.fenralia.util.Enums;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** One resource family — an item, fluid, or Mekanism chemical — by registry id or tag id. */
public record ContentId(Kind kind, ResourceLocation id, boolean tag) {
    public enum Kind { ITEM, FLUID, CHEMICAL }

    /**
     * Writes kind, id and tag flag in that order and rebuilds through the canonical constructor.
     */
    public static final StreamCodec<ByteBuf, ContentId> STREAM_CODEC = StreamCodec.composite(
            Enums.codec(Kind.values()),
            ContentId::kind,
            ResourceLocation.STREAM_CODEC,
            ContentId::id,
            ByteBufCodecs.BOOL,
            ContentId::tag,
            ContentId::new);

    /**
     * Longest id text that load() accepts.
     */
    private static final int MAX_ID_LENGTH = 256;
    private static final ResourceKey<Registry<Object>> CHEMICALS = ResourceKey.createRegistryKey(
            ResourceLocation.fromNamespaceAndPath("mekanism", "chemical"));

    public ContentId(Kind kind, ResourceLocation id) {
        this(kind, id, false);
    }

    public static ContentId item(Item item) {
        return new ContentId(Kind.ITEM, BuiltInRegistries.ITEM.getKey(item));
    }

    public static ContentId item(ItemStack stack) {
        return item(stack.getItem());
    }

    public static ContentId fluid(Fluid fluid) {
        return new ContentId(Kind.FLUID, BuiltInRegistries.FLUID.getKey(fluid));
    }

    public static ContentId fluid(FluidStack stack) {
        return fluid(stack.getFluid());
    }

    public static ContentId tag(Kind kind, ResourceLocation id) {
        return new ContentId(kind, id, true);
    }

    /** Tag key for any tag-bearing kind. */
    public TagKey<?> tagKey() {
        // Meant for tag ids; a plain id still gets a tag key named after its own id.
        return switch (kind) {
            case ITEM -> TagKey.create(Registries.ITEM, id);
            case FLUID -> TagKey.create(Registries.FLUID, id);
            case CHEMICAL -> TagKey.create(CHEMICALS, id);
        };
    }

    /** Whether an actual, materialised resource is covered by this filter content. */
    public boolean matches(ContentId actual) {
        // A plain id matches only an equal record, so kind, id and flag must all agree; for
        // example, item minecraft:stone does not match a tag id of the same name.
        if (!tag) return equals(actual);
        // A tag never covers another tag or a resource of a different kind.
        if (actual.tag || actual.kind != kind) return false;
        return switch (kind) {
            case ITEM -> inTag(BuiltInRegistries.ITEM, Registries.ITEM, actual.id);
            case FLUID -> inTag(BuiltInRegistries.FLUID, Registries.FLUID, actual.id);
            // Without Mekanism, chemical tags never match.
            case CHEMICAL -> CableType.hasMekanism() && MekanismChemicalTransfer.inTag(actual.id, id);
        };
    }

    private <T> boolean inTag(Registry<T> registry, ResourceKey<? extends Registry<T>> key, ResourceLocation element) {
        // An element missing from the registry yields false instead of failing the lookup.
        return registry.getHolder(ResourceKey.create(key, element)).map(held -> held.is(TagKey.create(key, id))).orElse(false);
    }

    /** Whether this id or tag is registered; air and the empty fluid don't count. */
    public boolean exists() {
        // A plain id must be registered and must not be air or the empty fluid. A tag counts only
        // when the registry returns a named set for it.
        return switch (kind) {
            case ITEM -> tag
                    ? BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id)).isPresent()
                    : BuiltInRegistries.ITEM.containsKey(id) && BuiltInRegistries.ITEM.get(id) != Items.AIR;
            case FLUID -> tag
                    ? BuiltInRegistries.FLUID.getTag(TagKey.create(Registries.FLUID, id)).isPresent()
                    : BuiltInRegistries.FLUID.containsKey(id) && BuiltInRegistries.FLUID.get(id) != Fluids.EMPTY;
            case CHEMICAL -> CableType.hasMekanism() && MekanismChemicalTransfer.exists(id, tag);
        };
    }

    /** Concrete resources a tag filter could match; fluid tags list only source fluids. */
    public List<ContentId> elements() {
        // A plain id lists only itself.
        if (!tag) return List.of(this);
        return switch (kind) {
            case ITEM -> BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id)).map(set -> set.stream()
                            .map(holder -> item(holder.value())).toList())
                    .orElse(List.of());
            // Flowing variants fail the isSource check on their default state, so a tag holding a
            // still fluid and its flowing form lists only the still one.
            case FLUID -> BuiltInRegistries.FLUID.getTag(TagKey.create(Registries.FLUID, id)).map(set -> set.stream()
                            .map(Holder::value)
                            .filter(fluid -> fluid.isSource(fluid.defaultFluidState()))
                            .map(ContentId::fluid).toList())
                    .orElse(List.of());
            // Without Mekanism, chemical tags expand to nothing.
            case CHEMICAL -> CableType.hasMekanism() ? MekanismChemicalTransfer.tagElements(id) : List.of();
        };
    }

    public String text() {
        // For example, an item tag with id minecraft:logs gives "#minecraft:logs".
        return tag ? "#" + id : id.toString();
    }

    /**
     * Kind is stored in lower case, and the tag flag is written only when true; load() reads a
     * missing flag as false.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("kind", kind.name().toLowerCase(Locale.ROOT));
        tag.putString("id", id.toString());
        if (this.tag) tag.putBoolean("tag", true);
        return tag;
    }

    static @Nullable ContentId load(CompoundTag tag) {
        String text = tag.getString("id");
        // Overlong ids are rejected before parsing.
        ResourceLocation id = text.length() > MAX_ID_LENGTH ? null : ResourceLocation.tryParse(text);
        // Ids that fail to parse, or that are empty, yield null.
        if (id == null || text.isEmpty()) return null;
        // Kinds are compared ignoring case, so the saved lower-case name matches; an unknown or
        // missing kind yields null.
        for (Kind kind : Kind.values()) {
            if (kind.name().equalsIgnoreCase(tag.getString("kind"))) {
                return new ContentId(kind, id, tag.getBoolean("tag"));
            }
        }
        return null;
    }
}
