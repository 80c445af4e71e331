// Stand-in for NeoForge's FluidBucketWrapper: only the members this mod calls.
package net.neoforged.neoforge.fluids.capability.wrappers;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.Nullable;

/**
 * A bucket as a fluid container of exactly one bucket (1000 mB). Filled buckets are the items
 * that source fluids name as their bucket; the empty bucket is the item "minecraft:bucket" when
 * it is registered.
 */
public class FluidBucketWrapper implements IFluidHandlerItem {
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    /** The source fluid whose bucket is this item, or null. */
    @Nullable
    public static Fluid fluidOf(Item item) {
        return bucketFluids().get(item);
    }

    /** The filled bucket items with their fluids. */
    public static Map<Item, Fluid> bucketFluids() {
        Map<Item, Fluid> out = new IdentityHashMap<>();
        for (Fluid fluid : BuiltInRegistries.FLUID) {
            if (fluid == Fluids.EMPTY || !fluid.isSource(fluid.defaultFluidState())) continue;
            Item bucket = fluid.getBucket();
            if (bucket != Items.AIR) out.putIfAbsent(bucket, fluid);
        }
        return out;
    }

    /** The empty bucket item, or AIR when the game has none registered. */
    public static Item emptyBucket() {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("bucket"));
        return item == null ? Items.AIR : item;
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    public boolean canFillFluidType(FluidStack fluid) {
        return fluid.getFluid().getBucket() != Items.AIR && fluid.getFluid().isSource(fluid.getFluid().defaultFluidState());
    }

    public FluidStack getFluid() {
        Fluid fluid = fluidOf(container.getItem());
        return fluid == null ? FluidStack.EMPTY : new FluidStack(fluid, FluidType.BUCKET_VOLUME);
    }

    protected void setFluid(FluidStack fluid) {
        Item item = fluid.isEmpty() ? emptyBucket() : fluid.getFluid().getBucket();
        container = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return FluidType.BUCKET_VOLUME;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // This stub fills only the registered empty bucket item, one at a time. NeoForge does not
        // check which item it is. It refuses only a milk bucket, a stack of more than one, or a
        // container that already reports a fluid.
        if (container.getCount() != 1 || container.getItem() != emptyBucket() || resource.getAmount() < FluidType.BUCKET_VOLUME
                || !getFluid().isEmpty() || !canFillFluidType(resource)) {
            return 0;
        }
        if (action.execute()) setFluid(resource);
        return FluidType.BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.getAmount() < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack held = getFluid();
        if (held.isEmpty() || !FluidStack.isSameFluidSameComponents(held, resource)) return FluidStack.EMPTY;
        if (action.execute()) setFluid(FluidStack.EMPTY);
        return held;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.getCount() != 1 || maxDrain < FluidType.BUCKET_VOLUME) return FluidStack.EMPTY;
        FluidStack held = getFluid();
        if (held.isEmpty()) return FluidStack.EMPTY;
        if (action.execute()) setFluid(FluidStack.EMPTY);
        return held;
    }
}
