/*
 * Carries a Tower screen edit from client to server as a container id, an edit ordinal and an int
 * value. The client constructor turns a TowerMenu.Edit into its ordinal; on the server, handle
 * finds the player's open TowerMenu for that container id, rejects out-of-range ordinals, maps the
 * ordinal back to the enum and passes the value to TowerMenu.edit.
 */
package com.fenralia.tower;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** What the player did in the Tower screen, sent to the server as its raw numbers. */
public record TowerEditPayload(int containerId, int edit, int value) implements CustomPacketPayload {

    public static final Type<TowerEditPayload> TYPE = new Type<>(FenraLia.id("tower_edit"));

    /**
     * The id and ordinal are small non-negative numbers, so they use VAR_INT, while the value is
     * sent as a fixed four-byte INT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TowerEditPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TowerEditPayload::containerId,
            ByteBufCodecs.VAR_INT, TowerEditPayload::edit,
            ByteBufCodecs.INT, TowerEditPayload::value,
            TowerEditPayload::new
    );

    public TowerEditPayload(int containerId, TowerMenu.Edit edit, int value) {
        // The ordinal is what crosses the network, so client and server must share the same Edit
        // constant order.
        this(containerId, edit.ordinal(), value);
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(TYPE, STREAM_CODEC, TowerEditPayload::handle);
    }

    private static void handle(final TowerEditPayload payload, final IPayloadContext context) {
        TowerMenu menu = ModPayloads.editing(context, TowerMenu.class, payload.containerId());

        if (menu == null) return;

        // The ordinal comes from the network, so it is checked before it indexes values(); -1 or
        // values().length would otherwise throw.
        if (payload.edit() < 0 || payload.edit() >= TowerMenu.Edit.values().length) return;

        menu.edit(TowerMenu.Edit.values()[payload.edit()], payload.value());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
