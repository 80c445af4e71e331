package com.fenralia.wireless;

import com.fenralia.cable.ListEntry;
import com.fenralia.cable.Resource;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The server's channel store: the channels themselves, the players' personal pads, and the
 * registry of pads, indexed by chunk and by network. Entries a loaded chunk no longer holds are
 * dropped through {@link #forgetMissing}.
 */
public final class ChannelData extends SavedData {

	/** How many non-personal channels one player may own. */
	public static final int MAX_OWNED = 64;

	private static final String NAME = "fenralia_channels";

	private final Map<UUID, Channel> channels = new LinkedHashMap<>();
	private final Map<UUID, PadEntry> pads = new HashMap<>();
	private final Map<UUID, PadConfig> pending = new HashMap<>();
	private final Map<ResourceKey<Level>, Long2ObjectMap<Set<UUID>>> byChunk = new HashMap<>();
	private final Map<UUID, Set<UUID>> byNetwork = new HashMap<>();
	private final Map<UUID, Pad> personalPads = new HashMap<>();
	private int version;
	private int padsVersion;
	private int entriesVersion;
	@Nullable
	private List<Map<UUID, List<UUID>>> senders; // [resource ordinal][target pad id] -> sending pads
	private int sendersFor = -1;
	@Nullable
	private Map<UUID, InventorySlot> slotsById;

	/** Where an inventory slot's sends are configured: whose inventory it stands for, and which slot. */
	public record InventorySlot(UUID player, int slot, PadSettings settings) {
	}

	/** Content counter, bumped on every channel change. */
	public int version() {
		return version;
	}

	public static ChannelData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(
			new SavedData.Factory<>(ChannelData::new, ChannelData::load, null),
			NAME
		);
	}

	private void changed() {
		version++;
		setDirty();
	}

	@Nullable
	public Channel get(@Nullable UUID id) {
		return id == null ? null : channels.get(id);
	}

	public Collection<Channel> all() {
		return Collections.unmodifiableCollection(channels.values());
	}

	/** The channels the player may view, sorted by section, then by name. */
	public List<Channel> visibleTo(UUID player) {
		List<Channel> visible = new ArrayList<>();
		for (Channel channel : channels.values()) {
			if (channel.can(player, ChannelPermission.VIEW)) {
				visible.add(channel);
			}
		}
		visible.sort(Comparator.<Channel, ChannelSection>comparing(channel -> channel.section(player))
			.thenComparing(Channel::name, String.CASE_INSENSITIVE_ORDER));
		return visible;
	}

	/**
	 * Whether the target stands for a whole player inventory: a player's personal pad, or a
	 * player's personal channel.
	 */
	public boolean wholeInventory(PadTarget target) {
		if (target.kind() == PadTarget.Kind.PAD) {
			return personalPads.containsKey(target.id());
		}
		Channel network = get(target.id());
		return network != null && network.personal();
	}

	/** An inventory slot of a personal pad, looked up by its slot pad id; null if there is none. */
	@Nullable
	public InventorySlot inventorySlot(UUID id) {
		// Built lazily and cleared by personalChanged, so it reflects slot settings only as of the
		// last personal pad change.
		if (slotsById == null) {
			Map<UUID, InventorySlot> slots = new HashMap<>();
			personalPads.forEach((player, pad) -> pad.settings().slots().forEach((slot, settings) ->
				slots.put(Pad.slotPadId(player, slot, settings.place()), new InventorySlot(player, slot, settings))));
			slotsById = slots;
		}
		return slotsById.get(id);
	}

	/**
	 * The pads whose settings send the given resource to the target pad, either as a target or
	 * through a filter entry. Personal pads are not included.
	 * <p>
	 * The index is rebuilt once per change to the pad entries.
	 */
	public List<PadEntry> sendersTo(UUID target, Resource resource) {
		// The index is tied to entriesVersion; any putPad or removePad that changes entries forces
		// a full rebuild on the next call.
		if (senders == null || sendersFor != entriesVersion) {
			List<Map<UUID, List<UUID>>> byResource = new ArrayList<>();
			for (Resource ignored : Resource.values()) {
				byResource.add(new HashMap<>());
			}
			for (PadEntry entry : pads.values()) {
				// Entries that send nothing, have no config, or are personal never appear as
				// senders.
				if (entry.sends() == 0 || entry.config() == null || entry.personal()) {
					continue;
				}
				PadSettings settings = PadSettings.of(entry.config().settings());
				for (Resource sent : Resource.values()) {
					if (settings.sends(sent)) {
						// A set, so a pad targeted both directly and through a filter entry is
						// listed once per resource.
						Set<UUID> places = new HashSet<>();
						settings.targets(sent).stream()
							.filter(place -> place.kind() == PadTarget.Kind.PAD)
							.forEach(place -> places.add(place.id()));
						for (ListEntry filter : settings.of(sent).filter()) {
							if (filter.to() != null && filter.to().kind() == PadTarget.Kind.PAD) {
								places.add(filter.to().id());
							}
						}
						places.forEach(place -> byResource.get(sent.ordinal())
							.computeIfAbsent(place, key -> new ArrayList<>()).add(entry.id()));
					}
				}
			}
			this.senders = byResource;
			this.sendersFor = entriesVersion;
		}
		return this.senders.get(resource.ordinal()).getOrDefault(target, List.of()).stream()
			.map(pads::get).filter(Objects::nonNull).toList();
	}

	/** How many channels list the player as a member. */
	public int membershipsOf(UUID player) {
		return (int) channels.values().stream().filter(channel -> channel.members().containsKey(player)).count();
	}

	/** Personal channels are not counted. */
	public int ownedBy(UUID player) {
		return (int) channels.values().stream().filter(channel -> channel.owner().equals(player) && !channel.personal()).count();
	}

	/**
	 * The player's personal pad, creating it and their personal channel when missing and keeping
	 * both named after the player.
	 */
	public Pad personal(ServerPlayer player) {
		UUID id = player.getUUID();
		String name = player.getGameProfile().getName();
		Channel network = channels.get(id);
		if (network == null) {
			// The personal channel reuses the player's UUID as its id, which is what makes
			// personal() true.
			network = new Channel(id, id, name, name, DyeColor.LIGHT_BLUE, ChannelAccess.PRIVATE, this::changed);
			channels.put(id, network);
			changed();
		} else if (!network.name().equals(name)) {
			network.edit(name, network.color(), network.access());
		}
		Pad pad = personalPads.get(id);
		if (pad == null) {
			// The pad's change callback captures the player id, so later edits re-register it
			// through personalChanged.
			pad = Pad.personal(id, new PadConfig(name, Optional.empty(), new CompoundTag()), () -> personalChanged(id));
			personalPads.put(id, pad);
			personalChanged(id);
		} else {
			pad.rename(name);
		}
		return pad;
	}

	/** The player's personal pad, if it exists. */
	@Nullable
	public Pad personalPad(UUID player) {
		return personalPads.get(player);
	}

	private void personalChanged(UUID player) {
		this.slotsById = null;
		Pad pad = personalPads.get(player);
		// With no pad present the listing is assumed changed, so the network is still told.
		boolean lists = true;
		if (pad != null) {
			pad.settings().sendAndReceiveAsSlots();
			PadEntry old = pads.get(pad.id());
			PadEntry entry = PadEntry.personal(pad);
			putPad(entry);
			// Compared against both the previous entry and the pad's last recorded listing, so a
			// settings-only listing change is caught too.
			lists = !entry.listedAs(old) || pad.listedAs != pad.settings().listing();
			pad.listedAs = pad.settings().listing();
		}
		setDirty();
		if (lists) {
			// The pad's listing changed, so the wireless network must be told.
			WirelessNetwork.changed();
		}
	}

	/** Null when the player already owns {@link #MAX_OWNED} channels. */
	@Nullable
	public Channel create(UUID owner, String ownerName, String name, DyeColor color, ChannelAccess access) {
		if (ownedBy(owner) >= MAX_OWNED) {
			return null;
		}
		Channel channel = new Channel(UUID.randomUUID(), owner, ownerName, name, color, access, this::changed);
		channels.put(channel.id(), channel);
		changed();
		return channel;
	}

	/** Deletes a channel and its network index; personal channels cannot be deleted. */
	public void delete(UUID id) {
		Channel channel = channels.get(id);
		// The personal check comes first, so personal channels stay in the map and keep their pads
		// indexed.
		if (channel != null && !channel.personal() && channels.remove(id) != null) {
			byNetwork.remove(id);
			changed();
		}
	}

	/** Refresh the player's cached name on every channel. */
	public void seen(UUID player, String playerName) {
		for (Channel channel : channels.values()) {
			channel.seen(player, playerName);
		}
	}

	@Nullable
	public PadEntry pad(UUID id) {
		return pads.get(id);
	}

	/** Bumps when a pad's listing changes or a pad is removed. */
	public int padsVersion() {
		return padsVersion;
	}

	void putPad(PadEntry entry) {
		PadEntry old = pads.put(entry.id(), entry);
		// Equal entries are a no-op: no reindex, no version bumps, no save.
		if (!entry.equals(old)) {
			if (old != null) {
				// Unindex the old entry before indexing the new one, since its chunk or network
				// may differ.
				unindex(old);
			}
			index(entry);
			// padsVersion bumps only for listing changes; entriesVersion bumps for any change,
			// which drives the senders index.
			if (!entry.listedAs(old)) {
				padsVersion++;
			}
			entriesVersion++;
			setDirty();
		}
	}

	void removePad(UUID id) {
		PadEntry old = pads.remove(id);
		// Pending config is dropped even when no entry existed, so stray pending state cannot
		// outlive its pad.
		pending.remove(id);
		if (old != null) {
			unindex(old);
			padsVersion++;
			entriesVersion++;
			setDirty();
		}
	}

	/** Stores a pending configuration for a known pad and applies it to its entry. */
	void putPending(UUID id, PadConfig config) {
		PadEntry entry = pads.get(id);
		if (entry != null) {
			// Pending config is ignored for unknown pads, since it would have nothing to apply to.
			pending.put(id, config);
			putPad(entry.with(config));
			setDirty();
		}
	}

	@Nullable
	PadConfig takePending(UUID id) {
		PadConfig config = pending.remove(id);
		if (config != null) {
			setDirty();
		}
		return config;
	}

	/** The pad's pending configuration, else the one on its entry, else null. */
	@Nullable
	PadConfig configOf(UUID id) {
		PadConfig config = pending.get(id);
		PadEntry entry = pads.get(id);
		return config != null ? config : entry == null ? null : entry.config();
	}

	/** Drop the chunk's entries that are not among the pads present in it. */
	void forgetMissing(ResourceKey<Level> dimension, ChunkPos chunk, Set<UUID> present) {
		Long2ObjectMap<Set<UUID>> chunks = byChunk.get(dimension);
		Set<UUID> listed = chunks == null ? null : chunks.get(chunk.toLong());
		if (listed != null) {
			// Copied first because removePad edits this same set through unindex.
			for (UUID id : List.copyOf(listed)) {
				if (!present.contains(id)) {
					removePad(id);
				}
			}
		}
	}

	private void index(PadEntry entry) {
		byChunk.computeIfAbsent(entry.dimension(), key -> new Long2ObjectOpenHashMap<>())
			.computeIfAbsent(ChunkPos.asLong(entry.pos()), key -> new HashSet<>()).add(entry.id());
		if (entry.network() != null) {
			byNetwork.computeIfAbsent(entry.network(), key -> new HashSet<>()).add(entry.id());
		}
	}

	private void unindex(PadEntry entry) {
		Long2ObjectMap<Set<UUID>> chunks = byChunk.get(entry.dimension());
		Set<UUID> ids = chunks == null ? null : chunks.get(ChunkPos.asLong(entry.pos()));
		if (ids != null && ids.remove(entry.id()) && ids.isEmpty()) {
			chunks.remove(ChunkPos.asLong(entry.pos()));
		}
		// Entries with no network were never indexed here: never assume they were.
		Set<UUID> onNetwork = entry.network() == null ? null : byNetwork.get(entry.network());
		if (onNetwork != null && onNetwork.remove(entry.id()) && onNetwork.isEmpty()) {
			byNetwork.remove(entry.network());
		}
	}

	public List<PadEntry> padsOf(UUID network) {
		return padsOf(Set.of(network)).getOrDefault(network, List.of());
	}

	/** Several networks' pads in one pass over the registry. */
	public Map<UUID, List<PadEntry>> padsOf(Set<UUID> networks) {
		Map<UUID, List<PadEntry>> found = new HashMap<>();
		for (UUID network : networks) {
			Set<UUID> ids = byNetwork.get(network);
			if (ids != null) {
				List<PadEntry> list = new ArrayList<>(ids.size());
				// Assumes every indexed id still has an entry; index and pads are kept in step by
				// putPad and removePad.
				ids.forEach(id -> list.add(pads.get(id)));
				found.put(network, list);
			}
		}
		// Named pads first, then by name, host and finally id.
		Comparator<PadEntry> order = Comparator.comparing((PadEntry entry) -> entry.name().isEmpty())
			.thenComparing(PadEntry::name, String.CASE_INSENSITIVE_ORDER)
			.thenComparing(PadEntry::host)
			.thenComparing(PadEntry::id);
		found.values().forEach(networkPads -> networkPads.sort(order));
		return found;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		channels.values().forEach(channel -> list.add(channel.save()));
		tag.put("channels", list);
		ListTag padList = new ListTag();
		pads.values().forEach(entry -> {
			CompoundTag saved = entry.save();
			PadConfig changed = pending.get(entry.id());
			if (changed != null) {
				// Pending config is saved inside its pad's entry, so it is only restored for pads
				// that still load.
				saved.put("pending", PadConfig.CODEC.encodeStart(NbtOps.INSTANCE, changed).getOrThrow());
			}
			padList.add(saved);
		});
		tag.put("pads", padList);
		ListTag personal = new ListTag();
		personalPads.values().forEach(pad -> personal.add(pad.save()));
		tag.put("personal_pads", personal);
		return tag;
	}

	public static ChannelData load(CompoundTag tag, HolderLookup.Provider registries) {
		ChannelData data = new ChannelData();
		ListTag list = tag.getList("channels", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			Channel channel = Channel.load(list.getCompound(i), data::changed);
			if (channel != null) {
				data.channels.put(channel.id(), channel);
			}
		}
		ListTag padList = tag.getList("pads", Tag.TAG_COMPOUND);
		for (int i = 0; i < padList.size(); i++) {
			CompoundTag saved = padList.getCompound(i);
			PadEntry entry = PadEntry.load(saved);
			if (entry != null) {
				data.pads.put(entry.id(), entry);
				// Loading indexes directly without putPad, so versions stay at zero and nothing is
				// marked dirty.
				data.index(entry);
				if (saved.contains("pending")) {
					// A pending config that fails to parse is silently dropped, keeping the pad
					// itself.
					PadConfig.CODEC.parse(NbtOps.INSTANCE, saved.get("pending")).result()
						.ifPresent(config -> data.pending.put(entry.id(), config));
				}
			}
		}
		ListTag personal = tag.getList("personal_pads", Tag.TAG_COMPOUND);
		for (int i = 0; i < personal.size(); i++) {
			CompoundTag saved = personal.getCompound(i);
			if (saved.hasUUID("id")) {
				UUID player = saved.getUUID("id");
				// Personal pads are not put into pads here; their entries come back when
				// personal() or a change re-registers them.
				data.personalPads.put(player, Pad.personal(player,
					new PadConfig(saved.getString("name"), Optional.empty(), saved.getCompound("settings")),
					() -> data.personalChanged(player)));
			}
		}
		return data;
	}
}
