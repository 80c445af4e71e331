/*
 * Carries a full NBT snapshot of one face's settings from server to client, tagged with the menu's
 * container id. CableSideMenu.sendSettings sends it when the settings object or its version
 * changes. On arrival, the handler asks ModPayloads.menu for the menu matching that id and loads
 * the tag into its mirror copy.
 */
package com.fenralia.cable;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Full snapshot of a {@link CableSideMenu}'s settings, server → client. */
public record CableSideSyncPayload(int containerId, CompoundTag settings) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CableSideSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(FenraLia.id("cable_side_sync"));
    /**
     * The container id is written first as a VarInt, then the compound tag, and decoding reads
     * them back in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CableSideSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CableSideSyncPayload::containerId,
            ByteBufCodecs.COMPOUND_TAG, CableSideSyncPayload::settings,
            CableSideSyncPayload::new);

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, CableSideSyncPayload::handle);
    }

    private static void handle(CableSideSyncPayload payload, IPayloadContext context) {
        // A null lookup drops the snapshot; otherwise receive loads the tag and increments the
        // menu's received count.
        CableSideMenu menu = ModPayloads.menu(context, CableSideMenu.class, payload.containerId);
        if (menu != null) menu.receive(payload.settings);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
