package com.fenralia.wireless;

import com.fenralia.util.Enums;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of a pad's target list: a whole network, a named group within a
 * network, or a single pad.
 */
public record PadTarget(Kind kind, UUID id, String name) {

    /**
     * Saved by lower-case name and matched case-insensitively on load, so renaming a constant
     * breaks saved targets.
     */
    public enum Kind {
        /** Every pad in the network the id names. */
        NETWORK,
        /** The pads of the network the id names that carry the group name. */
        GROUP,
        /** Exactly the pad the id names. */
        PAD
    }

    public static final StreamCodec<ByteBuf, PadTarget> STREAM_CODEC = StreamCodec.composite(
        Enums.codec(Kind.values()),
        PadTarget::kind,
        UUIDUtil.STREAM_CODEC,
        PadTarget::id,
        ByteBufCodecs.stringUtf8(128),
        PadTarget::name,
        PadTarget::new
    );

    /**
     * Only groups keep a name, cleaned on construction; every other kind always has an empty name,
     * so equality ignores stray names.
     */
    public PadTarget {
        name = kind == Kind.GROUP ? Pad.cleanName(name) : "";
    }

    public static PadTarget network(UUID network) {
        return new PadTarget(Kind.NETWORK, network, "");
    }

    public static PadTarget group(UUID network, String name) {
        return new PadTarget(Kind.GROUP, network, name);
    }

    public static PadTarget pad(UUID pad) {
        return new PadTarget(Kind.PAD, pad, "");
    }

    /**
     * Whether the given pad falls under this target; the network id is null
     * for a pad in no network.
     */
    public boolean includes(
        UUID pad,
        @Nullable UUID network,
        String groupName
    ) {
        return switch (kind) {
            case NETWORK -> id.equals(network);
            // A group matches only pads in its network whose group name equals the cleaned name
            // exactly.
            case GROUP -> id.equals(network) && name.equals(groupName);
            case PAD -> id.equals(pad);
        };
    }

    public @Nullable UUID network() {
        // Network and group targets name a network by id; a pad target names no network.
        return kind == Kind.PAD ? null : id;
    }

    public CompoundTag save() {
        final var tag = new CompoundTag();
        tag.putString("kind", kind.name().toLowerCase(Locale.ROOT));
        tag.putUUID("id", id);
        if (kind == Kind.GROUP) tag.putString("name", name);
        return tag;
    }

    public static @Nullable PadTarget load(CompoundTag tag) {
        // A tag without an id or with an unknown kind loads as null rather than failing.
        if (!tag.hasUUID("id")) return null;
        for (Kind kind : Kind.values()) {
            if (kind.name().equalsIgnoreCase(tag.getString("kind"))) {
                return new PadTarget(kind, tag.getUUID("id"), tag.getString("name"));
            }
        }
        return null;
    }
}
