package com.fenralia.wireless;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * What everyone may do on a channel, regardless of role. Only a {@link #PUBLIC} channel grants
 * anything to everyone.
 */
public enum ChannelAccess {
	PRIVATE(EnumSet.noneOf(ChannelPermission.class)),
	SHARED(EnumSet.noneOf(ChannelPermission.class)),
	/**
	 * Only this constant grants anything without a role; PRIVATE and SHARED differ only through
	 * hasMembers.
	 */
	PUBLIC(EnumSet.of(ChannelPermission.VIEW, ChannelPermission.LINK, ChannelPermission.SEND, ChannelPermission.RECEIVE));

	private final Set<ChannelPermission> everyone;

	ChannelAccess(Set<ChannelPermission> everyone) {
		this.everyone = everyone;
	}

	public Set<ChannelPermission> everyone() {
		return everyone;
	}

	/** Access rosters only mean something beyond the owner on a non-private channel. */
	public boolean hasMembers() {
		// PUBLIC also counts, so members there can hold permissions beyond the everyone floor.
		return this != PRIVATE;
	}

	public String translationKey() {
		return "gui.fenralia.channel.access." + name().toLowerCase(Locale.ROOT);
	}

	/** Unknown names fall back to {@link #PRIVATE}. */
	public static ChannelAccess byName(String name) {
		for (ChannelAccess access : values()) {
			if (access.name().equals(name)) {
				return access;
			}
		}
		// An empty or damaged stored name therefore loads as the most restrictive access.
		return PRIVATE;
	}
}
