/*
 * Carries one edit from the setup screen to the server, where it goes to the open PadMenu whose
 * container id matches. The action and resource travel as plain ordinals and are turned back into
 * enum values only after a range check. The optional target and a text of at most 128 characters
 * ride along. Each field's meaning depends on the action, and the menu decides that.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.cable.Resource;
import com.fenralia.network.ModPayloads;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/** Client to server. Edits in the setup screen, applied to the menu that is open. */
public record PadEditPayload(int containerId, int action, int resource, boolean value,
                             Optional<PadTarget> target, String text)
        implements CustomPacketPayload {

    /** What the edit does, sent as its ordinal. */
    public enum Action {
        /**
         * The position of each constant is its wire value. Reordering or inserting constants
         * changes what ordinals already in use mean.
         */
        SET_SENDS, SET_RECEIVES, JOIN, LEAVE, RENAME, SEND_TO_OWN, ADD_TARGET, REMOVE_TARGET,
        ADD_SOURCE, REMOVE_SOURCE, SKIP_TARGET, SKIP_SOURCE, ONLY_TARGET, ONLY_SOURCE, BACK,
        SET_PRIORITY
    }

    public static final CustomPacketPayload.Type<PadEditPayload> TYPE = new CustomPacketPayload.Type<>(
            FenraLia.id("pad_edit"));

    /**
     * The codec writes six fields in this fixed order. A text over 128 characters fails to encode
     * or decode instead of being cut short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PadEditPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PadEditPayload::containerId,
            ByteBufCodecs.VAR_INT, PadEditPayload::action,
            ByteBufCodecs.VAR_INT, PadEditPayload::resource,
            ByteBufCodecs.BOOL, PadEditPayload::value,
            ByteBufCodecs.optional(PadTarget.STREAM_CODEC), PadEditPayload::target,
            ByteBufCodecs.stringUtf8(128), PadEditPayload::text,
            PadEditPayload::new);

    /**
     * Client-side shortcut that turns the enums into ordinals and a nullable target into an
     * Optional.
     */
    public PadEditPayload(int containerId, Action action, Resource resource, boolean value,
                          @Nullable PadTarget target, String text) {
        this(containerId, action.ordinal(), resource.ordinal(), value, Optional.ofNullable(target), text);
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(TYPE, STREAM_CODEC,
                (payload, context) -> handle(payload, context));
    }

    private static void handle(PadEditPayload payload, IPayloadContext context) {
        // When no matching menu is found, the null ends the edit before any field is read.
        PadMenu menu = ModPayloads.editing(context, PadMenu.class, payload.containerId());
        // Both ordinals are range-checked before indexing values(). With the sixteen actions, an
        // action of 16 or of -1 is dropped here instead of throwing.
        if (menu == null || payload.action() < 0 || payload.action() >= Action.values().length
                || payload.resource() < 0 || payload.resource() >= Resource.values().length) {
            return;
        }
        // The target is unwrapped back to a nullable value for the menu.
        menu.padEdit(Action.values()[payload.action()], Resource.values()[payload.resource()],
                payload.value(), payload.target().orElse(null), payload.text());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
