/*
 * Carries the channel state a Network Tool menu shows from server to client and hands it to the
 * open menu with the matching container id. STREAM_CODEC writes the container id, channels,
 * optional selection, pads and unloaded network ids in that order, and decoding reads them back in
 * that same order.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server→client: pushes the channel list, the selected channel, pads and
 * unloaded networks to the Network Tool screen.
 */
public record ChannelListPayload(
        int containerId,
        List<ChannelView> channels,
        Optional<UUID> selected,
        List<PadInfo.PadView> pads,
        List<UUID> unloaded) implements CustomPacketPayload {

    /**
     * Identifier under which the payload is registered and recognised on the client.
     */
    public static final Type<ChannelListPayload> TYPE =
            new Type<>(FenraLia.id("channel_list"));

    /**
     * Pads and unloaded ids are each capped at 1000 entries when encoded or decoded, while the
     * channel list below is built with list() and carries no explicit cap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<PadInfo.PadView>> PADS =
            PadInfo.PadView.STREAM_CODEC.apply(ByteBufCodecs.list(1000));
    public static final StreamCodec<ByteBuf, List<UUID>> UNLOADED =
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(1000));

    /**
     * The optional selection is written as a presence flag followed by the UUID only when one is
     * present.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChannelListPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ChannelListPayload::containerId,
            ChannelView.STREAM_CODEC.apply(ByteBufCodecs.list()), ChannelListPayload::channels,
            ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), ChannelListPayload::selected,
            PADS, ChannelListPayload::pads,
            UNLOADED, ChannelListPayload::unloaded,
            ChannelListPayload::new);

    public static void register(PayloadRegistrar registrar) {
        // Registered for play-phase delivery to clients only; handle runs for each one received.
        registrar.playToClient(TYPE, STREAM_CODEC, ChannelListPayload::handle);
    }

    private static void handle(ChannelListPayload payload, IPayloadContext ctx) {
        // The container id ties the update to one menu; when the lookup yields null, the payload
        // is dropped.
        NetworkToolMenu menu = ModPayloads.menu(ctx, NetworkToolMenu.class, payload.containerId);
        if (menu != null) {
            // An absent selection reaches the menu as null.
            menu.receive(payload.channels, payload.selected.orElse(null), payload.pads, payload.unloaded);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
