package com.fenralia.wireless;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.DyeColor;

/**
 * Lightweight handle to a {@link Channel} — id, name and color but no members.
 * <p>
 * A {@link #hidden hidden ref} holds nothing but the id: its name is empty
 * and its color gray.
 */
public record ChannelRef(UUID id, String name, DyeColor color) {

    /**
     * Only the name is clamped on load; longer names already stored come back cut to their first
     * 32 characters.
     */
    public static final Codec<ChannelRef> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(ChannelRef::id),
            // Clamp overlong names to Channel.MAX_NAME_LENGTH characters on load.
            Codec.STRING
                    .xmap(s -> s.length() > Channel.MAX_NAME_LENGTH ? s.substring(0, Channel.MAX_NAME_LENGTH) : s, s -> s)
                    .fieldOf("name").forGetter(ChannelRef::name),
            DyeColor.CODEC.fieldOf("color").forGetter(ChannelRef::color)
    ).apply(i, ChannelRef::new));

    /**
     * Network names may run to 128 characters, wider than the 32 kept on load.
     */
    public static final StreamCodec<ByteBuf, ChannelRef> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, ChannelRef::id,
            ByteBufCodecs.stringUtf8(128), ChannelRef::name,
            DyeColor.STREAM_CODEC, ChannelRef::color,
            ChannelRef::new
    );

    public static ChannelRef of(Channel channel) {
        return new ChannelRef(channel.id(), channel.name(), channel.color());
    }

    /** A ref that keeps only the channel's id. */
    public static ChannelRef hidden(Channel channel) {
        // Empty name and gray color are the marker isHidden relies on, so a real channel must
        // never carry an empty name.
        return new ChannelRef(channel.id(), "", DyeColor.GRAY);
    }

    public boolean isHidden() {
        // Any ref with an empty name counts as hidden, whatever its color.
        return name.isEmpty();
    }

    /** The channel's name in its (readable) color. */
    public MutableComponent coloredName() {
        return Component.literal(name).withColor(textColor(color));
    }

    /**
     * Readable text color for a channel color: colors whose luma falls below
     * 64 are lifted toward white.
     */
    public static int textColor(DyeColor color) {
        int rgb = color.getTextColor();
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        // Rec. 601 luma weights; for example pure blue (0,0,255) gives about 29, below 64, so it
        // is lightened.
        if (0.299 * r + 0.587 * g + 0.114 * b >= 64) {
            return rgb;
        }

        // Halfway to white: keeps the hue, just readable
        r = (r + 255) / 2;
        g = (g + 255) / 2;
        b = (b + 255) / 2;
        // Each channel moves halfway to 255, so blue (0,0,255) becomes (127,127,255).
        return (r << 16) | (g << 8) | b;
    }
}
