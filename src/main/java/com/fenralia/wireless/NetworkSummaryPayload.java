/*
 * Sends either a network's pad list or one pad's detail from the server to an open Network Tool
 * menu. The codec writes the container id, network id, pad summaries and an optional Detail. The
 * handler then routes on that Detail: when present it goes to receiveDetail, otherwise the pads go
 * to receiveSummary, so a detail payload's pad list is never passed on.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.cable.ContentId;
import com.fenralia.cable.Resource;
import com.fenralia.network.ModPayloads;
import com.fenralia.util.Enums;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server→client: pushes a network's pads to the open Network Tool, or the
 * detail of one pad when present.
 */
public record NetworkSummaryPayload(
        int containerId,
        UUID network,
        List<PadSummary> pads,
        Optional<Detail> detail) implements CustomPacketPayload {

    public static final Type<NetworkSummaryPayload> TYPE =
            new Type<>(FenraLia.id("network_summary"));

    /**
     * Fields are encoded and decoded in this order; the pad list is limited to 1000 entries and
     * the detail is preceded by a presence flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NetworkSummaryPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NetworkSummaryPayload::containerId,
            UUIDUtil.STREAM_CODEC, NetworkSummaryPayload::network,
            PadSummary.STREAM_CODEC.apply(ByteBufCodecs.list(1000)), NetworkSummaryPayload::pads,
            ByteBufCodecs.optional(Detail.STREAM_CODEC), NetworkSummaryPayload::detail,
            NetworkSummaryPayload::new);

    /**
     * Upper bound on entries in a Detail's id-to-name map, applied when it is sent or read.
     */
    private static final int MAX_NAMES = 4096;

    /**
     * A pad's live state: its settings, the names it refers to, who linked it,
     * and what it is moving.
     */
    public record Detail(
            UUID pad,
            CompoundTag settings,
            Map<UUID, Component> names,
            String linkedBy,
            List<Pad.Moving> moving) {

        /**
         * Codec for the Resource constants, built by Enums.codec from Resource.values().
         */
        private static final StreamCodec<ByteBuf, Resource> RESOURCE = Enums.codec(Resource.values());

        /**
         * The decoder reads the fields in the same order the encoder writes them, which holds
         * because Java evaluates the constructor arguments left to right.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, Pad.Moving> MOVING_CODEC = StreamCodec.of(
                (buf, m) -> {
                    RESOURCE.encode(buf, m.resource());
                    buf.writeBoolean(m.sending());
                    ContentId.STREAM_CODEC.encode(buf, m.content());
                    // A variable-length long keeps small amounts short, e.g. 100 fits in one byte
                    // while 1,000,000 takes three.
                    buf.writeVarLong(m.amount());
                },
                buf -> new Pad.Moving(
                        RESOURCE.decode(buf),
                        buf.readBoolean(),
                        ContentId.STREAM_CODEC.decode(buf),
                        buf.readVarLong()));

        /**
         * linkedBy may be at most 64 characters and the moving list at most 4096 entries; settings
         * travel as one whole compound tag.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Detail> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Detail::pad,
                ByteBufCodecs.COMPOUND_TAG, Detail::settings,
                ByteBufCodecs.map(HashMap::new, UUIDUtil.STREAM_CODEC, ComponentSerialization.STREAM_CODEC, MAX_NAMES), Detail::names,
                ByteBufCodecs.stringUtf8(64), Detail::linkedBy,
                MOVING_CODEC.apply(ByteBufCodecs.list(4096)), Detail::moving,
                Detail::new);
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, NetworkSummaryPayload::handle);
    }

    private static void handle(NetworkSummaryPayload payload, IPayloadContext ctx) {
        // When no menu matches this container id, the payload is ignored.
        NetworkToolMenu menu = ModPayloads.menu(ctx, NetworkToolMenu.class, payload.containerId);
        if (menu == null) {
            return;
        }

        // Exactly one of the two menu calls runs for each payload.
        payload.detail.ifPresentOrElse(
                detail -> menu.receiveDetail(payload.network, detail),
                () -> menu.receiveSummary(payload.network, payload.pads));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
