package com.fenralia.wireless;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

/**
 * A per-player snapshot of a {@link Channel} sent to the Network Tool screen.
 * <ul>
 *   <li>members are only populated for someone who may {@code CONFIGURE};</li>
 *   <li>{@link #role} is the viewer's own, not everyone's.</li>
 * </ul>
 */
public record ChannelView(
        UUID id,
        String name,
        DyeColor color,
        String ownerName,
        ChannelAccess access,
        @Nullable ChannelRole role,
        Set<ChannelPermission> permissions,
        List<MemberView> members,
        ChannelSection section) {

    /** A member as the configurer's roster shows them: who, and with what. */
    public record MemberView(UUID id, String name, ChannelRole role) {}

    public static final StreamCodec<RegistryFriendlyByteBuf, ChannelView> STREAM_CODEC =
            StreamCodec.of(ChannelView::write, ChannelView::read);

    /**
     * Builds the view {@code viewer} may see of {@code channel}: their own
     * role and permissions, with the roster attached only for configurers.
     */
    public static ChannelView of(Channel channel, UUID viewer) {
        Set<ChannelPermission> permissions = channel.permissions(viewer);
        List<MemberView> members = new ArrayList<>();
        // Rosters are sent only to viewers who may configure; others get an empty list.
        if (permissions.contains(ChannelPermission.CONFIGURE)) {
            channel.members().forEach((id, m) -> members.add(new MemberView(id, m.name(), m.role())));
        }
        return new ChannelView(
                channel.id(), channel.name(), channel.color(),
                channel.ownerName(), channel.access(),
                channel.role(viewer), permissions, members, channel.section(viewer));
    }

    /** True for channels in the personal section. */
    public boolean personal() {
        return section == ChannelSection.PERSONAL;
    }

    /** True for the viewer's own channels. */
    public boolean owned() {
        return role == ChannelRole.OWNER;
    }

    /** True when the viewer holds a role other than owner. */
    public boolean member() {
        // A viewer with no role is neither owner nor member.
        return role != null && role != ChannelRole.OWNER;
    }

    public boolean can(ChannelPermission permission) {
        return permissions.contains(permission);
    }

    public ChannelRef ref() {
        return new ChannelRef(id, name, color);
    }

    private static void write(RegistryFriendlyByteBuf buf, ChannelView v) {
        buf.writeUUID(v.id);
        // Written with a 128 limit to match the read; ownerName and member names use the default
        // limit.
        buf.writeUtf(v.name, 128);
        buf.writeEnum(v.color);
        buf.writeUtf(v.ownerName);
        buf.writeEnum(v.access);
        // -1 encodes "no role"; read maps any ordinal out of range back to null.
        buf.writeVarInt(v.role == null ? -1 : v.role.ordinal());
        // writeEnumSet needs an EnumSet, so copy the permissions into one.
        EnumSet<ChannelPermission> permissions = EnumSet.noneOf(ChannelPermission.class);
        permissions.addAll(v.permissions);
        buf.writeEnumSet(permissions, ChannelPermission.class);
        buf.writeVarInt(v.members.size());
        for (MemberView m : v.members) {
            buf.writeUUID(m.id);
            buf.writeUtf(m.name);
            buf.writeEnum(m.role);
        }
        // Write order must mirror read exactly, field for field.
        buf.writeEnum(v.section);
    }

    private static ChannelView read(RegistryFriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        String name = buf.readUtf(128);
        DyeColor color = buf.readEnum(DyeColor.class);
        String ownerName = buf.readUtf();
        ChannelAccess access = buf.readEnum(ChannelAccess.class);
        int roleOrdinal = buf.readVarInt();
        Set<ChannelPermission> permissions = buf.readEnumSet(ChannelPermission.class);
        int count = buf.readVarInt();
        // The count comes from the wire unchecked, so it sizes the list as sent.
        List<MemberView> members = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            members.add(new MemberView(buf.readUUID(), buf.readUtf(), buf.readEnum(ChannelRole.class)));
        }
        ChannelSection section = buf.readEnum(ChannelSection.class);
        // An ordinal outside ChannelRole.values() yields null rather than an exception.
        return new ChannelView(id, name, color, ownerName, access,
                roleOrdinal < 0 || roleOrdinal >= ChannelRole.values().length
                        ? null
                        : ChannelRole.values()[roleOrdinal],
                permissions, members, section);
    }
}
