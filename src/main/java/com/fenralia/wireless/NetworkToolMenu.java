package com.fenralia.wireless;

import com.mojang.authlib.GameProfile;
import com.fenralia.cable.Resource;
import com.fenralia.content.ModDataComponents;
import com.fenralia.content.ModItems;
import com.fenralia.content.ModMenus;
import com.fenralia.network.Throttle;
import com.fenralia.util.ChunkSafe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class NetworkToolMenu extends AbstractContainerMenu {

	/** Codec for the channel list sent when the screen opens. */
	private static final StreamCodec<RegistryFriendlyByteBuf, List<ChannelView>> VIEWS
			= ChannelView.STREAM_CODEC.apply(ByteBufCodecs.list());

	/** Codec for the selected channel, if any. */
	private static final StreamCodec<RegistryFriendlyByteBuf, Optional<UUID>> SELECTED
			= ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC).cast();

	/** Ticks between checks for changed channel data. */
	static final int REFRESH_TICKS = 4;

	public enum Action {
		CREATE, EDIT, DELETE, SELECT, ADD_MEMBER, SET_ROLE, REMOVE_MEMBER, OPEN_PAD, SUMMARY, PAD_DETAIL, OPEN_SLOT
	}

	private final Player player;
	private final InteractionHand hand;

	// Server mirrors of what the client is currently holding.
	private int sentVersion = -1;
	@Nullable
	private UUID sentSelected;
	private int sentPadsVersion = -1;
	private int sentSlotsVersion = -1;
	private Set<UUID> sentUnloaded = Set.of();

	/** Most channels listed in one menu; at least the selected one is always sent. */
	static final int MAX_LISTED = 512;

	/** Channel changes a player may click per second. */
	private static final int CHANGES_PER_SECOND = 10;

	/** Most channels one player may belong to. */
	static final int MAX_MEMBERSHIPS = 128;

	private static final int SUMMARY_TICKS = 10;

	private static final int DETAILS_PER_SECOND = 16;
	private int ticks;
	private int sentPersonal = -1;
	private List<Integer> sentReceiving = List.of();
	private List<Integer> sentSending = List.of();
	@Nullable
	private PadSettings personal;
	private Set<Integer> receivingSlots = Set.of();
	private Set<Integer> sendingSlots = Set.of();
	/** How long after a receive a slot still counts as busy. */
	private static final int BUSY_TICKS = 40;
	public static final int OPEN_TICKS = 5;
	private Map<UUID, PadSummary> summaries = Map.of();
	@Nullable
	private UUID summaryFor;
	private final Map<UUID, NetworkSummaryPayload.Detail> details = new HashMap<>();
	private int summaryVersion;
	private Set<UUID> unloaded = Set.of();
	@Nullable
	private UUID usageFor;
	@Nullable
	private WirelessNetwork.Usage usage;
	private static final int WATCH_TICKS = 100;
	private int messages;

	/** Builds the client-side menu from the data written by {@link #open}. */
	public static NetworkToolMenu read(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
		NetworkToolMenu menu = new NetworkToolMenu(containerId, inventory, buffer.readEnum(InteractionHand.class));
		menu.receive(VIEWS.decode(buffer), SELECTED.decode(buffer).orElse(null),
				ChannelListPayload.PADS.decode(buffer), ChannelListPayload.UNLOADED.decode(buffer));
		return menu;
	}

	private NetworkToolMenu(int containerId, Inventory inventory, InteractionHand hand) {
		super(ModMenus.NETWORK_TOOL.get(), containerId);
		this.player = inventory.player;
		this.hand = hand;

		/* The player's inventory as hidden slots that can never be used. */
		for (int slot = 0; slot < inventory.getContainerSize(); slot++)
			addSlot(new HiddenSlot(inventory, slot));
	}

	/** A slot that is never drawn, picked up from or placed into. */
	private static final class HiddenSlot extends Slot {

		HiddenSlot(Inventory inventory, int slot) {
			/* Placed far off-screen. */
			super(inventory, slot, -10000, -10000);
		}

		@Override
		public boolean isActive() {
			return false;
		}

		@Override
		public boolean mayPickup(Player player) {
			return false;
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			return false;
		}
	}

	/** Opens the tool's screen; only the player carrying it is sent the list. */
	public static void open(ServerPlayer player, InteractionHand hand) {
		// At most one open per OPEN_TICKS ticks; extra attempts are dropped silently.
		if (!Throttle.allow(player, "open_tool", 1, OPEN_TICKS)) return;

		ChannelData data = ChannelData.get(player.server);
		data.seen(player.getUUID(), player.getGameProfile().getName());
		// Runs before the selection is read so an unviewable channel is never sent.
		refreshTool(data, player, player.getItemInHand(hand));

		Optional<UUID> selected = Optional.ofNullable(selectedId(player.getItemInHand(hand)));
		List<ChannelView> views = views(data, player, selected.orElse(null));
		List<PadInfo.PadView> pads = pads(data, player, selected.orElse(null));
		Set<UUID> unloaded = unloaded(player.server, data, player, selected.orElse(null));

		player.openMenu(new SimpleMenuProvider(
				(menuId, inv, p) -> {
					// The factory runs after the buffer data above was computed, so the mirrors
					// record the same versions the client is about to read.
					NetworkToolMenu menu = new NetworkToolMenu(menuId, inv, hand);

					/*
					 * Records what the opening data carries, so the first
					 * sync only sends what changed since.
					 */
					menu.sentVersion = data.version();
					menu.sentSelected = selected.orElse(null);
					menu.sentPadsVersion = data.padsVersion();
					menu.sentUnloaded = unloaded;

					return menu;
				},
				Component.translatable("item.fenralia.network_tool")),
				buffer -> {
					buffer.writeEnum(hand);
					VIEWS.encode(buffer, views);
					SELECTED.encode(buffer, selected);
					ChannelListPayload.PADS.encode(buffer, pads);
					ChannelListPayload.UNLOADED.encode(buffer, List.copyOf(unloaded));
				});
	}

	private static Set<UUID> unloaded(MinecraftServer server, ChannelData data, Player player, @Nullable UUID selected) {
		Channel channel = data.get(selected);
		if (channel == null
				|| !channel.can(player.getUUID(), ChannelPermission.VIEW)
				|| channel.personal())
			return Set.of();

		Set<UUID> unloaded = new HashSet<>();

		// Scans at most 1000 pads per channel.
		data.padsOf(channel.id()).stream()
				.limit(1000).forEach(entry -> {
					ServerLevel level = server.getLevel(entry.dimension());

					/* A personal pad counts as unloaded while its owner is offline. */
					if (entry.personal()) {
						// Personal pads are keyed by their owner's id, which is why a player
						// lookup by entry id decides whether they are loaded.
						if (server.getPlayerList().getPlayer(entry.id()) == null)
							unloaded.add(entry.id());
						return;
					}

					// Pads whose place the player may not see are never reported as unloaded.
					if (!PadInfo.placeShown(channel, entry, player.getUUID(), data)) return;
					if (level == null || ChunkSafe.chunk(level, entry.pos()) == null)
						unloaded.add(entry.id());
				});

		return unloaded;
	}

	/**
	 * The channels the player can see, capped at {@link #MAX_LISTED} but
	 * always including the selected one.
	 */
	private static List<ChannelView> views(ChannelData data, Player player, @Nullable UUID selected) {
		List<Channel> visible = data.visibleTo(player.getUUID());
		List<ChannelView> views = new ArrayList<>(Math.min(visible.size(), MAX_LISTED + 1));

		// Fills up to MAX_LISTED and then only admits the selected channel, so the list holds at
		// most MAX_LISTED + 1 entries.
		for (Channel channel : visible)
			if (views.size() < MAX_LISTED || channel.id().equals(selected))
				views.add(ChannelView.of(channel, player.getUUID()));

		return views;
	}

	/** The selected channel's pads as the player may see them. */
	private static List<PadInfo.PadView> pads(ChannelData data, Player player, @Nullable UUID selected) {
		Channel channel = data.get(selected);

		if (channel == null || !channel.can(player.getUUID(), ChannelPermission.VIEW)) return List.of();

		/* A personal channel lists one row per configured slot. */
		if (channel.personal())
			return slotPads(data, channel, player).values().stream()
					.map(PadInfo.PadView::ofSlot).toList();

		// Capped at 1000 rows like the unloaded scan, so both cover the same pads.
		return data.padsOf(channel.id()).stream().limit(1000)
				.map(entry -> PadInfo.PadView.of(entry, PadInfo.placeShown(channel, entry, player.getUUID(), data)))
				.toList();
	}

	@Nullable
	private static UUID selectedId(ItemStack tool) {
		ChannelRef ref = tool.get(ModDataComponents.SELECTED_CHANNEL);
		return ref == null ? null : ref.id();
	}

	/**
	 * Keeps the tool's selected channel up to date, clearing it once the
	 * player can no longer view it.
	 */
	private static void refreshTool(ChannelData data, Player player, ItemStack tool) {
		ChannelRef ref = tool.get(ModDataComponents.SELECTED_CHANNEL);

		if (ref == null) return;

		Channel channel = data.get(ref.id());

		// A ref whose stored data differs from the live channel, such as a renamed one, is
		// rewritten so the item stays current.
		if (channel == null || !channel.can(player.getUUID(), ChannelPermission.VIEW))
			tool.remove(ModDataComponents.SELECTED_CHANNEL);
		else if (!ref.equals(ChannelRef.of(channel)))
			tool.set(ModDataComponents.SELECTED_CHANNEL, ChannelRef.of(channel));
	}

	private ItemStack tool() {
		return player.getItemInHand(hand);
	}

	@Override
	public void broadcastChanges() {
		super.broadcastChanges();

		if (!(player instanceof ServerPlayer serverPlayer)) return;

		ChannelData data = ChannelData.get(serverPlayer.server);
		int tick = ticks++;

		/* The personal pad's settings version, so slot changes also refresh the list. */
		Pad personalPad = data.personalPad(player.getUUID());
		int slotsVersion = personalPad == null ? -1 : personalPad.settings().version();
		// Compares the item's current selection with what the client last got; the player may
		// change it through SELECT or elsewhere.
		boolean picked = !Objects.equals(selectedId(tool()), sentSelected);
		// A new selection is sent at once; other version changes wait for a REFRESH_TICKS
		// boundary, so a burst of edits costs at most one list every 4 ticks.
		boolean changed = picked
				|| ((data.version() != sentVersion
						|| data.padsVersion() != sentPadsVersion
						|| slotsVersion != sentSlotsVersion)
						&& tick % REFRESH_TICKS == 0);

		if (changed) {
			// The tool is refreshed before sentSelected is read, so a channel the player lost VIEW
			// on is dropped from both the item and the mirror in the same tick.
			refreshTool(data, player, tool());
			sentVersion = data.version();
			sentPadsVersion = data.padsVersion();
			sentSlotsVersion = slotsVersion;
			sentSelected = selectedId(tool());
		}

		/*
		 * Rechecked every second as well as on change, since chunks
		 * unloading change no version.
		 */
		boolean second = tick % 20 == 0;
		// Reuses the last set unless something changed or a second has passed, since the scan
		// walks up to 1000 pads.
		Set<UUID> unloaded = !changed && !second ? sentUnloaded
				: unloaded(serverPlayer.server, data, player, sentSelected);

		// A changed unloaded set alone is enough to resend the whole list.
		if (changed || !unloaded.equals(sentUnloaded)) {
			sentUnloaded = unloaded;

			PacketDistributor.sendToPlayer(serverPlayer, new ChannelListPayload(
					containerId,
					views(data, player, sentSelected),
					Optional.ofNullable(sentSelected), pads(data, player, sentSelected),
					List.copyOf(unloaded)));
		}

		Channel selected = data.get(sentSelected);

		/*
		 * While the selected channel is the player's own, their personal
		 * slots are sent as well.
		 */
		Pad mine = selected != null && selected.id().equals(player.getUUID())
				? data.personalPad(player.getUUID()) : null;

		// Personal slot data is only checked on even ticks.
		if (mine != null && tick % 2 == 0) {
			boolean moved = picked || mine.settings().version() != sentPersonal;
			// Busy slots are rescanned when the settings moved or every SUMMARY_TICKS ticks;
			// otherwise the last lists are kept so no packet goes out.
			List<Integer> busyReceiving = !moved && tick % SUMMARY_TICKS != 0
					? sentReceiving : busySlots(mine, false);
			List<Integer> busySending = !moved && tick % SUMMARY_TICKS != 0 ? sentSending : busySlots(mine, true);

			if (moved || !busyReceiving.equals(sentReceiving) || !busySending.equals(sentSending)) {
				sentPersonal = mine.settings().version();
				sentReceiving = busyReceiving;
				sentSending = busySending;

				PacketDistributor.sendToPlayer(serverPlayer, new PersonalSlotsPayload(
						containerId, mine.settings().save(), busyReceiving, busySending));
			}
		}

		/* While the open screen is reading one channel's usage, keep it coming. */
		if ((changed || tick % 5 == 0)
				&& selected != null && selected.can(player.getUUID(), ChannelPermission.VIEW)) {
			/*
			 * A viewer who cannot configure a public channel gets the usage
			 * with its loaded details hidden.
			 */
			boolean shared = selected.access() == ChannelAccess.PUBLIC
					&& !selected.can(player.getUUID(), ChannelPermission.CONFIGURE);
			// A viewer of a public channel without CONFIGURE receives the usage with loaded
			// details hidden.
			WirelessNetwork.Usage usage = WirelessNetwork.usage(selected.id());

			PacketDistributor.sendToPlayer(serverPlayer, new NetworkUsagePayload(
					containerId, selected.id(), shared ? usage.hidingLoaded() : usage));
		}

	}

	void act(Action action, @Nullable UUID channel, @Nullable UUID member, String name, int value) {
		if (!(player instanceof ServerPlayer serverPlayer)) return;

		ChannelData data = ChannelData.get(serverPlayer.server);
		Channel target = data.get(channel);
		UUID me = player.getUUID();

		/* Actions that change a channel share one rate limit. */
		boolean change = switch (action) {
			case CREATE, EDIT, DELETE, ADD_MEMBER, SET_ROLE, REMOVE_MEMBER -> true;
			default -> false;
		};

		// One shared budget of CHANGES_PER_SECOND per 20 ticks covers all six changing actions
		// together.
		if (change && !Throttle.allow(serverPlayer, "channel_change", CHANGES_PER_SECOND, 20))
			return;

		switch (action) {
			case CREATE -> {
				String cleaned = Channel.cleanName(name);

				// A null cleaned name means the name was rejected; nothing is created or reported.
				if (cleaned == null) return;

				Channel created = data.create(me, player.getGameProfile().getName(), cleaned, color(value),
						access(value));

				// A null result is reported as the too-many-channels message with limit 64.
				if (created == null) {
					tell(Component.translatable("message.fenralia.channel.too_many", ChannelData.MAX_OWNED));

					return;
				}

				/* The new channel becomes the tool's selection. */
				tool().set(ModDataComponents.SELECTED_CHANNEL, ChannelRef.of(created));
			}

			case EDIT -> {
				String cleanedName = Channel.cleanName(name);

				if (target == null || cleanedName == null || !target.can(me, ChannelPermission.CONFIGURE)) return;

				DyeColor before = target.color();
				/* A personal channel keeps its name. */
				target.edit(target.personal() ? target.name() : cleanedName, color(value), access(value));

				/* Only a colour change needs the network refreshed. */
				if (target.color() != before) WirelessNetwork.networkChanged(target.id());
			}

			case DELETE -> {
				// Only the owner may delete, and personal channels can never be deleted.
				if (target == null || !target.owner().equals(me) || target.personal()) return;

				data.delete(target.id());
				WirelessNetwork.networkChanged(target.id());
			}

			case SELECT -> {
				/* Selecting has its own rate limit. */
				if (!Throttle.allow(serverPlayer, "tool_select", CHANGES_PER_SECOND, 20))
					return;

				// A null or unknown channel id clears the selection; a visible one replaces it;
				// anything else is ignored.
				if (target == null) {
					tool().remove(ModDataComponents.SELECTED_CHANNEL);
				} else if (target.can(me, ChannelPermission.VIEW)) {
					tool().set(ModDataComponents.SELECTED_CHANNEL, ChannelRef.of(target));
				}
			}

			case ADD_MEMBER -> {
				if (target == null || !target.can(me, ChannelPermission.CONFIGURE)) return;

				/* Only channels whose access has members can be given one. */
				if (!target.access().hasMembers()) return;

				/* Only online players can be added. */
				ServerPlayer added = serverPlayer.server.getPlayerList().getPlayerByName(name.trim());
				GameProfile profile = added == null ? null : added.getGameProfile();

				if (profile == null) {
					tell(Component.translatable("message.fenralia.channel.no_player", name.trim()));
				}
				else if (profile.getId().equals(target.owner())) {
					tell(Component.translatable("message.fenralia.channel.is_owner", profile.getName()));
				} else if (target.members().containsKey(profile.getId())) {
					tell(Component.translatable("message.fenralia.channel.already_member", profile.getName()));
				}
				/* Caps how many channels one player can belong to. */
				else if (data.membershipsOf(profile.getId()) >= MAX_MEMBERSHIPS) {
					tell(Component.translatable("message.fenralia.channel.too_many_memberships",
							profile.getName(), MAX_MEMBERSHIPS));
				}
				else if (!target.putMember(profile.getId(), profile.getName(), ChannelRole.MEMBER)) {
					tell(Component.translatable("message.fenralia.channel.full", Channel.MAX_MEMBERS));

					return;
				}
			}

			case SET_ROLE -> {
				if (target == null || member == null
						|| !target.can(me, ChannelPermission.CONFIGURE)
						/* Only a member can be given a rank, the rest are not on the list. */
						|| !target.members().containsKey(member)
						|| value < 0 || value >= ChannelRole.GIVEN.length)
					return;

				// Keeps the member's stored name and only swaps the role.
				target.putMember(member, target.members().get(member).name(), ChannelRole.GIVEN[value]);
			}

			case REMOVE_MEMBER -> {
				/* Members may remove themselves. */
				if (target == null || member == null
						|| (!member.equals(me) && !target.can(me, ChannelPermission.CONFIGURE)))
					return;

				target.removeMember(member);
			}

			case OPEN_PAD -> {
				/* Opens a pad remotely; a refusal is shown as a message. */
				Component refused = member == null || !Throttle.allow(serverPlayer, "open_pad", 1, 5)
						? null
						: Pads.openFromAfar(serverPlayer, member);

				if (refused != null) tell(refused);
			}

			case SUMMARY -> {
				if (target == null || !target.can(me, ChannelPermission.VIEW)
						|| !Throttle.allow(serverPlayer, "summary", 1, SUMMARY_TICKS))
					return;

				List<PadSummary> summaries = new ArrayList<>();

				// The player's own slot pads come first, then up to 1000 placed pads; personal
				// entries are skipped there to avoid listing them twice.
				slotPads(data, target, player).values().forEach(pad -> summaries.add(PadSummary.of(
						PadEntry.personal(pad), pad.settings(), data, me, serverPlayer.serverLevel(), pad)));

				data.padsOf(target.id()).stream()
						.filter(entry -> !entry.personal()).limit(1000).forEach(entry -> {
					ServerLevel level = levelOf(serverPlayer.server, entry);
					boolean shown = PadInfo.placeShown(target, entry, me, data);
					Pad loaded = live(serverPlayer.server, data, entry);
					// Unloaded pads fall back to their saved config; pads with neither are left
					// out.
					PadSettings settings = loaded != null ? loaded.settings()
							: settingsOf(data, entry.id());

					// A pad whose place is hidden is summarised without its live pad.
					if (settings != null) summaries.add(PadSummary.of(entry, settings,
							data, me, level, shown ? loaded : null, !shown));
				});

				PacketDistributor.sendToPlayer(serverPlayer, new NetworkSummaryPayload(
						containerId, target.id(), summaries, Optional.empty()));
			}

			case PAD_DETAIL -> {
				// A pad id matching one of the player's own slots is treated as that slot;
				// otherwise it is looked up as a placed pad.
				Pad own = member == null || target == null ? null
						: slotPads(data, target, player).values().stream()
								.filter(pad -> pad.id().equals(member)).findFirst().orElse(null);
				PadEntry entry = own != null ? PadEntry.personal(own)
						: member == null ? null : data.pad(member);
				ServerLevel level = own != null ? serverPlayer.serverLevel()
						: entry == null ? null : levelOf(serverPlayer.server, entry);
				Pad loaded = own != null ? own
						: entry == null ? null : live(serverPlayer.server, data, entry);
				PadSettings settings = loaded != null ? loaded.settings()
						: entry == null ? null : settingsOf(data, entry.id());

				/* Personal pads are only detailed as the player's own slots. */
				boolean reachable = entry == null || !entry.personal() || own != null;

				if (target != null
						&& target.can(me, ChannelPermission.VIEW)
						&& settings != null
						&& target.id().equals(entry.network())
						&& reachable
						&& Throttle.allow(serverPlayer, "pad_detail", DETAILS_PER_SECOND, 20)) {
					List<Pad.Moving> moving = List.of();

					/* Moving items are only read from loaded pads the player may see. */
					if (loaded != null
							&& (own != null || PadInfo.placeShown(target, entry, me, data))) {
						/* Keeps the pad watched for a while. */
						loaded.watch(level.getGameTime() + WATCH_TICKS);
						moving = loaded.moving(level.getGameTime());
					}

					PadConfig config = data.configOf(entry.id());
					// An empty string stands for no link or no config.
					String linkedBy = config == null ? ""
							: config.link().map(link -> PadInfo.name(
									serverPlayer.server, link.linkedBy())).orElse("");

					NetworkSummaryPayload.Detail detail = new NetworkSummaryPayload.Detail(
							entry.id(), settings.save(), PadSummary.names(entry, settings, data, me), linkedBy, moving);

					PacketDistributor.sendToPlayer(serverPlayer, new NetworkSummaryPayload(
							containerId, target.id(), List.of(), Optional.of(detail)));
				}
			}

			case OPEN_SLOT -> {
				/* Opens a personal pad slot, rate limited like opening a pad. */
				if (value >= 0 && Throttle.allow(serverPlayer, "open_pad", 1, 5))
					Pads.openSlot(serverPlayer, value);
			}
		}
	}

	/** [player]'s personal pads by slot; empty unless the channel is their personal one. */
	private static Map<Integer, Pad> slotPads(ChannelData data, Channel channel, Player player) {
		// Only the owner of a personal channel gets its slots; anyone else gets an empty map.
		Pad personalPad = channel.personal() && channel.owner().equals(player.getUUID())
				? data.personalPad(channel.id()) : null;
		// TreeMap keeps the slots in ascending order for the rows shown.
		Map<Integer, Pad> pads = new TreeMap<>();

		if (personalPad != null) personalPad.settings().slots().forEach((slot, settings) -> {
			// Slots that neither send nor receive are left out.
			if (settings.sendsAny() || settings.receivesAny())
				pads.put(slot, personalPad.slotPad(slot));
		});

		return pads;
	}

	/**
	 * Slots with recent work: a receive within the recency window, or -
	 * with [send] - a send still in progress.
	 */
	private List<Integer> busySlots(Pad personalPad, boolean send) {
		long now = player.level().getGameTime();
		List<Integer> busy = new ArrayList<>();
		personalPad.settings().slots().forEach((slot, settings) -> {
			if ((send ? settings.sendsAny() : settings.receivesAny())) {
				Pad sub = personalPad.slotPad(slot);
				for (Resource resource : Resource.values()) {
					// A send slot is busy only while SENDING a resource it is set to send; a
					// receive slot is busy if it received within BUSY_TICKS ticks, Long.MIN_VALUE
					// meaning never.
					boolean active = send ? sub.sendStatus(resource) == PadStatus.SENDING
							&& settings.sends(resource)
							: sub.lastReceived(resource) != Long.MIN_VALUE
								&& now - sub.lastReceived(resource) <= BUSY_TICKS;

					if (active) {
						busy.add(slot);

						// One active resource is enough to mark the slot, so each slot is listed
						// at most once.
						break;
					}
				}
			}
		});

		return busy;
	}

	/** The level a pad is actually standing in, or null while it is unreachable. */
	@Nullable
	private static ServerLevel levelOf(MinecraftServer server, PadEntry entry) {
		if (entry.personal()) {
			// Personal pad entries use the owner's id as the pad id.
			ServerPlayer owner = server.getPlayerList().getPlayer(entry.id());
			/* A personal pad is only reachable while its owner is online. */
			return owner == null ? null : owner.serverLevel();
		}

		return server.getLevel(entry.dimension());
	}

	/** The live pad behind an entry, or null off-screen or offline. */
	@Nullable
	private static Pad live(MinecraftServer server, ChannelData data, PadEntry entry) {
		ServerLevel level = levelOf(server, entry);

		if (level == null) return null;

		// A personal pad is fetched from channel data by owner; a placed pad only if it is already
		// in memory at its position.
		return entry.personal() ? data.personalPad(entry.id())
				: WirelessNetwork.padInMemory(level, entry.at());
	}

	private void tell(Component message) {
		if (player instanceof ServerPlayer serverPlayer) PacketDistributor.sendToPlayer(serverPlayer, new ToolMessagePayload(containerId, message));
	}

	public static int pack(DyeColor color, ChannelAccess access) {
		// Packs colour into the low byte and access ordinal into the next byte; e.g. colour id 14
		// with access ordinal 2 gives 14 | 2 << 8 = 526. color() and access() read the same layout
		// back.
		return color.getId() | access.ordinal() << 8;
	}

	private static DyeColor color(int packed) {
		return DyeColor.byId(packed & 0xFF);
	}

	private static ChannelAccess access(int packed) {
		// Unknown ordinals fall back to PRIVATE, so a bad packed value never throws or grants
		// wider access.
		int ordinal = packed >> 8 & 0xFF;
		return ordinal < ChannelAccess.values().length ? ChannelAccess.values()[ordinal] : ChannelAccess.PRIVATE;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		return ItemStack.EMPTY;
	}

	@Nullable
	private static PadSettings settingsOf(ChannelData data, UUID id) {
		PadConfig config = data.configOf(id);

		if (config == null) return null;

		return PadSettings.of(config.settings());
	}

	@Override
	public boolean stillValid(Player player) {
		// Closes the menu once the tool leaves the hand it was opened with.
		return player.getItemInHand(hand).is(ModItems.NETWORK_TOOL.get());
	}

	private List<ChannelView> channels = List.of();
	@Nullable
	private UUID selected;
	private List<PadInfo.PadView> channelPads = List.of();

	void receive(List<ChannelView> channels, @Nullable UUID selected, List<PadInfo.PadView> pads, List<UUID> unloaded) {
		this.channels = channels;
		this.selected = selected;
		this.channelPads = pads;
		this.unloaded = Set.copyOf(unloaded);
	}

	void receivePersonal(CompoundTag settings, List<Integer> receiving, List<Integer> sending) {
		personal = PadSettings.of(settings);
		receivingSlots = Set.copyOf(receiving);
		sendingSlots = Set.copyOf(sending);
	}

	/** Whether [slot] has recent work in the given direction. */
	public boolean busy(int slot, boolean send) {
		return (send ? sendingSlots : receivingSlots).contains(slot);
	}

	@Nullable
	public PadSettings personal() {
		return personal;
	}
	void receiveUsage(UUID network, WirelessNetwork.Usage usage) {
		usageFor = network;
		this.usage = usage;
	}

	/** Keeps details already received while the scope holds, folded by pad. */
	void receiveSummary(UUID network, List<PadSummary> summaries) {
		// Details for a different network are dropped; details for the same one survive a new
		// summary.
		if (!network.equals(summaryFor)) details.clear();

		Map<UUID, PadSummary> fresh = new HashMap<>();
		// A later summary with the same pad id replaces an earlier one.
		summaries.forEach(summary -> fresh.put(summary.id(), summary));

		this.summaries = fresh;
		summaryFor = network;
		summaryVersion++;
	}

	void receiveDetail(UUID network, NetworkSummaryPayload.Detail detail) {
		// Details for a network other than the current summary are ignored.
		if (!network.equals(summaryFor)) return;

		details.put(detail.pad(), detail);
		summaryVersion++;
	}

	@Nullable
	public PadSummary summary(UUID pad) {
		// Only answers while the summary belongs to the selected channel.
		return Objects.equals(summaryFor, selected) ? summaries.get(pad) : null;
	}

	public boolean hasSummary() {
		return summaryFor != null && summaryFor.equals(selected);
	}

	@Nullable
	public NetworkSummaryPayload.Detail detail(UUID pad) {
		return Objects.equals(summaryFor, selected) ? details.get(pad) : null;
	}

	/** Compared to see the networks panel has new detail to draw. */
	public int summaryVersion() {
		return summaryVersion;
	}
	public boolean unloaded(UUID pad) {
		return unloaded.contains(pad);
	}

	@Nullable
	public WirelessNetwork.Usage usage() {
		// Usage for a channel other than the selected one is hidden.
		return usage != null && Objects.equals(usageFor, selected) ? usage : null;
	}

	public List<PadInfo.PadView> pads() {
		return channelPads;
	}
	@Nullable
	private Component message;

	void receiveMessage(Component message) {
		this.message = message;
		messages++;
	}

	public List<ChannelView> channels() {
		return channels;
	}

	@Nullable
	public UUID selected() {
		return selected;
	}

	@Nullable
	public ChannelView channel(@Nullable UUID id) {
		if (id == null) return null;

		return channels.stream()
				.filter(view -> view.id().equals(id)).findFirst().orElse(null);
	}

	@Nullable
	public Component message() {
		return message;
	}

	/** Bumped with every new message, so a holder of an open screen can see one land. */
	public int messages() {
		return messages;
	}

	public void send(Action action, @Nullable UUID channel, @Nullable UUID member, String name, int value) {
		PacketDistributor.sendToServer(new ChannelActionPayload(containerId, action, channel, member, name, value));
	}
}
