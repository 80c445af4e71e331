/*
 * Registers three item data component types under fenralia. Each has a persistent codec for saving
 * with the stack and a stream codec for syncing to clients. Stored items travel as one raw
 * compound tag: CustomData::of wraps it on decode and copyTag copies it out on encode.
 */
package com.fenralia.content;

import com.fenralia.wireless.ChannelRef;
import com.fenralia.wireless.PadConfig;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Data component registrations. */
public final class ModDataComponents {

	private ModDataComponents() {
	}

	/**
	 * Declared before the component fields, whose initializers call registerComponentType on it
	 * while the class initializes.
	 */
	public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister
			.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenralia");

	/** The currently selected channel. */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<ChannelRef>> SELECTED_CHANNEL = COMPONENTS
			.registerComponentType("selected_channel", builder -> builder.persistent(ChannelRef.CODEC)
					.networkSynchronized(ChannelRef.STREAM_CODEC));

	/** A pad's configuration. */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<PadConfig>> PAD_CONFIG = COMPONENTS
			.registerComponentType("pad_config", builder -> builder.persistent(PadConfig.CODEC)
					.networkSynchronized(PadConfig.STREAM_CODEC));

	/** Stored items, kept as one compound tag and synced as raw NBT. */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<CustomData>> STORED_ITEMS = COMPONENTS
			.registerComponentType("stored_items", builder -> builder.persistent(CustomData.CODEC)
					.networkSynchronized(ByteBufCodecs.COMPOUND_TAG.map(CustomData::of, CustomData::copyTag)));

	/**
	 * The component holders resolve only once this register is attached to the mod bus and its
	 * registry event has run.
	 */
	public static void register(IEventBus modEventBus) {
		COMPONENTS.register(modEventBus);
	}
}
