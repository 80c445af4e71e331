// Stand-in for Minecraft's CustomPacketPayload: only the members this mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A mod's network message, known by its type. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of a kind of payload. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
