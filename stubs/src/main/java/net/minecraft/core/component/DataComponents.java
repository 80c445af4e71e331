// Stand-in for Minecraft's DataComponents: only the members this mod calls.
package net.minecraft.core.component;

import java.util.function.UnaryOperator;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** The vanilla component types the stand-in uses, registered under minecraft:. */
public class DataComponents {
    /**
     * Saved with plain Codec.INT here, so decoding accepts any int; Minecraft limits
     * max_stack_size to 1 through 99, max_damage to positive values and damage to non-negative
     * ones.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage",
            builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Rarity> RARITY = register("rarity",
            builder -> builder.persistent(Rarity.CODEC).networkSynchronized(Rarity.STREAM_CODEC));
    /** Transient here: enchantments are not saved by the stand-in. */
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", builder -> builder);
    /** A player head's profile (transient here). */
    public static final DataComponentType<net.minecraft.world.item.component.ResolvableProfile> PROFILE = register("profile", builder -> builder);

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", name),
                builder.apply(DataComponentType.builder()).build());
    }
}
