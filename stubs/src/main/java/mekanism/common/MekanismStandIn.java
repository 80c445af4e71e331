// Stand-in for the Mekanism mod as the host loads it: two of its chemicals, a chemical tank block, and the tank's chemical handler.
package mekanism.common;

import java.util.Set;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalBuilder;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/** What Mekanism registers that the mod's chemical transfers meet: chemicals, and a block holding them. */
public final class MekanismStandIn {
    private static final String MODID = MekanismAPI.MEKANISM_MODID;
    private static final DeferredRegister<Chemical> CHEMICALS = DeferredRegister.create(MekanismAPI.CHEMICAL_REGISTRY_NAME, MODID);
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    public static final DeferredHolder<Chemical, Chemical> HYDROGEN =
            CHEMICALS.register("hydrogen", () -> new Chemical(ChemicalBuilder.builder()));
    public static final DeferredHolder<Chemical, Chemical> OXYGEN =
            CHEMICALS.register("oxygen", () -> new Chemical(ChemicalBuilder.builder()));
    public static final DeferredBlock<ChemicalTankBlock> CHEMICAL_TANK =
            BLOCKS.register("chemical_tank", () -> new ChemicalTankBlock(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChemicalTankBlockEntity>> CHEMICAL_TANK_ENTITY =
            BLOCK_ENTITY_TYPES.register("chemical_tank",
                    () -> new BlockEntityType<>(ChemicalTankBlockEntity::new, Set.of(CHEMICAL_TANK.get()), null));
    /** Mekanism's chemical handler of blocks, asked with the side it is reached from. */
    private static final BlockCapability<IChemicalHandler, @Nullable Direction> CHEMICAL_HANDLER =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath(MODID, "chemical_handler"), IChemicalHandler.class);

    private MekanismStandIn() {
    }

    /** Loads the mod as the game does: listed as loaded, its registers and capabilities on the mod bus. */
    public static void load(IEventBus modBus) {
        ModList.get().addContainer(new ModContainer(MODID, modBus));
        CHEMICALS.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        // The tank answers on every side, and with no side.
        modBus.addListener(RegisterCapabilitiesEvent.class, event ->
                event.registerBlockEntity(CHEMICAL_HANDLER, CHEMICAL_TANK_ENTITY.get(), (tank, side) -> tank));
    }
}
