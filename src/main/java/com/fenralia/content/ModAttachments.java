package com.fenralia.content;

import com.fenralia.tower.DropOrigin;
import com.fenralia.wireless.PadStore;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registrations for data attachments. */
public final class ModAttachments {

	private ModAttachments() {
	}

	public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister
			.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "fenralia");

	/** The holder's pads; saved and synced to the client. */
	public static final Supplier<AttachmentType<PadStore>> PADS = ATTACHMENT_TYPES.register("pads",
			() -> AttachmentType.builder(PadStore::new).serialize(PadStore.SERIALIZER).sync(PadStore.SYNC).build());

	/** Where a drop came from; defaults to {@code DropOrigin.NONE} and is saved but not synced. */
	public static final Supplier<AttachmentType<DropOrigin>> DROP_ORIGIN = ATTACHMENT_TYPES.register("drop_origin",
			() -> AttachmentType.builder(() -> DropOrigin.NONE).serialize(DropOrigin.CODEC).build());

	/**
	 * Must be called on the mod event bus during construction, before registry events fire.
	 */
	public static void register(IEventBus modEventBus) {
		ATTACHMENT_TYPES.register(modEventBus);
	}
}
