package com.fenralia.wireless;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a controller remembers: its name, the channel it is linked to, and its
 * settings. Not where it is.
 */
public record PadConfig(String name, Optional<PadLink> link, CompoundTag settings) {

    public static final PadConfig EMPTY = new PadConfig("", Optional.empty(), new CompoundTag());

    public static final Codec<PadConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            // Read through {@link Pad#cleanName}, so a stored name is filtered and capped.
            Codec.STRING.xmap(Pad::cleanName, String::toString)
                    .optionalFieldOf("name", "").forGetter(PadConfig::name),
            PadLink.CODEC.optionalFieldOf("link").forGetter(PadConfig::link),
            CompoundTag.CODEC.optionalFieldOf("settings", new CompoundTag())
                    .forGetter(PadConfig::settings)
    ).apply(i, PadConfig::new));

    public static final StreamCodec<ByteBuf, PadConfig> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), PadConfig::name,
            ByteBufCodecs.optional(PadLink.STREAM_CODEC), PadConfig::link,
            ByteBufCodecs.COMPOUND_TAG, PadConfig::settings,
            PadConfig::new);

    public PadConfig {
        // The tag is copied in, and settings() copies it out, so no caller shares the stored tag.
        settings = settings.copy();
    }

    /** A copy, so the kept tag cannot be changed from outside. */
    @Override
    public CompoundTag settings() {
        return this.settings.copy();
    }

    /** The same config with another link. */
    public PadConfig withLink(Optional<PadLink> link) {
        // Passes the field, not settings(), and the constructor copies it anyway.
        return new PadConfig(this.name, link, this.settings);
    }
}
