/*
 * Client-to-server payload asking the open CableSideMenu to apply one edit for one resource.
 * Resource and edit travel as ordinals next to an index, a value, an optional expected list entry
 * and a slot set; the two helper constructors fill these from enums. The server handler looks up
 * the menu by container id, checks that both ordinals are in range, and passes everything to
 * menu.edit.
 */
package com.fenralia.cable;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/// Client request to apply an edit to a cable side's settings for one resource.
public record CableSideEditPayload(
        int containerId,
        int resource,
        int edit,
        int index,
        int value,
        Optional<ListEntry> expected,
        SlotSet slots)
        implements CustomPacketPayload {
    public static final Type<CableSideEditPayload> TYPE =
            new Type<>(FenraLia.id("cable_side_edit"));

    /**
     * Writes a presence flag and, only when present, the entry.
     */
    private static final StreamCodec<ByteBuf, Optional<ListEntry>> EXPECTED_CODEC =
            ByteBufCodecs.optional(ListEntry.STREAM_CODEC);

    /**
     * Hand-written codec; the five var-ints, the expected entry and the slot set must be read in
     * the same order they are written, or every later field decodes wrongly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CableSideEditPayload> STREAM_CODEC =
            StreamCodec.of((RegistryFriendlyByteBuf buf, CableSideEditPayload payload) -> {
                buf.writeVarInt(payload.containerId());
                buf.writeVarInt(payload.resource());
                buf.writeVarInt(payload.edit());
                buf.writeVarInt(payload.index());
                buf.writeVarInt(payload.value());
                EXPECTED_CODEC.encode(buf, payload.expected());
                SlotSet.STREAM_CODEC.encode(buf, payload.slots());
            }, buf -> new CableSideEditPayload(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    EXPECTED_CODEC.decode(buf),
                    SlotSet.STREAM_CODEC.decode(buf)));

    /**
     * Converts the enums to ordinals; slots defaults to SlotSet.ANY and a null expected entry
     * becomes an empty Optional.
     */
    public CableSideEditPayload(int containerId, Resource resource, CableSideMenu.Edit edit, int index, int value,
                                @Nullable ListEntry expected) {
        this(containerId, resource.ordinal(), edit.ordinal(), index, value, Optional.ofNullable(expected), SlotSet.ANY);
    }

    /// An edit that only carries a slot set.
    public static CableSideEditPayload slots(int containerId, Resource resource, CableSideMenu.Edit edit, SlotSet slots) {
        // Index and value are sent as 0 with no expected entry; only the slot set matters to such
        // an edit.
        return new CableSideEditPayload(containerId, resource.ordinal(), edit.ordinal(), 0, 0, Optional.empty(), slots);
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(TYPE, STREAM_CODEC, CableSideEditPayload::handle);
    }

    /// Applies the edit if the menu is open and the resource and edit ordinals are in range.
    private static void handle(CableSideEditPayload payload, IPayloadContext context) {
        // ModPayloads.editing yields null when no matching CableSideMenu is being edited under
        // this container id, and the request is then dropped.
        CableSideMenu menu = ModPayloads.editing(context, CableSideMenu.class, payload.containerId());
        // Ordinals from the client are checked before indexing values(), which would otherwise
        // throw on out-of-range input; index and value go to menu.edit unchecked.
        if (menu == null
                || payload.resource() < 0 || payload.resource() >= Resource.values().length
                || payload.edit() < 0 || payload.edit() >= CableSideMenu.Edit.values().length) {
            return;
        }
        menu.edit(
                Resource.values()[payload.resource()],
                CableSideMenu.Edit.values()[payload.edit()],
                payload.index(),
                payload.value(),
                payload.expected().orElse(null),
                payload.slots());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
