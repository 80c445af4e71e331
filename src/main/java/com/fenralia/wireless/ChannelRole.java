package com.fenralia.wireless;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/** The predefined roles, carrying fixed permission sets. */
public enum ChannelRole {
    /** Full control; never granted to others. */
    OWNER(EnumSet.allOf(ChannelPermission.class)),
    /**
     * Holds every permission like OWNER, but unlike OWNER it appears in GIVEN and can be granted.
     */
    ADMIN(EnumSet.allOf(ChannelPermission.class)),
    /** Can link to and transfer through, but not configure. */
    MEMBER(EnumSet.of(ChannelPermission.VIEW, ChannelPermission.LINK,
            ChannelPermission.SEND, ChannelPermission.RECEIVE)),
    /** Can see the channel exists, and nothing more. */
    VIEWER(EnumSet.of(ChannelPermission.VIEW));

    /** Roles that can be granted to others; OWNER is never granted. */
    public static final ChannelRole[] GIVEN = { ADMIN, MEMBER, VIEWER };

    private final Set<ChannelPermission> permissions;

    ChannelRole(Set<ChannelPermission> permissions) {
        this.permissions = permissions;
    }

    public Set<ChannelPermission> permissions() {
        return permissions;
    }

    public String translationKey() {
        return "gui.fenralia.channel.role." + name().toLowerCase(Locale.ROOT);
    }

    /** Position in {@link #GIVEN}, or 0 if not there. */
    public int givenIndex() {
        for (int i = 0; i < GIVEN.length; i++) {
            if (GIVEN[i] == this) return i;
        }
        // OWNER falls back to index 0, so its nextGiven is MEMBER.
        return 0;
    }

    /** The next role in {@link #GIVEN}, wrapping around. */
    public ChannelRole nextGiven() {
        // Cycles ADMIN, MEMBER, VIEWER, then back to ADMIN.
        return GIVEN[(givenIndex() + 1) % GIVEN.length];
    }

    /**
     * Reads a grantable {@code ChannelRole.name()} back. Any other name
     * yields {@link #MEMBER}.
     */
    public static ChannelRole byName(String name) {
        for (ChannelRole role : GIVEN) {
            if (role.name().equals(name)) return role;
        }
        // OWNER's name is also rejected here, so a stored owner name never comes back as OWNER.
        return MEMBER;
    }
}
