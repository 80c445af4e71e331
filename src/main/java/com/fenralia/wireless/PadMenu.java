package com.fenralia.wireless;

import com.fenralia.cable.CableSideMenu;
import com.fenralia.cable.CableType;
import com.fenralia.cable.CableUpgrade;
import com.fenralia.cable.ListEntry;
import com.fenralia.cable.PlayerInventory;
import com.fenralia.cable.Resource;
import com.fenralia.cable.ResourceSettings;
import com.fenralia.cable.SideSettings;
import com.fenralia.content.ModItems;
import com.fenralia.content.ModMenus;
import com.fenralia.network.Throttle;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The settings menu of a network pad, either one placed on a block or a personal pad of a player's
 * inventory slot ({@link #personal()} says which).
 */
public class PadMenu extends CableSideMenu {
    public static final int INVENTORY_X = 125;
    public static final int INVENTORY_Y = 152;

    private final PadPos at;
    /** Null for the client-side instance. */
    private final @Nullable ServerLevel level;
    /** Null for the client-side instance. */
    private final @Nullable Pad pad;
    /** Only written for the client-side instance. */
    private PadInfo info = PadInfo.EMPTY;
    /** The info currently on the client, to diff against when broadcasting. */
    private @Nullable PadInfo sentInfo;
    private int ticks;
    /** The key from the last info push — a change sends a full info, not statuses. */
    private @Nullable NetworksKey networksKey;

    /** What decides whether the network list may have changed: the channel data versions plus the pad's name and link. */
    private record NetworksKey(int channels, int pads, String name, @Nullable PadLink link) {
        static NetworksKey of(ChannelData channels, Pad pad) {
            return new NetworksKey(channels.version(), channels.padsVersion(), pad.name(), pad.link());
        }
    }

    /** Whether this is the pad belonging to a player's inventory slot, not a placed block. */
    private final boolean personal;
    /** The inventory slot of a personal pad. */
    private final int slot;

    /** Whether the menu was opened from the network tool, away from the pad. */
    private final boolean fromAfar;
    /** Whether the pad was loaded when the menu opened. */
    private final boolean loaded;
    /** The host block's id. */
    private final ResourceLocation host;
    /** Interface slot count. */
    private final int slots;
    /** Whether this player steers the pad, as sent to the client. */
    private final boolean steers;

    /** Client side from the settings payload. */
    public static CableSideMenu read(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Fields are read in exactly the order open() writes them; any change to one side must be
        // mirrored in the other.
        PadPos at = new PadPos(buf.readBlockPos(), buf.readEnum(Direction.class));
        Set<Resource> supported = readSupported(buf);
        CompoundTag settings = buf.readNbt();
        boolean fromAfar = buf.readBoolean();
        boolean loaded = buf.readBoolean();
        ResourceLocation host = buf.readResourceLocation();
        int slots = buf.readVarInt();
        boolean steers = buf.readBoolean();
        boolean personal = buf.readBoolean();
        int slot = buf.readVarInt();
        PadMenu menu = new PadMenu(containerId, inventory, at, supported, null, null,
                fromAfar, loaded, host, slots, steers, personal, slot);
        // Settings may be absent from the payload, in which case the menu keeps its fresh, empty
        // PadSettings.
        if (settings != null) {
            menu.receive(settings);
        }
        // The info is decoded last because open() encodes it after every other field.
        menu.receiveInfo(PadInfo.STREAM_CODEC.decode(buf));
        return menu;
    }

    private PadMenu(int containerId, Inventory inventory, PadPos at,
                    Set<Resource> supported, @Nullable ServerLevel level, @Nullable Pad pad,
                    boolean fromAfar, boolean loaded, ResourceLocation host, int slots, boolean steers,
                    boolean personal, int slot) {
        // The menu starts on the disabled page and edits a fresh PadSettings whose change callback
        // does nothing; on the client it is filled by receive().
        super(ModMenus.PAD_SETTINGS.get(), Page.DISABLED, containerId, inventory, at.pos(), at.face(),
            CableType.UNIVERSAL, supported, null, null, new PadSettings(() -> {}), INVENTORY_X, INVENTORY_Y, true);

        this.at = at;
        this.level = level;
        this.pad = pad;
        this.fromAfar = fromAfar;
        this.loaded = loaded;
        this.host = host;
        this.slots = slots;
        this.steers = steers;
        this.personal = personal;
        this.slot = slot;
    }

    public static void open(ServerPlayer player, PadPos at, Pad pad) {
        ServerLevel level = player.serverLevel();
        open(player, level, at, pad, false, true, supported(level, at), PadEntry.slots(level, at.pos()));
    }

    static void open(ServerPlayer player, ServerLevel level, PadPos at, Pad pad, boolean fromAfar, boolean loaded, Set<Resource> supported, int slots) {
        ChannelData channels = ChannelData.get(player.server);
        // Whole-inventory targets are dropped before saving, so the client never sees a target
        // that known() would reject.
        pad.settings().dropTargets(channels::wholeInventory);
        CompoundTag settings = pad.settings().save();
        PadInfo info = PadInfo.of(level, at, pad, player, loaded);
        ResourceLocation host = BuiltInRegistries.BLOCK.getKey(pad.host());
        // Steering is decided once here for the client flag; the server instance recomputes it on
        // every call to steers().
        boolean steers = steers(fromAfar, pad.link(), player.getUUID());

        player.openMenu(new SimpleMenuProvider(
            (containerId, inventory, player_) -> {
                PadMenu menu = new PadMenu(containerId, inventory, at, supported, level, pad, fromAfar, loaded, host, slots, steers, pad.personal(), pad.slot());
                // Seeding sentInfo and networksKey with what the opening payload carries lets the
                // first broadcast send only differences.
                menu.sentInfo = info;
                menu.networksKey = NetworksKey.of(ChannelData.get(player.server), pad);
                // Marks the current settings as already synced, since they travel in the opening
                // payload.
                menu.markSent(pad.settings());

                return menu;
            },
            Component.translatable("item.fenralia.network_pad")
        ), buf -> {
            buf.writeBlockPos(at.pos());
            buf.writeEnum(at.face());
            writeSupported(buf, supported);
            buf.writeNbt(settings);
            buf.writeBoolean(fromAfar);
            buf.writeBoolean(loaded);
            buf.writeResourceLocation(host);
            buf.writeVarInt(slots);
            buf.writeBoolean(steers);
            buf.writeBoolean(pad.personal());
            buf.writeVarInt(pad.slot());
            PadInfo.STREAM_CODEC.encode(buf, info);
        });
    }

    /** Anyone at the pad steers it; from afar only the player who linked it, unless it is unlinked. */
    public static boolean steers(boolean fromAfar, @Nullable PadLink link, UUID player) {
        // Example: opened from afar on a pad linked by another player gives false; the same pad
        // opened in person gives true.
        return !fromAfar || link == null || player.equals(link.linkedBy());
    }

    /** Client side: the flag from the settings payload. Server: whether the player may still affect the pad. */
    public boolean steers() {
        // A null level means the client instance, which can only trust the flag it was sent.
        return level == null
            ? steers
            : pad != null && steers(fromAfar, pad.link(), player.getUUID());
    }

    @Override
    protected @Nullable ResourceSettings editable(Resource resource) {
        // Without steering, no resource's settings are editable, so list edits through the base
        // menu are refused.
        return steers() ? super.editable(resource) : null;
    }

    /** The resources any of the block's sides can deal in. */
    static Set<Resource> supported(ServerLevel level, PadPos at) {
        // The union over all six faces, so a resource counts as supported if any side of the block
        // handles it.
        Set<Resource> supported = EnumSet.noneOf(Resource.class);
        for (Direction face : Direction.values()) {
            supported.addAll(supportedResources(level, at.pos(), face, CableType.UNIVERSAL));
        }

        return supported;
    }

    public boolean personal() {
        return personal;
    }

    public int slot() {
        return slot;
    }

    public boolean fromAfar() {
        return fromAfar;
    }

    public boolean loaded() {
        return loaded;
    }

    public ResourceLocation host() {
        return host;
    }

    public int slots() {
        return slots;
    }

    public PadSettings padSettings() {
        return (PadSettings) syncedSettings();
    }

    @Override
    public BlockPos facedPos() {
        return at.pos();
    }

    @Override
    public Direction facedSide() {
        return at.face();
    }

    @Override
    public CableUpgrade upgrade() {
        return Pad.LIMITS;
    }

    @Override
    public List<Resource> tabs() {
        return CableType.UNIVERSAL.resources();
    }

    @Override
    public boolean edits(Resource resource, Page list) {
        // Every page except the disabled one is editable for every resource.
        return list != Page.DISABLED;
    }

    @Override
    protected boolean keepsRoutes(Page list) {
        // Only the pull page keeps its routes.
        return list == Page.PULL;
    }

    @Override
    public @Nullable SideSettings settings() {
        if (player.level().isClientSide) {
            return syncedSettings();
        } else {
            return pad == null ? null : pad.settings();
        }
    }

    @Override
    protected long @Nullable [] pullTimes() {
        return pad == null ? null : pad.lastOps();
    }

    public PadInfo info() {
        return info;
    }

    void receiveInfo(PadInfo info) {
        this.info = info;
    }

    void receiveStatuses(List<PadStatus> sending, List<PadStatus> receiving) {
        // Only the two status lists change; id, name, link and network list stay as last received.
        this.info = new PadInfo(info.id(), info.name(), info.link(), sending, receiving, info.networks());
    }

    /** Every 4 ticks sends the statuses, or the full info when the network list may have changed. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();

        if (!(player instanceof ServerPlayer server) || pad == null || level == null) {
            return;
        }

        // Only every 4 ticks.
        if (ticks++ % 4 != 0) {
            return;
        }

        // A loaded placed pad must still be the one in memory.
        if (loaded && !pad.personal() && WirelessNetwork.padInMemory(level, at) != pad) {
            return;
        }

        ChannelData channels = ChannelData.get(server.server);
        NetworksKey key = NetworksKey.of(channels, pad);
        // With an unchanged key only statuses are recomputed, which is cheaper than rebuilding the
        // whole info.
        boolean same = sentInfo != null && key.equals(networksKey);
        PadInfo now = same ? sentInfo.withStatuses(level, at, pad, loaded) : PadInfo.of(level, at, pad, player, loaded);
        // The key is stored even when nothing is sent, so an unchanged info is not rebuilt on the
        // next round.
        networksKey = key;
        // Nothing is sent when the info equals what the client already has.
        if (now.equals(sentInfo)) {
            return;
        }

        // The status payload is only valid while the client's network list is current, which an
        // unchanged key guarantees.
        PacketDistributor.sendToPlayer(server, same ? new PadStatusPayload(containerId, now.sending(), now.receiving()) : new PadInfoPayload(containerId, now));
        sentInfo = now;
    }

    /**
     * A click from the panel, applied on the server. Anything naming a network or pad is checked
     * against the channel data.
     */
    void padEdit(PadEditPayload.Action action, Resource resource, boolean value, @Nullable PadTarget target, String text) {
        if (pad == null || !(player instanceof ServerPlayer server)) {
            return;
        }

        ChannelData channels = ChannelData.get(server.server);
        // A personal pad cannot be linked, unlinked or renamed.
        if (pad.personal() && (action == PadEditPayload.Action.JOIN || action == PadEditPayload.Action.LEAVE || action == PadEditPayload.Action.RENAME)) {
            return;
        }

        // Unlinking, renaming, going back and switching a direction off need no steering; anything else does.
        boolean turnsOff = switch (action) {
            // These only narrow what the pad does, so a player who lost steering can still back
            // out.
            case LEAVE, RENAME, BACK -> true;
            case SET_SENDS, SET_RECEIVES -> !value;
            default -> false;
        };
        if (!turnsOff && !steers()) {
            return;
        }

        // The base menu's edit check runs on the pad's own settings, after the steering check.
        if (!mayEdit(pad.settings())) {
            return;
        }

        // Actions that change the lists are rate limited.
        boolean lists = switch (action) {
            case LEAVE, RENAME, SET_SENDS, SET_RECEIVES, JOIN, ADD_SOURCE, REMOVE_SOURCE, SKIP_SOURCE,
                ONLY_SOURCE, ADD_TARGET, REMOVE_TARGET -> true;
            default -> false;
        };
        // The throttle key is shared by all list-changing actions, allowing 10 per second with 20
        // as the last argument.
        if (lists && !Throttle.allow(server, "pad_lists", LIST_CHANGES_PER_SECOND, 20)) {
            return;
        }

        switch (action) {
            case LEAVE -> pad.setLink(null);
            case RENAME -> pad.rename(text);
            case SET_SENDS -> {
                // Sending or receiving of a resource no side of the block supports is silently
                // ignored.
                if (supports(resource)) {
                    pad.settings().setSends(resource, value);
                }
            }
            case SET_RECEIVES -> {
                if (supports(resource)) {
                    pad.settings().setReceives(resource, value);
                }
            }
            case JOIN -> {
                // Only a network target is looked up; any other kind leaves network null and the
                // join is ignored.
                Channel network = target == null || target.kind() != PadTarget.Kind.NETWORK ? null : channels.get(target.id());
                // Personal networks cannot be joined, and the player needs the link permission on
                // the network.
                if (network != null && !network.personal() && network.can(server.getUUID(), ChannelPermission.LINK)) {
                    pad.setLink(new PadLink(network.id(), server.getUUID()));
                }
            }
            case ADD_SOURCE -> {
                if (known(channels, target)) {
                    pad.settings().addSource(resource, target);
                }
            }
            case REMOVE_SOURCE -> {
                if (target != null) {
                    pad.settings().removeSource(resource, target);
                }
            }
            case SKIP_SOURCE -> {
                // A network is never skipped whole; skipping needs a known target, un-skipping does not.
                if (target == null || target.kind() == PadTarget.Kind.NETWORK) {
                    break;
                }
                // Un-skipping may name a target that has since vanished, so that stale entries can
                // still be cleared.
                if (!value || known(channels, target)) {
                    pad.settings().setSourceSkipped(resource, target, value);
                }
            }
            case ONLY_SOURCE -> {
                if (known(channels, target)) {
                    pad.settings().setOnlySource(resource, target);
                }
            }
            case ADD_TARGET -> {
                if (known(channels, target)) {
                    pad.settings().addTarget(resource, target);
                    slotReceives(channels, target, resource);
                }
            }
            case REMOVE_TARGET -> {
                if (target != null) {
                    pad.settings().removeTarget(resource, target);
                    // Our own slot stops receiving once no one sends to it any more.
                    int slot = ownSlot(target);
                    Pad personal = slot < 0 ? null : channels.personalPad(player.getUUID());
                    // The slot is switched off only when the sender list for that target and
                    // resource is empty after the removal above.
                    if (personal != null && channels.sendersTo(target.id(), resource).isEmpty()) {
                        personal.slotPad(slot).settings().setReceives(resource, false);
                    }
                }
            }
            case SEND_TO_OWN -> {
                pad.settings().setSendsToOwn(resource, value);
            }
            case SKIP_TARGET -> {
                // A network is never skipped whole; skipping needs a known target, un-skipping does not.
                if (target == null || target.kind() == PadTarget.Kind.NETWORK) {
                    break;
                }
                if (!value || known(channels, target)) {
                    pad.settings().setTargetSkipped(resource, target, value);
                }
            }
            case ONLY_TARGET -> {
                if (known(channels, target)) {
                    // Whether the target is the network this pad is linked to.
                    PadLink link = pad.link();
                    // The setting is told whether the target is the pad's own network, which it
                    // may treat differently.
                    boolean own = target.kind() == PadTarget.Kind.NETWORK
                        && link != null && target.id().equals(link.channel());
                    pad.settings().setOnlyTarget(resource, target, own);
                    slotReceives(channels, target, resource);
                }
            }
            case SET_PRIORITY -> {
                Integer priority = number(text);
                // Blank text clears the priority; non-blank text that fails to parse changes
                // nothing.
                if (target != null && text.isBlank()) {
                    pad.settings().clearPriority(resource, target);
                } else if (target != null && priority != null && known(channels, target)) {
                    pad.settings().setPriority(resource, target, priority);
                }
            }
            case BACK -> {
                // Only a menu opened from the network tool goes back to it.
                if (!fromAfar) {
                    return;
                }
                for (InteractionHand hand : InteractionHand.values()) {
                    if (server.getItemInHand(hand).is(ModItems.NETWORK_TOOL.get())) {
                        NetworkToolMenu.open(server, hand);
                        return;
                    }
                }
                // Without a network tool in either hand the menu simply closes.
                server.closeContainer();
            }
        }
    }

    /** The priority typed in, or null if it is not a number. */
    private static @Nullable Integer number(String text) {
        try {
            // Surrounding spaces are allowed; values outside the int range count as not a number.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whether the target is a known pad or one of our own slots, or a known network that is not a
     * whole inventory.
     */
    private boolean known(ChannelData channels, @Nullable PadTarget target) {
        if (target == null) {
            return false;
        }

        // A pad target is known either through the channel data or as one of this player's own
        // slots; a network must exist and not be a whole inventory.
        return target.kind() == PadTarget.Kind.PAD
            ? (channels.pad(target.id()) != null || ownSlot(target) >= 0)
            : channels.get(target.id()) != null && !channels.wholeInventory(target);
    }

    /**
     * The slot of our own inventory that a pad target names, or {@code -1}; only for a pad linked
     * by this player.
     */
    private int ownSlot(@Nullable PadTarget target) {
        PadLink link = pad == null ? null : pad.link();
        if (target == null || target.kind() != PadTarget.Kind.PAD
            || link == null || !link.linkedBy().equals(player.getUUID())) {
            return -1;
        }

        List<PlayerInventory.Slot> slots = PlayerInventory.slots(player);
        for (int slot = 0; slot < slots.size(); slot++) {
            // Slot pad ids are derived from the player, slot index and slot place; the first match
            // wins.
            if (Pad.slotPadId(player.getUUID(), slot, slots.get(slot).place()).equals(target.id())) {
                return slot;
            }
        }

        return -1;
    }

    /** Lets our own slot that the target names receive the resource. */
    private void slotReceives(ChannelData channels, @Nullable PadTarget target, Resource resource) {
        int slot = ownSlot(target);
        Pad personal = slot < 0 ? null : channels.personalPad(player.getUUID());
        if (personal != null) {
            // Receiving is only ever switched on here; switching it off is left to target removal.
            personal.slotPad(slot).settings().setReceives(resource, true);
        }
    }

    @Override
    public void putEntry(Resource resource, Page list, int index, ListEntry entry, @Nullable ListEntry replacing) {
        // Only a known target is kept on an entry.
        if (entry.to() != null && player instanceof ServerPlayer checking && !known(ChannelData.get(checking.server), entry.to())) {
            entry = entry.withTo(null);
        }

        super.putEntry(resource, list, index, entry, replacing);

        // A pull entry that is not a blacklist lets our own slot it names receive.
        if (player instanceof ServerPlayer server && list == Page.PULL && !entry.blacklist()) {
            // The entry passed here is the possibly stripped one, so a removed target never
            // enables a slot.
            slotReceives(ChannelData.get(server.server), entry.to(), resource);
        }
    }

    public void send(PadEditPayload.Action action, Resource resource, boolean value, @Nullable PadTarget target, String text) {
        PacketDistributor.sendToServer(new PadEditPayload(containerId, action, resource, value, target, text));
    }

    @Override
    public boolean stillValid(Player player) {
        if (pad == null || level == null) {
            // The client instance has no level or pad and always stays open.
            return true;
        }

        if (pad.personal()) {
            // A personal pad must still be the player's pad for its slot.
            Pad personal = ChannelData.get(level.getServer()).personalPad(player.getUUID());
            // A negative slot never matches, and a replaced slot pad closes the menu.
            return personal != null && pad.slot() >= 0 && personal.slotPad(pad.slot()) == pad;
        }

        if (!fromAfar) {
            return player.level() == level
                && PadStore.get(level, at) == pad
                && player.distanceToSqr(Vec3.atCenterOf(at.pos())) <= 64;
        }

        // From afar the pad must still be there, and reachable for the player.
        ChannelData channels = ChannelData.get(level.getServer());
        boolean there = loaded
            ? WirelessNetwork.padInMemory(level, at) == pad
            : WirelessNetwork.padInMemory(level, at) == null && channels.pad(pad.id()) != null;

        return there
            && !player.isSpectator()
            && Pads.mayReachFromAfar(channels, pad.link(), player.getUUID());
    }

    /**
     * At most 10 list changes per second per player.
     */
    private static final int LIST_CHANGES_PER_SECOND = 10;
}
