// Stand-in for NeoForge's IClientFluidTypeExtensions: only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** How a fluid looks on the client: its textures and tint. Water and lava have the vanilla look; others have none. */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    /**
     * This stub matches only vanilla water and lava and gives any other fluid DEFAULT, whereas
     * NeoForge returns the extensions registered for the fluid's FluidType.
     */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        if (fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER) return Vanilla.WATER;
        if (fluid == Fluids.LAVA || fluid == Fluids.FLOWING_LAVA) return Vanilla.LAVA;
        return DEFAULT;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    @Nullable
    default ResourceLocation getStillTexture() {
        return null;
    }

    default int getTintColor(FluidStack stack) {
        return getTintColor();
    }

    @Nullable
    default ResourceLocation getStillTexture(FluidStack stack) {
        return getStillTexture();
    }

    /** The vanilla fluids' looks. */
    record Vanilla(ResourceLocation still, ResourceLocation flowing, int tint) implements IClientFluidTypeExtensions {
        static final Vanilla WATER = new Vanilla(ResourceLocation.withDefaultNamespace("block/water_still"),
                ResourceLocation.withDefaultNamespace("block/water_flow"), 0xFF3F76E4);
        static final Vanilla LAVA = new Vanilla(ResourceLocation.withDefaultNamespace("block/lava_still"),
                ResourceLocation.withDefaultNamespace("block/lava_flow"), 0xFFFFFFFF);

        @Override
        public int getTintColor() {
            return tint;
        }

        @Override
        public ResourceLocation getStillTexture() {
            return still;
        }
    }
}
