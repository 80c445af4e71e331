/*
 * Delivers one network's usage figures from the server to the Network Tool menu whose container id
 * matches, through receiveUsage. The codec writes the container id as a VarInt, then the network
 * id, then the usage with WirelessNetwork.Usage's own codec, and reads them back in that order.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server→client: a network's usage for the open Network Tool. */
public record NetworkUsagePayload(
        int containerId,
        UUID network,
        WirelessNetwork.Usage usage) implements CustomPacketPayload {

    public static final Type<NetworkUsagePayload> TYPE =
            new Type<>(FenraLia.id("network_usage"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NetworkUsagePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NetworkUsagePayload::containerId,
            UUIDUtil.STREAM_CODEC, NetworkUsagePayload::network,
            WirelessNetwork.Usage.STREAM_CODEC, NetworkUsagePayload::usage,
            NetworkUsagePayload::new);

    public static void register(PayloadRegistrar registrar) {
        // Registered for play-phase server-to-client delivery only; handle runs when the client
        // receives it.
        registrar.playToClient(TYPE, STREAM_CODEC, NetworkUsagePayload::handle);
    }

    private static void handle(NetworkUsagePayload payload, IPayloadContext ctx) {
        // If the lookup yields null there is no matching menu, and the usage is dropped.
        NetworkToolMenu menu = ModPayloads.menu(ctx, NetworkToolMenu.class, payload.containerId);
        if (menu != null) {
            menu.receiveUsage(payload.network, payload.usage);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
