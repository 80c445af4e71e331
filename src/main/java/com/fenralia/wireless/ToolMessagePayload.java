/*
 * Sends one chat Component from the server to the client's NetworkToolMenu that has the same
 * container id, which shows it through receiveMessage.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends a tool menu's message to the client screen. */
public record ToolMessagePayload(int containerId, Component message) implements CustomPacketPayload {
    public static final Type<ToolMessagePayload> TYPE =
            new Type<>(FenraLia.id("tool_message"));

    /**
     * The container id is written as a VarInt and the message through
     * ComponentSerialization.STREAM_CODEC. Decoding reads them back in the same order and passes
     * them to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToolMessagePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    ToolMessagePayload::containerId,
                    ComponentSerialization.STREAM_CODEC,
                    ToolMessagePayload::message,
                    ToolMessagePayload::new
            );

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, ToolMessagePayload::handle);
    }

    private static void handle(ToolMessagePayload payload, IPayloadContext context) {
        NetworkToolMenu menu = ModPayloads.menu(context, NetworkToolMenu.class, payload.containerId());
        // When no NetworkToolMenu with this id is found, the message is dropped.
        if (menu != null) menu.receiveMessage(payload.message());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
