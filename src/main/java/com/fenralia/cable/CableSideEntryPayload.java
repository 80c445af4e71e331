/*
 * Client-to-server payload asking the open CableSideMenu to place a list entry at an index on one
 * settings page for one resource. Resource and page travel as ordinals, and an optional replaced
 * entry lets the menu compare it against what is currently at that index. The server handler finds
 * the menu by container id, checks both ordinals and calls menu.putEntry.
 */
package com.fenralia.cable;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/// Client request to put a list entry on a page of a cable side's settings, optionally
/// replacing the entry it expects at that index.
public record CableSideEntryPayload(
        int containerId, int resource, int page, int index, ListEntry entry, Optional<ListEntry> replacing)
        implements CustomPacketPayload {
    public static final Type<CableSideEntryPayload> TYPE =
            new Type<>(FenraLia.id("cable_side_entry"));

    /**
     * The field order here fixes the wire order; the entry itself is required, while the replaced
     * entry carries a presence flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CableSideEntryPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CableSideEntryPayload::containerId,
                    ByteBufCodecs.VAR_INT, CableSideEntryPayload::resource,
                    ByteBufCodecs.VAR_INT, CableSideEntryPayload::page,
                    ByteBufCodecs.VAR_INT, CableSideEntryPayload::index,
                    ListEntry.STREAM_CODEC, CableSideEntryPayload::entry,
                    ByteBufCodecs.optional(ListEntry.STREAM_CODEC), CableSideEntryPayload::replacing,
                    CableSideEntryPayload::new);

    /**
     * Takes enums and stores their ordinals; a null replaced entry becomes an empty Optional.
     */
    public CableSideEntryPayload(int containerId, Resource resource, CableSideMenu.Page page, int index, ListEntry entry,
                                 @Nullable ListEntry replacing) {
        this(containerId, resource.ordinal(), page.ordinal(), index, entry, Optional.ofNullable(replacing));
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(TYPE, STREAM_CODEC, CableSideEntryPayload::handle);
    }

    /// Puts the entry if the menu is open and the resource and page ordinals are in range.
    private static void handle(CableSideEntryPayload payload, IPayloadContext context) {
        // With no matching menu being edited under this container id, the request is ignored.
        CableSideMenu menu = ModPayloads.editing(context, CableSideMenu.class, payload.containerId());
        // Resource and page ordinals are range-checked before indexing values(); the index is
        // passed to putEntry unchecked.
        if (menu == null
                || payload.resource() < 0 || payload.resource() >= Resource.values().length
                || payload.page() < 0 || payload.page() >= CableSideMenu.Page.values().length) {
            return;
        }
        menu.putEntry(
                Resource.values()[payload.resource()],
                CableSideMenu.Page.values()[payload.page()],
                payload.index(),
                payload.entry(),
                payload.replacing().orElse(null));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
