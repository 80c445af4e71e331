/*
 * Registers the mod's blocks and their block entity types under the fenralia namespace, using two
 * deferred registers that register attaches to the mod event bus. Cables and towers come from
 * small factories that set material colour, sound and strength for each family, and each block
 * also gets a plain block item in ModItems.ITEMS. Each block entity type is built lazily from the
 * block holders, so it names its blocks only when the registry actually creates it.
 */
package com.fenralia.content;

import com.fenralia.cable.CableBlock;
import com.fenralia.cable.CableBlockEntity;
import com.fenralia.cable.CableType;
import com.fenralia.tower.CollectorTowerBlockEntity;
import com.fenralia.tower.EnergyTowerBlockEntity;
import com.fenralia.tower.InfernalPedestalBlock;
import com.fenralia.tower.InfernalPedestalBlockEntity;
import com.fenralia.tower.InfernalTowerBlockEntity;
import com.fenralia.tower.TowerBlock;
import com.fenralia.tower.TowerType;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block registrations. */
public final class ModBlocks {

	private ModBlocks() {
	}

	/**
	 * Declared before the block fields because their initializers call cable, tower and register,
	 * which all use BLOCKS; declared later, it would still be null while the class initializes.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("fenralia");

	/**
	 * All four cables share one CableBlock class and differ only in the CableType given to it.
	 */
	public static final DeferredBlock<CableBlock> ITEM_CABLE = cable("item_cable", CableType.ITEM);

	public static final DeferredBlock<CableBlock> FLUID_CABLE = cable("fluid_cable", CableType.FLUID);

	public static final DeferredBlock<CableBlock> GAS_CABLE = cable("gas_cable", CableType.GAS);

	public static final DeferredBlock<CableBlock> UNIVERSAL_CABLE = cable("universal_cable", CableType.UNIVERSAL);

	/**
	 * The three towers likewise share TowerBlock and differ by TowerType, but each gets its own
	 * block entity type below.
	 */
	public static final DeferredBlock<TowerBlock> ENERGY_TOWER = tower("energy_tower", TowerType.ENERGY);

	public static final DeferredBlock<TowerBlock> COLLECTOR_TOWER = tower("collector_tower", TowerType.COLLECTOR);

	public static final DeferredBlock<TowerBlock> INFERNAL_TOWER = tower("infernal_tower", TowerType.INFERNAL);

	/** The pedestal is not a tower block, so it is registered on its own. */
	public static final DeferredBlock<InfernalPedestalBlock> INFERNAL_PEDESTAL = register("infernal_pedestal",
			() -> new InfernalPedestalBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
					.sound(SoundType.METAL).strength(3.5f, 6f).noOcclusion()));

	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister
			.create(Registries.BLOCK_ENTITY_TYPE, "fenralia");

	/**
	 * One block entity type serves all four cable blocks. The supplier calls get() on the block
	 * holders only when this type is registered, by which point the blocks exist. build(null)
	 * passes no data-fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CableBlockEntity>> CABLE_ENTITY = BLOCK_ENTITIES
			.register("cable", () -> BlockEntityType.Builder.of(CableBlockEntity::new, ITEM_CABLE.get(),
					FLUID_CABLE.get(), GAS_CABLE.get(), UNIVERSAL_CABLE.get()).build(null));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnergyTowerBlockEntity>> ENERGY_TOWER_ENTITY = BLOCK_ENTITIES
			.register("energy_tower",
					() -> BlockEntityType.Builder.of(EnergyTowerBlockEntity::new, ENERGY_TOWER.get()).build(null));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CollectorTowerBlockEntity>> COLLECTOR_TOWER_ENTITY = BLOCK_ENTITIES
			.register("collector_tower", () -> BlockEntityType.Builder
					.of(CollectorTowerBlockEntity::new, COLLECTOR_TOWER.get()).build(null));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InfernalTowerBlockEntity>> INFERNAL_TOWER_ENTITY = BLOCK_ENTITIES
			.register("infernal_tower",
					() -> BlockEntityType.Builder.of(InfernalTowerBlockEntity::new, INFERNAL_TOWER.get()).build(null));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InfernalPedestalBlockEntity>> INFERNAL_PEDESTAL_ENTITY = BLOCK_ENTITIES
			.register("infernal_pedestal", () -> BlockEntityType.Builder
					.of(InfernalPedestalBlockEntity::new, INFERNAL_PEDESTAL.get()).build(null));

	/**
	 * The holders above resolve only after both registers are attached here and the registry
	 * events have run.
	 */
	public static void register(IEventBus modEventBus) {
		BLOCKS.register(modEventBus);
		BLOCK_ENTITIES.register(modEventBus);
	}

	/**
	 * strength with one argument sets hardness and blast resistance both to 0.5, so cables break
	 * quickly; noOcclusion keeps neighbouring faces rendered around the thin cable.
	 */
	private static DeferredBlock<CableBlock> cable(String id, CableType type) {
		return register(id, () -> new CableBlock(type, BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
				.sound(SoundType.METAL).strength(0.5f).noOcclusion()));
	}

	/**
	 * Registers a block and a plain BlockItem for it in one step, so each block made this way also
	 * appears as an item and in the creative tab that lists ITEMS.
	 */
	private static <B extends Block> DeferredBlock<B> register(String id, Supplier<B> block) {
		DeferredBlock<B> holder = BLOCKS.register(id, block);
		ModItems.ITEMS.registerSimpleBlockItem(holder);
		return holder;
	}

	/**
	 * Towers get hardness 3.5 and blast resistance 6, and PushReaction.BLOCK stops pistons from
	 * moving them. The body does the same two registrations as register, inline.
	 */
	private static DeferredBlock<TowerBlock> tower(String id, TowerType type) {
		DeferredBlock<TowerBlock> holder = BLOCKS.register(id,
				() -> new TowerBlock(type,
						BlockBehaviour.Properties.of().mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3.5f, 6f)
								.pushReaction(PushReaction.BLOCK).noOcclusion()));
		ModItems.ITEMS.registerSimpleBlockItem(holder);
		return holder;
	}
}
