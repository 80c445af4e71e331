// Stand-in for Minecraft's Fluid: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;

public class Fluid {
    private final Holder.Reference<Fluid> builtInRegistryHolder = BuiltInRegistries.FLUID.createIntrusiveHolder(this);
    private final FluidState defaultFluidState;
    private final @Nullable ResourceLocation bucket;
    private final FluidType fluidType;

    /** A fluid whose bucket item is looked up by id when asked (null: no bucket). */
    protected Fluid(@Nullable ResourceLocation bucket, FluidType fluidType) {
        this.bucket = bucket;
        this.fluidType = fluidType;
        // Each fluid has this single state, with amount 0 for the empty fluid and 8 for all
        // others, unlike Minecraft, where flowing fluids have one state per level.
        this.defaultFluidState = new FluidState(this, isEmptyFluid() ? 0 : 8);
    }

    boolean isEmptyFluid() {
        return false;
    }

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    /** NeoForge: the fluid's physical properties (shared by the still and flowing forms). */
    public FluidType getFluidType() {
        return fluidType;
    }

    public boolean isSource(FluidState state) {
        return false;
    }

    public int getAmount(FluidState state) {
        return state.amount();
    }

    public Item getBucket() {
        Item item = bucket == null ? null : BuiltInRegistries.ITEM.get(bucket);
        return item == null ? Items.AIR : item;
    }

    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(this);
        return "Fluid{" + id + "}";
    }
}
