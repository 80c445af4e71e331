// Stand-in for Minecraft's Fluids: only the fluids this mod names, registered into BuiltInRegistries.FLUID.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    private static final FluidType EMPTY_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air")) {
        @Override
        public boolean isAir() {
            return true;
        }
    };
    private static final FluidType WATER_TYPE = new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.water").density(1000));
    /**
     * Only the description and density are set, so the other fluid properties keep FluidType
     * defaults here, unlike NeoForge's own lava type, which also sets light, temperature and
     * viscosity.
     */
    private static final FluidType LAVA_TYPE = new FluidType(FluidType.Properties.create()
            .descriptionId("block.minecraft.lava").density(3000));

    public static final Fluid EMPTY = register("empty", new Fluid(null, EMPTY_TYPE) {
        @Override
        boolean isEmptyFluid() {
            return true;
        }
    });
    public static final FlowingFluid FLOWING_WATER = register("flowing_water",
            new FlowingFluid(false, id("water_bucket"), WATER_TYPE, () -> Fluids.WATER, () -> Blocks.WATER));
    public static final FlowingFluid WATER = register("water",
            new FlowingFluid(true, id("water_bucket"), WATER_TYPE, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava",
            new FlowingFluid(false, id("lava_bucket"), LAVA_TYPE, () -> Fluids.LAVA, () -> Blocks.LAVA));
    public static final FlowingFluid LAVA = register("lava",
            new FlowingFluid(true, id("lava_bucket"), LAVA_TYPE, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA));

    private Fluids() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, id(name), fluid);
    }
}
