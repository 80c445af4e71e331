/*
 * Carries a channel action from the network tool menu to the server and hands it to the menu the
 * sender has open. The client builds it from a NetworkToolMenu.Action, which is sent as its
 * ordinal. The server finds the menu through ModPayloads.editing by container id, drops the
 * payload when no menu is found or the ordinal is out of range, and otherwise calls act with the
 * optional ids unwrapped to nullable values.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * A channel action from the network tool menu, client to server; the open menu decides what it
 * means and whether it is allowed.
 */
public record ChannelActionPayload(
	int containerId,
	int action,
	Optional<UUID> channel,
	Optional<UUID> player,
	String text,
	int value
	) implements CustomPacketPayload {

	public static final Type<ChannelActionPayload> TYPE =
		new Type<>(FenraLia.id("channel_action"));

	/**
	 * Codec order matches the record components. Text longer than 64 characters is refused by the
	 * codec.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ChannelActionPayload> STREAM_CODEC =
		StreamCodec.composite(
			ByteBufCodecs.VAR_INT, ChannelActionPayload::containerId,
			ByteBufCodecs.VAR_INT, ChannelActionPayload::action,
			ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), ChannelActionPayload::channel,
			ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), ChannelActionPayload::player,
			ByteBufCodecs.stringUtf8(64), ChannelActionPayload::text,
			ByteBufCodecs.VAR_INT, ChannelActionPayload::value,
			ChannelActionPayload::new);

	/**
	 * Turns the action into its ordinal and null ids into empty Optionals, so callers never build
	 * the wire form by hand.
	 */
	public ChannelActionPayload(int containerId, NetworkToolMenu.Action action,
		@Nullable UUID channel, @Nullable UUID player, String text, int value) {
		this(containerId, action.ordinal(),
			Optional.ofNullable(channel), Optional.ofNullable(player), text, value);
	}

	public static void register(PayloadRegistrar registrar) {
		registrar.playToServer(TYPE, STREAM_CODEC, (payload, context) -> handle(payload, context));
	}

	/** The menu decides what is allowed; unknown actions are ignored. */
	private static void handle(ChannelActionPayload payload, IPayloadContext context) {
		var menu = ModPayloads.editing(context, NetworkToolMenu.class, payload.containerId());
		// The ordinal comes from the client, so a value outside the action list is discarded
		// instead of indexing past the array. For example, with five actions, both 5 and -1 return
		// here.
		if (menu == null || payload.action() < 0 || payload.action() >= NetworkToolMenu.Action.values().length) {
			return;
		}
		menu.act(NetworkToolMenu.Action.values()[payload.action()], payload.channel().orElse(null),
			payload.player().orElse(null), payload.text(), payload.value());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
