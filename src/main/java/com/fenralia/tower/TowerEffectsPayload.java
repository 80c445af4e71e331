/*
 * Sends a tower's visual effects from server to client as its block position, the ordinal of its
 * TowerType and a CompoundTag of effect data. On receipt, handle drops payloads whose ordinal
 * falls outside TowerType.values() and hands the rest to the static receiver, so client code
 * installs its handling by assigning that field.
 */
package com.fenralia.tower;

import com.fenralia.FenraLia;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** A tower's effects, sent to the client as its position, its tower type's ordinal and the effects' tag. */
public record TowerEffectsPayload(BlockPos pos, int tower, CompoundTag effects) implements CustomPacketPayload {

    public static final Type<TowerEffectsPayload> TYPE = new Type<>(FenraLia.id("tower_effects"));

    /**
     * The tag travels as a whole CompoundTag; its contents are left to the receiver to read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TowerEffectsPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TowerEffectsPayload::pos,
            ByteBufCodecs.VAR_INT, TowerEffectsPayload::tower,
            ByteBufCodecs.COMPOUND_TAG, TowerEffectsPayload::effects,
            TowerEffectsPayload::new
    );

    /** Handles received payloads with a valid tower type; does nothing until it is replaced. */
    public static Consumer<TowerEffectsPayload> receiver = payload -> {};

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, TowerEffectsPayload::handle);
    }

    private static void handle(final TowerEffectsPayload payload, final IPayloadContext context) {
        // The range check comes before the receiver runs so that towerType() can index values()
        // without going out of bounds.
        if (payload.tower() < 0 || payload.tower() >= TowerType.values().length) return;
        receiver.accept(payload);
    }

    public TowerType towerType() {
        // Safe only for payloads that passed the check in handle; an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        return TowerType.values()[tower];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
