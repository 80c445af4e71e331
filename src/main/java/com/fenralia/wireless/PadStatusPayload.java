/*
 * Carries an open menu's container id and two status lists from server to client. The codec writes
 * the id as a varint, then the sending list, then the receiving list, and decode reads them back
 * in that order. On arrival, the handler looks up the menu by id and hands both lists to it.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends an open pad menu the statuses of its sending and receiving resources.
 */
public record PadStatusPayload(int containerId, List<PadStatus> sending, List<PadStatus> receiving)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PadStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(FenraLia.id("pad_status"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PadStatusPayload> STREAM_CODEC =
            StreamCodec.of(PadStatusPayload::encode, PadStatusPayload::decode);

    public static void register(PayloadRegistrar registrar) {
        // Registered as play-to-client, so only the client handles it.
        registrar.playToClient(TYPE, STREAM_CODEC, (payload, context) -> handle(payload, context));
    }

    private static void handle(PadStatusPayload payload, IPayloadContext context) {
        PadMenu menu = ModPayloads.menu(context, PadMenu.class, payload.containerId());
        // A null menu means no matching pad menu was found, and the statuses are dropped.
        if (menu != null) {
            menu.receiveStatuses(payload.sending(), payload.receiving());
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static PadStatusPayload decode(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the id, sending and receiving are read in the
        // order encode wrote them.
        return new PadStatusPayload(buf.readVarInt(), PadInfo.readStatuses(buf), PadInfo.readStatuses(buf));
    }

    private static void encode(RegistryFriendlyByteBuf buf, PadStatusPayload payload) {
        buf.writeVarInt(payload.containerId());
        PadInfo.writeStatuses(buf, payload.sending());
        PadInfo.writeStatuses(buf, payload.receiving());
    }
}
