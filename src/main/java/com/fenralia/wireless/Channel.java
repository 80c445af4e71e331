package com.fenralia.wireless;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

/**
 * A wireless channel: a named network with an owner, members and an access level.
 * <p>
 * What everyone may do is set by {@link #access}; members and the owner add their
 * {@link ChannelRole}'s permissions on top. The owner never changes.
 */
public final class Channel {

	public static final int MAX_NAME_LENGTH = 32;
	public static final int MAX_MEMBERS = 64;

	/** A persisted access grant: the name is cached for display, resolved by UUID. */
	public record Member(String name, ChannelRole role) {
	}

	private final UUID id;
	private final UUID owner;
	private String ownerName;
	private String name;
	private DyeColor color;
	private ChannelAccess access;
	private final Map<UUID, Member> members = new LinkedHashMap<>();
	private final Runnable onChange;

	Channel(UUID id, UUID owner, String ownerName, String name, DyeColor color, ChannelAccess access, Runnable onChange) {
		this.id = id;
		this.owner = owner;
		this.ownerName = ownerName;
		this.name = name;
		this.color = color;
		this.access = access;
		this.onChange = onChange;
	}

	/** A valid channel name, or null if nothing printable remains. */
	@Nullable
	public static String cleanName(String typed) {
		String clean = Pad.cleanName(typed);
		return clean.isEmpty() ? null : clean;
	}

	public UUID id() {
		return id;
	}

	public UUID owner() {
		return owner;
	}

	/** The owner's own channel, whose id is the owner's id, backing their personal pad. */
	public boolean personal() {
		// Only channels built with id equal to owner are personal; ChannelData.personal creates
		// them that way.
		return id.equals(owner);
	}

	/** Which list the viewer sees this channel in. */
	public ChannelSection section(UUID viewer) {
		if (owner.equals(viewer)) {
			return personal() ? ChannelSection.PERSONAL : ChannelSection.YOURS;
		}
		// A viewer with no counted role lands in PUBLIC even when they see the channel for another
		// reason.
		return role(viewer) != null ? ChannelSection.SHARED : ChannelSection.PUBLIC;
	}

	public String ownerName() {
		return ownerName;
	}

	public String name() {
		return name;
	}

	public DyeColor color() {
		return color;
	}

	public ChannelAccess access() {
		return access;
	}

	public Map<UUID, Member> members() {
		return Collections.unmodifiableMap(members);
	}

	/** The player's role, the owner's implicit one included; null without a grant that counts. */
	@Nullable
	public ChannelRole role(UUID player) {
		if (player.equals(owner)) {
			return ChannelRole.OWNER;
		}
		// On a PRIVATE channel stored members are kept but grant nothing, so switching back to
		// SHARED restores them.
		Member member = access.hasMembers() ? members.get(player) : null;
		return member == null ? null : member.role();
	}

	/** What any player can do on this channel: the access's floor, plus their role's. */
	public Set<ChannelPermission> permissions(UUID player) {
		Set<ChannelPermission> permissions = EnumSet.noneOf(ChannelPermission.class);
		permissions.addAll(access.everyone());
		ChannelRole role = role(player);
		if (role != null) {
			permissions.addAll(role.permissions());
		}
		return permissions;
	}

	public boolean can(UUID player, ChannelPermission permission) {
		// Checks the access floor before resolving the role, so a PUBLIC channel answers without a
		// member lookup.
		if (access.everyone().contains(permission)) {
			return true;
		}
		ChannelRole role = role(player);
		return role != null && role.permissions().contains(permission);
	}

	/** Apply owner edits, notifying only when something actually changed. */
	public void edit(String name, DyeColor color, ChannelAccess access) {
		// Color and access are enums, so identity comparison is exact; name needs equals.
		if (!name.equals(this.name) || color != this.color || access != this.access) {
			this.name = name;
			this.color = color;
			this.access = access;
			onChange.run();
		}
	}

	/** Grant or regrant; grants to the owner are refused. False when adding a newcomer would exceed {@link #MAX_MEMBERS}. */
	public boolean putMember(UUID player, String playerName, ChannelRole role) {
		// The owner is refused outright; re-granting an existing member is allowed even at the
		// cap, because it does not grow the map.
		if (player.equals(owner) || !members.containsKey(player) && members.size() >= MAX_MEMBERS) {
			return false;
		}
		Member member = new Member(playerName, role);
		// Member is a record, so an identical regrant compares equal and does not notify.
		if (!member.equals(members.put(player, member))) {
			onChange.run();
		}
		return true;
	}

	public void removeMember(UUID player) {
		if (members.remove(player) != null) {
			onChange.run();
		}
	}

	/** Refresh the player's cached name. Unknown players are not added. */
	void seen(UUID player, String playerName) {
		// The owner is never in members, so both branches cannot fire for the same player; each
		// change notifies separately.
		if (player.equals(owner) && !ownerName.equals(playerName)) {
			ownerName = playerName;
			onChange.run();
		}
		Member member = members.get(player);
		if (member != null && !member.name().equals(playerName)) {
			members.put(player, new Member(playerName, member.role()));
			onChange.run();
		}
	}

	CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("id", id);
		tag.putUUID("owner", owner);
		tag.putString("owner_name", ownerName);
		tag.putString("name", name);
		tag.putString("color", color.getSerializedName());
		tag.putString("access", access.name());
		ListTag list = new ListTag();
		members.forEach((player, member) -> {
			CompoundTag saved = new CompoundTag();
			saved.putUUID("id", player);
			saved.putString("name", member.name());
			saved.putString("role", member.role().name());
			list.add(saved);
		});
		tag.put("members", list);
		return tag;
	}

	/** Null for damaged tags, so one bad entry cannot take the whole list with it. */
	@Nullable
	static Channel load(CompoundTag tag, Runnable onChange) {
		if (!tag.hasUUID("id") || !tag.hasUUID("owner")) {
			return null;
		}
		// A stored name that cleans to nothing loads as "?", so the channel is kept rather than
		// dropped.
		String name = cleanName(tag.getString("name"));
		Channel channel = new Channel(tag.getUUID("id"), tag.getUUID("owner"), tag.getString("owner_name"),
			name == null ? "?" : name, DyeColor.byName(tag.getString("color"), DyeColor.WHITE),
			ChannelAccess.byName(tag.getString("access")), onChange);
		ListTag list = tag.getList("members", Tag.TAG_COMPOUND);
		// The member cap is enforced on load too, so an oversized saved list is truncated to the
		// first MAX_MEMBERS entries.
		for (int i = 0; i < list.size() && channel.members.size() < MAX_MEMBERS; i++) {
			CompoundTag saved = list.getCompound(i);
			// Entries naming the owner are skipped to keep the rule that the owner has no member
			// entry.
			if (saved.hasUUID("id") && !saved.getUUID("id").equals(channel.owner)) {
				channel.members.put(saved.getUUID("id"), new Member(saved.getString("name"), ChannelRole.byName(saved.getString("role"))));
			}
		}
		return channel;
	}
}
