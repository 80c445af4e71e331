package com.fenralia.cable;

import com.fenralia.content.ModMenus;
import com.fenralia.network.Throttle;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Per-face configuration menu. */
public class CableSideMenu extends AbstractContainerMenu {

    /** Settings size in bytes from which syncs and edits are rate-limited. */
    private static final int BIG_SETTINGS = 64 * 1024;
    /** Minimum ticks between syncs of changed settings once they reach {@link #BIG_SETTINGS} bytes. */
    private static final int BIG_SETTINGS_TICKS = 10;
    /** Edit allowance passed to the throttle once the settings exceed {@link #BIG_SETTINGS}. */
    private static final int BIG_EDITS_PER_TICK = 4;

    /** Default gui-space y of the player inventory. */
    public static final int INVENTORY_Y = 152;
    /** Window height of the screen. */
    public static final int HEIGHT = 234;

    /** Upgrade module slot position. */
    public static final int UPGRADE_X = -20, UPGRADE_Y = 7;

    /**
     * The 27 main inventory slots followed by the 9 hotbar slots, added first, so menu indices 0
     * to 35 are the player's and shift-click can target that range.
     */
    private static final int PLAYER_SLOTS = 36;

    /**
     * Gui-space x of the first player inventory column; each further column is 18 pixels right.
     */
    public static final int INVENTORY_X = 8;

    /** Clamp for the steppers' relative offsets, against bad or malicious packets. */
    public static final int MAX_STEPS = 10;

    /** Which dialog: pull settings or receive rules. */
    public enum Page { PULL, RECEIVE, DISABLED }

    /** Edits a client may request through {@link #edit}. */
    public enum Edit {
        REMOVE_FILTER, CLEAR_FILTER, REMOVE_RULE, CLEAR_RULES,
        SET_INTERVAL, STEP_INTERVAL, SET_AMOUNT, STEP_AMOUNT,
        SET_TAKE_FROM, SET_SEND_INTO, SET_RECEIVE_INTO, SET_DISTRIBUTION,
        SET_PRIORITY, STEP_PRIORITY, SET_SCHEDULE, SET_FROM, SET_TO,
        STEP_FROM, STEP_TO, NEXT_DISTRIBUTION, NEXT_SCHEDULE
    }

    private final Page page;
    private final BlockPos pos;
    private final Direction side;
    private final CableType cableType;
    /** Resources the faced neighbor can transfer. */
    private final Set<Resource> supported;
    protected final Player player;
    /** Set only server-side. */
    @Nullable
    private final CableBlockEntity cable;
    /** Copy of the shown face while client-side, kept fresh by {@link CableSideSyncPayload}. */
    private final SideSettings synced;
    @Nullable
    private final Slot upgradeSlot;
    /** Last settings object sent to the client. */
    @Nullable
    private SideSettings sentSettings;
    private int sentVersion;
    private int ticks, sentAt, sentBytes;
    /** Last per-resource pull timestamps actually sent. */
    private long @Nullable [] sentPulls;
    /**
     * Pull timestamps per resource on the client, {@link Long#MIN_VALUE} meaning none.
     * Filled by {@link CablePullTimesPayload}.
     */
    private final long[] pullTimes = new long[Resource.values().length];
    /** Whether the on-demand player inventory slots are active. */
    private boolean inventoryShown;
    /** Count of snapshots applied on the client. */
    private int received;

    /** Client-side factory for the pull settings menu. */
    public static CableSideMenu pullSettings(int containerId, Inventory inventory,
                                             RegistryFriendlyByteBuf buf) {
        return read(Page.PULL, containerId, inventory, buf);
    }

    /** Client-side factory for the receive rules menu. */
    public static CableSideMenu receiveRules(int containerId, Inventory inventory,
                                             RegistryFriendlyByteBuf buf) {
        return read(Page.RECEIVE, containerId, inventory, buf);
    }

