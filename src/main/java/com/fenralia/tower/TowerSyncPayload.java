/*
 * Defines a server-to-client packet that carries a container id and a CompoundTag view. The codec
 * writes the id as a var-int and then the tag. Registration binds the packet as play-to-client. On
 * receipt, the handler looks up the open menu by that id and hands it the tag only when the menu
 * implements ViewMenu.
 */
package com.fenralia.tower;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server -> client: a view-menu's current data (a CompoundTag the menu interprets). */
public record TowerSyncPayload(int containerId, CompoundTag view) implements CustomPacketPayload {
    public static final Type<TowerSyncPayload> TYPE = new Type<>(FenraLia.id("tower_sync"));
    /**
     * The order of fields in the composite codec sets the wire order: the id goes first, then the
     * tag, and decoding rebuilds the record in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TowerSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TowerSyncPayload::containerId,
            ByteBufCodecs.COMPOUND_TAG, TowerSyncPayload::view,
            TowerSyncPayload::new);

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, (packet, context) -> handle(packet, context));
    }

    private static void handle(TowerSyncPayload payload, IPayloadContext context) {
        AbstractContainerMenu menu = ModPayloads.menu(context, AbstractContainerMenu.class, payload.containerId());
        // If the lookup gives null or a menu that isn't a ViewMenu, the view is dropped without
        // error.
        if (menu instanceof ViewMenu viewMenu) viewMenu.receive(payload.view());
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
