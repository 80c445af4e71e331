/*
 * Server-to-client payload carrying one pull time per resource, keyed by the open menu's container
 * id. The codec writes the id and the list, and the client handler passes the list to the matching
 * CableSideMenu if that menu is still open.
 */
package com.fenralia.cable;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/// Sends the pull times of a cable side to the client's open menu, indexed by resource ordinal.
public record CablePullTimesPayload(int containerId, List<Long> times) implements CustomPacketPayload {
    public static final Type<CablePullTimesPayload> TYPE =
            new Type<>(FenraLia.id("cable_pull_times"));

    /**
     * Decoding rejects lists longer than the number of resources; each time is written as a
     * variable-length long.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CablePullTimesPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CablePullTimesPayload::containerId,
                    ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(Resource.values().length)), CablePullTimesPayload::times,
                    CablePullTimesPayload::new);

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, CablePullTimesPayload::handle);
    }

    /**
     * Runs on the client; if no CableSideMenu with this container id is open, the times are
     * discarded.
     */
    private static void handle(CablePullTimesPayload payload, IPayloadContext context) {
        CableSideMenu menu = ModPayloads.menu(context, CableSideMenu.class, payload.containerId());
        if (menu != null) {
            menu.receivePullTimes(payload.times());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