    /** Reads the data written by {@link #open}. */
    private static CableSideMenu read(Page page, int containerId, Inventory inventory,
                                      RegistryFriendlyByteBuf buf) {
        // Fields must be read in exactly the order open writes them: position, side, cable type,
        // supported mask, settings tag, then the upgrade stack.
        BlockPos pos = buf.readBlockPos();
        Direction side = buf.readEnum(Direction.class);
        CableType cableType = buf.readEnum(CableType.class);
        Set<Resource> supported = readSupported(buf);
        // A detached handler whose change callback does nothing, holding the client's copy of the
        // upgrade item.
        UpgradeSlot upgrades = new UpgradeSlot(() -> {});
        CompoundTag settings = buf.readNbt();
        // The upgrade stack is read even on the receive page so the buffer stays aligned, though
        // only the pull page gets a slot for it.
        upgrades.setStackInSlot(0, ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
        CableSideMenu menu = new CableSideMenu(
                page == Page.PULL ? ModMenus.PULL_SETTINGS.get() : ModMenus.RECEIVE_RULES.get(),
                page, containerId, inventory, pos, side, cableType, supported,
                page == Page.PULL ? upgrades : null, null, new SideSettings(() -> {}));
        // The settings tag can be null when none was written, leaving the synced copy at its
        // defaults and the received count at zero.
        if (settings != null) menu.receive(settings);
        return menu;
    }

    protected CableSideMenu(MenuType<?> menuType, Page page, int containerId, Inventory inventory,
                            BlockPos pos, Direction side, CableType cableType, Set<Resource> supported,
                            @Nullable UpgradeSlot upgrades, @Nullable CableBlockEntity cable,
                            SideSettings synced) {
        this(menuType, page, containerId, inventory, pos, side, cableType, supported, upgrades,
                cable, synced, INVENTORY_X, INVENTORY_Y, false);
    }

    protected CableSideMenu(MenuType<?> menuType, Page page, int containerId, Inventory inventory,
                            BlockPos pos, Direction side, CableType cableType, Set<Resource> supported,
                            @Nullable UpgradeSlot upgrades, @Nullable CableBlockEntity cable,
                            SideSettings synced, int inventoryX, int inventoryY, boolean onDemand) {
        super(menuType, containerId);
        this.page = page;
        this.cable = cable;
        this.synced = synced;
        // Long.MIN_VALUE marks every resource as never pulled until a timestamp payload arrives.
        java.util.Arrays.fill(pullTimes, Long.MIN_VALUE);
        this.pos = pos;
        this.side = side;
        this.cableType = cableType;
        this.supported = supported;
        this.player = inventory.player;
        // Rows start at inventory index 9 because indices 0 to 8 are the hotbar, added afterwards
        // 58 pixels below the first row.
        for (int row = 0; row < 3; ++row)
            for (int column = 0; column < 9; ++column)
                addSlot(playerSlot(inventory, column + row * 9 + 9,
                        inventoryX + column * 18, inventoryY + row * 18, onDemand));
        for (int column = 0; column < 9; ++column)
            addSlot(playerSlot(inventory, column, inventoryX + column * 18,
                    inventoryY + 58, onDemand));
        // The upgrade slot comes after the 36 player slots, so its index is PLAYER_SLOTS when
        // present.
        this.upgradeSlot = upgrades != null
                ? addSlot(new SlotItemHandler(upgrades, 0, UPGRADE_X, UPGRADE_Y)) : null;
    }

    /** Plain slot, or one that is active only while {@link #showInventory} allows it. */
    private Slot playerSlot(Inventory inventory, int index, int x, int y, boolean onDemand) {
        // An on-demand slot reads inventoryShown on every check, so showInventory takes effect
        // without rebuilding slots.
        return onDemand ? new Slot(inventory, index, x, y) {
            @Override public boolean isActive() { return inventoryShown; }
        } : new Slot(inventory, index, x, y);
    }

    /** Activates or deactivates the on-demand player inventory slots. */
    public void showInventory(boolean shown) {
        this.inventoryShown = shown;
    }

    /** Server side: opens the menu and sends the initial snapshot to the client. */
    public static void open(ServerPlayer player, BlockPos pos, Direction side, CableType type, Page page) {
        Set<Resource> supported = supportedResources(
                player.level(), pos.relative(side), side.getOpposite(), type);
        String title = page == Page.PULL
                ? "gui.fenralia.pull_settings"
                : "gui.fenralia.receive_rules";
        // Without a cable block entity the menu still opens with an empty upgrade handler and an
        // empty settings tag, and the server never marks settings as sent.
        CableBlockEntity cable = player.level().getBlockEntity(pos) instanceof CableBlockEntity
                ? (CableBlockEntity) player.level().getBlockEntity(pos) : null;
        UpgradeSlot upgrades = cable != null ? cable.upgradeSlot() : new UpgradeSlot(() -> {});
        // The tag is saved once here, before the menu exists, so the client starts from this
        // snapshot.
        CompoundTag settings = cable != null ? cable.side(side).save() : new CompoundTag();
        MenuType<?> menuType = page == Page.PULL
                ? ModMenus.PULL_SETTINGS.get() : ModMenus.RECEIVE_RULES.get();
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> {
            CableSideMenu menu = new CableSideMenu(menuType, page, id, inventory, pos, side, type,
                    supported, page == Page.PULL ? upgrades : null, cable, new SideSettings(() -> {}));
            // Marking the current settings as sent stops the first broadcast from resending the
            // snapshot already carried in the open buffer.
            if (cable != null) menu.markSent(cable.side(side));
            return menu;
        }, Component.translatable(title, sideName(side))), buf -> {
            buf.writeBlockPos(pos);
            buf.writeEnum(side);
            buf.writeEnum(type);
            writeSupported(buf, supported);
            buf.writeNbt(settings);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, upgrades.getStackInSlot(0));
        });
    }

    /** The faced block's resources among {@code type}'s. Client-/server-safe. */
    protected static Set<Resource> supportedResources(Level level, BlockPos pos,
                                                      Direction face, CableType type) {
        Set<Resource> supported = EnumSet.noneOf(Resource.class);
        for (ResourceTransfer<?> transfer : type.transfers())
            if (transfer.canConnect(level, pos, face)) supported.add(transfer.resource());
        return supported;
    }

    /** Writes the supported resources as a bitmask over their ordinals. */
    protected static void writeSupported(RegistryFriendlyByteBuf buf, Set<Resource> supported) {
        // Summing distinct single-bit values equals OR-ing them; with three resources at ordinals
        // 0, 1 and 3 the mask is 1 + 2 + 8 = 11. It only holds while Resource has at most 31
        // constants.
        buf.writeVarInt(supported.stream().mapToInt(resource -> 1 << resource.ordinal()).sum());
    }

    /**
     * Decodes the mask from writeSupported; bits beyond the known ordinals are ignored.
     */
    protected static Set<Resource> readSupported(RegistryFriendlyByteBuf buf) {
        Set<Resource> supported = EnumSet.noneOf(Resource.class);
        int mask = buf.readVarInt();
        for (Resource resource : Resource.values())
            if ((mask & 1 << resource.ordinal()) != 0) supported.add(resource);
        return supported;
    }

    /** Translated name of a side. */
    public static Component sideName(Direction side) {
        return Component.translatable("gui.fenralia.side." + side.getSerializedName());
    }

    // ---- Accessors for the screen and the constraints ----

    /** Which of the two dialogs this menu drives. */
    public Page page(Resource resource) {
        return page;
    }

    public BlockPos pos() {
        return pos;
    }

    public Direction side() {
        return side;
    }

    /** The neighbor's position and the face it turns toward the cable. */
    public BlockPos facedPos() {
        return pos.relative(side);
    }

    public Direction facedSide() {
        return side.getOpposite();
    }

    public CableType cableType() {
        return cableType;
    }

    /** The pull page shows every carried resource, the receive page only filterable ones. */
    public List<Resource> tabs() {
        return page == Page.PULL
                ? cableType.resources()
                : cableType.resources().stream().filter(Resource::filterable).toList();
    }

    @Nullable
    public Slot upgradeSlot() {
        return upgradeSlot;
    }

    public CableUpgrade upgrade() {
        return upgradeSlot == null ? CableUpgrade.NONE : CableUpgrade.of(upgradeSlot.getItem());
    }

    /** Whether the faced neighbor can transfer the resource at all. */
    public boolean supports(Resource resource) {
        return supported.contains(resource);
    }

    /** The settings to show and edit; {@code null} if the cable is gone. */
    @Nullable
    public SideSettings settings() {
        // The client always edits its mirror; the server returns null once the cable is removed or
        // lives in another level, which disables edits and syncing.
        if (player.level().isClientSide) return synced;
        return cable != null && !cable.isRemoved() && cable.getLevel() == player.level()
                ? cable.side(side) : null;
    }

    /** The client-side mirror copy, kept fresh by snapshots. */
    public SideSettings syncedSettings() {
        return synced;
    }

    /** Client-side: loads a freshly received snapshot into the synced settings. */
    protected void receive(CompoundTag tag) {
        synced.load(tag);
        ++received;
    }

    /** Count of applied snapshots. */
    public int received() {
        return received;
    }

    /** Server-side: records the face's settings as already sent. */
    protected void markSent(SideSettings settings) {
        // Keeping the object as well as its version lets sendSettings detect a replaced settings
        // object as well as an edited one.
        sentSettings = settings;
        sentVersion = settings.version();
    }

    // ---- Live sync keeps the client's snapshot fresh ----

    @Override
    public void sendAllDataToRemote() {
        super.sendAllDataToRemote();
        sendSettings();
        sendPullTimes();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        sendSettings();
        sendPullTimes();
    }

    /** The cable's pull timestamps for this side, or {@code null} if there are none to sync. */
    protected long @Nullable [] pullTimes() {
        // Only the pull page syncs timestamps; the receive page and a cableless menu return null
        // and send nothing.
        return cable != null && page == Page.PULL ? cable.lastPulls(side) : null;
    }

    /** Server-side: pushes pull timestamps that changed since the last send. */
    private void sendPullTimes() {
        long[] times = pullTimes();
        // Arrays.equals with a null sentPulls is false, so the first non-null array is always
        // sent.
        if (player instanceof ServerPlayer serverPlayer && times != null
                && !Arrays.equals(times, sentPulls)) {
            // The array is stored by reference, so in-place changes to it would not be seen as
            // new.
            sentPulls = times;
            PacketDistributor.sendToPlayer(serverPlayer, new CablePullTimesPayload(containerId,
                    java.util.stream.IntStream.range(0, times.length)
                            .mapToObj(i -> times[i]).toList()));
        }
    }

    /** Applies a timestamp payload: leading indices, so any length survives. */
    void receivePullTimes(java.util.List<Long> times) {
        // Copying only the overlap tolerates a payload shorter or longer than the local resource
        // count.
        for (int i = 0; i < pullTimes.length && i < times.size(); ++i)
            pullTimes[i] = times.get(i);
    }

    /** Last pull time of a resource; {@link Long#MIN_VALUE} if unknown. */
    public long lastPull(Resource resource) {
        return pullTimes[resource.ordinal()];
    }

    /** Server-side: sends the settings when they changed. Once the last sent tag reached
     *  {@link #BIG_SETTINGS} bytes, changes are resent at most every {@link #BIG_SETTINGS_TICKS}
     *  ticks. */
    private void sendSettings() {
        SideSettings current = settings();
        // The tick counter advances on every call, whether or not anything is sent.
        int now = ticks++;
        // Below BIG_SETTINGS every change is due; at or above it, with BIG_SETTINGS_TICKS at 10, a
        // change at tick 103 after a send at tick 95 waits until tick 105.
        boolean due = sentBytes < BIG_SETTINGS || now - sentAt >= BIG_SETTINGS_TICKS;
        if (player instanceof ServerPlayer serverPlayer && current != null
                && (current != sentSettings || current.version() != sentVersion && due)) {
            sentSettings = current;
            sentVersion = current.version();
            CompoundTag saved = current.save();
            sentAt = now;
            // The measured size of this tag decides whether the next changes are throttled.
            sentBytes = saved.sizeInBytes();
            PacketDistributor.sendToPlayer(serverPlayer, new CableSideSyncPayload(containerId, saved));
        }
    }
    /** The settings of {@code resource}, or {@code null} if they can't be edited in this menu. */
    @Nullable
    protected ResourceSettings editable(Resource resource) {
        SideSettings side = settings();
        // An edit needs existing settings, a tab shown on this page, a neighbor that supports the
        // resource, and an allowance while settings are large.
        return side != null && tabs().contains(resource) && supports(resource) && mayEdit(side)
                ? side.of(resource) : null;
    }

    /** Large settings may only be edited within the throttle. */
    protected boolean mayEdit(SideSettings settings) {
        // Small settings are always editable; from BIG_SETTINGS bytes on, each edit consumes
        // throttle allowance for this player.
        return settings.budgetUsed() < BIG_SETTINGS
                || Throttle.allow(player, "big_edit", BIG_EDITS_PER_TICK, 1);
    }

    /**
     * Applies a scalar or removal edit on the page shown for its resource, enforcing the
     * cable's upgrade limits. Entries are added through {@link #putEntry}.
     */
    public void edit(Resource resource, Edit edit, int index, int value,
                     @Nullable ListEntry expected, SlotSet slots) {
        // Each edit belongs to a page; schedule edits go to whichever page the resource is shown
        // on, so an edit sent for the wrong page is dropped.
        Page dialog;
        switch (edit) {
            case REMOVE_RULE, CLEAR_RULES, SET_RECEIVE_INTO, SET_PRIORITY, STEP_PRIORITY -> dialog = Page.RECEIVE;
            case SET_SCHEDULE, SET_FROM, SET_TO, STEP_FROM, STEP_TO, NEXT_SCHEDULE ->
                    dialog = edits(resource, Page.PULL) ? Page.PULL : Page.RECEIVE;
            default -> dialog = Page.PULL;
        }
        ResourceSettings settings = editable(resource);
        if (settings == null || !edits(resource, dialog)) return;
        // Only step edits use the clamped value; set edits pass value through unclamped to the
        // setters.
        int steps = Math.clamp(value, -MAX_STEPS, MAX_STEPS);
        CableUpgrade upgrade = upgrade();
        switch (edit) {
            case REMOVE_FILTER -> settings.removeFilter(index, expected);
            case CLEAR_FILTER -> settings.clearFilter();
            case REMOVE_RULE -> settings.removeRule(index, expected);
            case CLEAR_RULES -> settings.clearRules();
            case SET_INTERVAL -> setInterval(settings, upgrade, value);
            case STEP_INTERVAL -> setInterval(settings, upgrade,
                    settings.interval(upgrade) + steps * ResourceSettings.INTERVAL_STEP);
            case SET_AMOUNT -> setAmount(settings, resource, upgrade.capacity(resource), value);
            case STEP_AMOUNT -> setAmount(settings, resource, upgrade.capacity(resource),
                    stepped(settings.amount(upgrade), resource.step(), steps));
            case SET_TAKE_FROM -> settings.setTakeFrom(slots);
            case SET_SEND_INTO -> settings.setSendInto(slots);
            case SET_RECEIVE_INTO -> settings.setReceiveInto(slots);
            case SET_DISTRIBUTION -> {
                // Ordinals outside the enum are ignored, and distribution changes only apply where
                // the settings distribute.
                if (settings.distributes() && value >= 0 && value < Distribution.values().length)
                    settings.setDistribution(Distribution.values()[value]);
            }
            case SET_PRIORITY -> settings.setPriority(value);
            case STEP_PRIORITY -> settings.setPriority(settings.priority() + steps);
            case SET_SCHEDULE -> {
                if (value >= 0 && value < Schedule.values().length)
                    settings.setSchedule(Schedule.values()[value]);
            }
            case SET_FROM -> settings.setHours(value, settings.to());
            case SET_TO -> settings.setHours(settings.from(), value);
            case STEP_FROM -> settings.setHours(settings.from() + steps, settings.to());
            case STEP_TO -> settings.setHours(settings.from(), settings.to() + steps);
            case NEXT_DISTRIBUTION -> {
                if (settings.distributes())
                    settings.setDistribution(settings.distribution().next());
            }
            case NEXT_SCHEDULE -> settings.setSchedule(settings.schedule().next());
        }
        // Priority changes are reported to the network so it can reorder receivers; other edits do
        // not notify it.
        if ((edit == Edit.SET_PRIORITY || edit == Edit.STEP_PRIORITY)
                && cable != null && cable.getLevel() != null)
            CableNetwork.prioritiesChanged(cable.getLevel(), cable.getBlockPos(), resource);
    }

    /** Intervals at or below the upgrade's minimum become 1. */
    private static void setInterval(ResourceSettings settings, CableUpgrade upgrade, int ticks) {
        // An interval of 1 stands for the fastest rate; with a minimum of 4, asking for 3 or 4
        // both give 1.
        settings.setInterval(ticks <= upgrade.minInterval() ? ResourceSettings.MIN_INTERVAL : ticks);
    }

    /** Amounts at or above the upgrade's capacity become the resource's maximum amount. */
    private static void setAmount(ResourceSettings settings, Resource resource, int capacity, int amount) {
        // Reaching capacity stores the resource's maximum amount rather than the capacity itself.
        settings.setAmount(amount >= capacity ? ResourceSettings.maxAmount(resource) : amount);
    }

    /** Whether the page shown for the resource is {@code dialog}. */
    public boolean edits(Resource resource, Page dialog) {
        return page(resource) == dialog;
    }

    /** Whether entries added to {@code dialog} keep their target routes. */
    protected boolean keepsRoutes(Page dialog) {
        return false;
    }

    public void putEntry(Resource resource, Page dialog, int index, ListEntry entry,
                         @Nullable ListEntry replacing) {
        ResourceSettings settings = editable(resource);
        // Entries for a disabled page, another page, or content the resource refuses are dropped
        // silently.
        if (settings == null || dialog == Page.DISABLED || !edits(resource, dialog)
                || !resource.accepts(entry.content())) return;
        // Targets are cleared unless this menu keeps routes, and always on blacklist entries.
        if (!keepsRoutes(dialog) || entry.blacklist()) entry = entry.withTo(null);
        // Blacklist entries match any slots; receive rules match any source slots.
        if (entry.blacklist()) entry = entry.withFrom(SlotSet.ANY).withInto(SlotSet.ANY);
        else if (dialog == Page.RECEIVE) entry = entry.withFrom(SlotSet.ANY);
        if (dialog == Page.RECEIVE) {
            // A negative index appends; otherwise the entry at index is replaced, with replacing
            // passed along with it.
            if (index < 0) settings.addRule(entry);
            else settings.setRule(index, entry, replacing);
        } else {
            if (index < 0) settings.addFilter(entry);
            else settings.setFilter(index, entry, replacing);
        }
    }

    /** Moves {@code value} by {@code steps} multiples of {@code step}, snapping it onto the grid
     *  first: down when stepping up, up when stepping down. */
    static int stepped(int value, int step, int steps) {
        // Snapping works with negatives too: value 7, step 5, one step up floors to 5 and gives
        // 10; one step down ceils to 10 and gives 5.
        int start = steps > 0 ? Math.floorDiv(value, step) : Math.floorDiv(value + step - 1, step);
        return (start + steps) * step;
    }

    /** Shift-click moves between the player inventory and the upgrade slot. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // Without an upgrade slot there is nowhere to move to, so shift-click does nothing.
        if (upgradeSlot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        // From the upgrade slot, items go to player slots 0 to 35, filled from the end; otherwise
        // they go into the single upgrade slot.
        boolean done = slot == upgradeSlot
                ? moveItemStackTo(stack, 0, PLAYER_SLOTS, true)
                : moveItemStackTo(stack, upgradeSlot.index, upgradeSlot.index + 1, false);
        // Returning empty when nothing moved ends the repeated shift-click loop.
        if (!done) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared; the menu also closes when the block entity is replaced or the
        // block stops being a cable.
        return player.distanceToSqr(Vec3.atCenterOf(pos)) <= 64
                && (cable == null || player.level().getBlockEntity(pos) == cable)
                && player.level().getBlockState(pos).getBlock() instanceof CableBlock;
    }
}
