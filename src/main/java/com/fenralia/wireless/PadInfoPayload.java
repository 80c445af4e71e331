/*
 * Sends a PadInfo page to the client together with the container id of the menu it belongs to. On
 * arrival, the handler looks up the open PadMenu by that id and passes it the page. The stream
 * codec writes the id as a var-int and then the page through PadInfo's own codec, and reads them
 * back in that order.
 */
package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.network.ModPayloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server → client: fills in the info page of an open pad menu. */
public record PadInfoPayload(int containerId, PadInfo info) implements CustomPacketPayload {
    public static final Type<PadInfoPayload> TYPE = new Type<>(FenraLia.id("pad_info"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PadInfoPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, PadInfoPayload::containerId, PadInfo.STREAM_CODEC, PadInfoPayload::info, PadInfoPayload::new);

    public static void register(PayloadRegistrar registrar) {
        // Registered for the server-to-client direction only, so the handler runs on the client.
        registrar.playToClient(TYPE, STREAM_CODEC, PadInfoPayload::handle);
    }

    private static void handle(PadInfoPayload payload, IPayloadContext context) {
        // When no PadMenu comes back for this container id, the page is silently dropped.
        var menu = ModPayloads.menu(context, PadMenu.class, payload.containerId());
        if (menu != null) menu.receiveInfo(payload.info());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
