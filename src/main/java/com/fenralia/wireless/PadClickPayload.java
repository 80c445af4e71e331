/*
 * Decodes a client's left or right click on a block face and passes it to Pads.click, as a PadPos
 * built from the clicked position and face. Registration binds the payload's type and codec to a
 * server-bound handler. The handler works only for a server player and only after the per-player
 * edit budget allows it.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.network.EditBudget;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Client to server. A left or right click on a block face, handed to {@link Pads}.
 */
public record PadClickPayload(BlockPos pos, Direction face, boolean leftClick) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PadClickPayload> TYPE = new CustomPacketPayload.Type<>(
            FenraLia.id("pad_click"));

    /**
     * The three fields are written and read in this order, position, face, then the click flag, so
     * both sides must keep the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PadClickPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, PadClickPayload::pos,
            Direction.STREAM_CODEC, PadClickPayload::face,
            ByteBufCodecs.BOOL, PadClickPayload::leftClick,
            PadClickPayload::new);

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(TYPE, STREAM_CODEC,
                (payload, context) -> handle(payload, context));
    }

    private static void handle(PadClickPayload payload, IPayloadContext context) {
        // A context without a server player ends the handling and nothing is clicked.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Rate-limited per player.
        if (!EditBudget.spend(player)) {
            // A refused budget drops the click silently, and the client gets no reply.
            return;
        }
        Pads.click(player, new PadPos(payload.pos(), payload.face()), payload.leftClick());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
