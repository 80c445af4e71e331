/*
 * Holds a pad's link as two UUIDs: the channel and the player who linked it. It offers three
 * encodings: a Codec, a stream codec for the network, and hand-written NBT through save and load.
 * The Codec and the NBT use the same keys, "channel" and "linked_by". The stream codec writes
 * channel first and linkedBy second, and reads them in that same order.
 */
package com.fenralia.wireless;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * What a pad is linked to: a channel by id, and the player who linked it.
 *
 * @param linkedBy the player who linked the pad
 */
public record PadLink(UUID channel, UUID linkedBy) {

    public static final Codec<PadLink> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("channel").forGetter(PadLink::channel),
            UUIDUtil.CODEC.fieldOf("linked_by").forGetter(PadLink::linkedBy)
    ).apply(i, PadLink::new));

    public static final StreamCodec<ByteBuf, PadLink> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, PadLink::channel,
            UUIDUtil.STREAM_CODEC, PadLink::linkedBy,
            PadLink::new
    );

    CompoundTag save() {
        var tag = new CompoundTag();
        tag.putUUID("channel", channel);
        tag.putUUID("linked_by", linkedBy);
        return tag;
    }

    static @Nullable PadLink load(CompoundTag tag) {
        // Both UUIDs must be present. An empty compound, such as the one getCompound returns for a
        // missing "link" key when PadEntry.load reads a config, gives null and so no link, never a
        // half-filled one.
        if (!tag.hasUUID("channel") || !tag.hasUUID("linked_by")) return null;
        return new PadLink(tag.getUUID("channel"), tag.getUUID("linked_by"));
    }
}
