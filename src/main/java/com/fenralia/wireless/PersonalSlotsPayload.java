/*
 * Carries a tool menu's personal pad settings and two lists of slot numbers from server to client,
 * tagged with the container id so the client can give them to the matching NetworkToolMenu.
 * STREAM_CODEC writes and reads the four fields in the order they are declared, and handle passes
 * the last three on to receivePersonal.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends the personal pad settings and the receiving and sending slots to a tool menu. */
public record PersonalSlotsPayload(
        int containerId,
        CompoundTag settings,
        List<Integer> receiving,
        List<Integer> sending
) implements CustomPacketPayload {
    public static final Type<PersonalSlotsPayload> TYPE =
            new Type<>(FenraLia.id("personal_slots"));

    /**
     * Each list is written as its length followed by one VarInt per slot. ByteBufCodecs.list(256)
     * rejects lists with more than 256 entries, so such a list fails on the wire instead of being
     * cut short. cast() only narrows the generic type to List<Integer>.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Integer>> SLOTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(256)).cast();

    public static final StreamCodec<RegistryFriendlyByteBuf, PersonalSlotsPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PersonalSlotsPayload::containerId,
                    ByteBufCodecs.COMPOUND_TAG, PersonalSlotsPayload::settings,
                    SLOTS, PersonalSlotsPayload::receiving,
                    SLOTS, PersonalSlotsPayload::sending,
                    PersonalSlotsPayload::new
            );

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, PersonalSlotsPayload::handle);
    }

    private static void handle(PersonalSlotsPayload payload, IPayloadContext context) {
        // When ModPayloads.menu finds no NetworkToolMenu for this container id, the payload is
        // dropped.
        NetworkToolMenu menu = ModPayloads.menu(context, NetworkToolMenu.class, payload.containerId());
        if (menu != null) {
            menu.receivePersonal(payload.settings(), payload.receiving(), payload.sending());
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
