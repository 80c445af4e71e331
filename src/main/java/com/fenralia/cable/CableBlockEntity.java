package com.fenralia.cable;

import com.fenralia.content.ModBlocks;
import com.fenralia.util.ChunkSafe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.ICapabilityInvalidationListener;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * The block entity behind a cable: per-face settings, the upgrade slot, the caches of where each
 * face sends each resource, the per-window and per-tick limits on what it moves, and the rules it
 * sends to clients to draw.
 */
public class CableBlockEntity extends BlockEntity {

    /** Settings for each face. */
    private final SideSettings[] sides = new SideSettings[Direction.values().length];

    /** A tick before any real one. */
    public static final long NEVER = Long.MIN_VALUE;

    /** The slot holding the cable's upgrade. */
    private final UpgradeSlot upgrade = new UpgradeSlot(this::setChanged);


    /** How many kinds of resource there are. */
    private static final int RESOURCES = Resource.values().length;

    /**
     * The targets this cable would offer a resource to from each face, rebuilt when the network,
     * the position at the other half or the priorities change. Sorted by priority only. Indexed
     * by face and resource at once, so two faces never evict each other's cache.
     */
    private final @Nullable FaceTargets[] faceTargets =
            new FaceTargets[Direction.values().length * RESOURCES];

    /** The whole network's targets, per resource, in order of distance from this cable. */
    private final @Nullable Sorted[] nearest = new Sorted[RESOURCES];

    private record Sorted(CableNetwork.Network network, List<CableNetwork.Target> targets) {}

    /**
     * How many ticks the answers of {@link #handles} are kept before they are asked again; also
     * how long a face backs off after a failed push.
     */
    private static final int HANDLED_TICKS = 100;

    /** Whether a push is under way, so that a push never recurses into another. */
    private static boolean pushing;

    /** Which window each resource is counting in. Windows are phased per cable. */
    private final long[] windows = new long[Resource.values().length];
    /** What each resource has moved so far in its {@linkplain #windows window}. */
    private final long[] pulledInWindow = new long[Resource.values().length];

    /** The face each resource's next pull starts with. */
    private final int[] firstFaces = new int[RESOURCES];

    /** When each facing last passed on energy, and how much - per tick, so they can be added up. */
    private final long[] pushedAt = new long[Direction.values().length];
    private final long[] pushedThisTick = new long[Direction.values().length];

    /** How many pulls each face has made. */
    private final int[] pullTurns = new int[Direction.values().length];

    /** The tick each face last pulled each resource. */
    private final long[][] lastPulls =
            new long[Direction.values().length][Resource.values().length];

    /**
     * How long since the face last pulled the resource. The first ask seeds the time with an
     * offset below the interval, so a fresh cable is already partway through its wait rather than
     * waiting a full interval.
     */
    long ticksSincePull(Direction face, Resource resource, int interval, long now) {
        long[] faceCache = this.lastPulls[face.get3DDataValue()];
        if (faceCache[resource.ordinal()] == NEVER) {
            // Phased by position, so cables' timers spread across the span rather than firing as one.
            faceCache[resource.ordinal()] = now - Math.floorMod(worldPosition.hashCode(), interval);
        }
        // With NEVER replaced on first use, this subtraction cannot overflow.
        return now - faceCache[resource.ordinal()];
    }

    void pulledNow(Direction face, Resource resource, long now) {
        this.lastPulls[face.get3DDataValue()][resource.ordinal()] = now;
    }

    /**
     * A copy, so callers cannot change the stored times.
     */
    long[] lastPulls(Direction face) {
        return this.lastPulls[face.get3DDataValue()].clone();
    }

    /** Returns the face's pull count and advances it by one. */
    int nextPullTurn(Direction face) {
        return this.pullTurns[face.get3DDataValue()]++;
    }

    /**
     * The energy storage that other blocks push into through a pulling face, or null where the
     * cable takes no pushed energy.
     */
    public @Nullable IEnergyStorage pushedEnergy(@Nullable Direction face) {
        // Only a live server-side cable takes pushed energy; a null face, as asked for by
        // side-less lookups, gets nothing.
        if (face == null || !(this.level instanceof ServerLevel) || this.isRemoved()) {
            return null;
        }
        if (!(this.getBlockState().getBlock() instanceof CableBlock cable)) {
            return null;
        }
        // Only faces set to pull and cable types that carry energy take pushed energy; every other
        // face refuses.
        if (!cable.type().resources().contains(Resource.ENERGY)
                || this.getBlockState().getValue(CableBlock.connection(face))
                != CableBlock.Connection.PULL) {
            return null;
        }
        int dataValue = face.get3DDataValue();
        // Made lazily and then reused, so repeated capability lookups return the same adapter.
        if (this.pushed[dataValue] == null) {
            this.pushed[dataValue] = new PushedEnergy(face);
        }
        return this.pushed[dataValue];
    }

    /**
     * Passes energy pushed into a pulling face straight on to the network and returns what was
     * moved, 0 when the face is off, backing off, already inside a push, or out of room.
     */
    private int receivePushed(Direction face, int amount, boolean simulate) {
        if (!(this.level instanceof ServerLevel serverLevel) || this.isRemoved()) {
            return 0;
        }
        if (this.side(face).disabled()
                || this.getBlockState().getValue(CableBlock.connection(face))
                != CableBlock.Connection.PULL) {
            return 0;
        }

        CableUpgrade upgrade = this.upgrade();
        long now = serverLevel.getGameTime();
        // The push has to fit in what the cable may still move and in what this face may still
        // take this tick.
        int faceIndex = face.ordinal();
        // Starting a new tick resets the face's tally, so a face's per-tick limit covers all
        // pushes within that tick.
        if (this.pushedAt[faceIndex] != now) {
            this.pushedAt[faceIndex] = now;
            this.pushedThisTick[faceIndex] = 0;
        }
        long faceRoom = this.side(face).of(Resource.ENERGY).amount(upgrade)
                - this.pushedThisTick[faceIndex];
        // The smallest of what was offered, what the face may still take this tick, and what the
        // upgrade's window has left. For example 1000 offered, 400 face room left and 250 window
        // left gives 250.
        long room = Math.min(amount, Math.min(faceRoom, this.capacityLeft(Resource.ENERGY, upgrade, now)));
        // The static flag stops a receiver that pushes back into a cable from starting a nested
        // push while one is under way.
        if (room <= 0 || CableBlockEntity.pushing || now < this.fullAt[face.ordinal()]) {
            return 0;
        }
        if (!this.side(face).of(Resource.ENERGY).active(serverLevel)) {
            return 0;
        }
        BlockPos from = this.worldPosition.relative(face);
        CableBlockEntity.pushing = true;
        try {
            // The narrowing cast is safe because room is at most amount, which is an int.
            int moved = CableBlockEntity.ENERGY.push(
                    serverLevel, from, this.destinations(serverLevel, face, from, Resource.ENERGY).all(),
                    (int) room, simulate);
            // A push that moved nothing makes the face refuse pushes for FULL_WAIT ticks, so a
            // full network is not walked again on every offer.
            if (moved <= 0) {
                this.fullAt[face.ordinal()] = now + FULL_WAIT;
            }
            // A simulated push must not use up the window or the face's per-tick room.
            if (!simulate) {
                this.pulled(Resource.ENERGY, moved);
                this.pushedThisTick[faceIndex] += moved;
            }
            return moved;
        } catch (RuntimeException exception) {
            // A failing receiver must not break the block that pushes: log it and back off.
            LoggerFactory.getLogger(CableBlockEntity.class).error(
                    "A cable at {} failed to pass on energy pushed into its {} side",
                    this.worldPosition, face, exception);
            this.fullAt[face.ordinal()] = now + HANDLED_TICKS;
            return 0;
        } finally {
            CableBlockEntity.pushing = false;
        }
    }

    /** Takes energy pushed into a pulling face and passes it on to the network. */
    private final class PushedEnergy implements IEnergyStorage {
        private final Direction face;

        PushedEnergy(Direction face) {
            this.face = face;
        }

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // Zero or negative offers are refused here so receivePushed never sees them.
            return toReceive <= 0 ? 0 : CableBlockEntity.this.receivePushed(face, toReceive, simulate);
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            return 0; // cables take energy in, they do not hand it out
        }

        @Override
        public int getEnergyStored() {
            return 0; // it passes straight through, so it never holds anything
        }

        @Override
        public int getMaxEnergyStored() {
            return CableBlockEntity.this.upgrade().capacity(Resource.ENERGY);
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    int firstFace(Resource resource) {
        return this.firstFaces[resource.ordinal()];
    }

    /**
     * Starts the next pull on the face after the one pulled first, wrapping from the last face
     * back to 0, so faces take turns going first.
     */
    void nextFirstFace(Resource resource, int pulledFirst) {
        this.firstFaces[resource.ordinal()] = (pulledFirst + 1) % Direction.values().length;
    }

    /** Drops this face's cached targets for every resource. */
    void forgetTargets(Direction face) {
        for (int resource = 0; resource < RESOURCES; resource++) {
            this.faceTargets[face.get3DDataValue() * RESOURCES + resource] = null;
        }
    }

    /**
     * Whether the transfer at {@code index} connects to the block behind this face. Answers are
     * kept per face and asked again after {@link #HANDLED_TICKS} ticks or a neighbour change.
     */
    boolean handles(Direction face, int index, ResourceTransfer<?> transfer, Level level, BlockPos source, long now) {
        // All answers expire together every HANDLED_TICKS ticks; a clock that went backwards also
        // clears them.
        if (now - this.handledSince >= HANDLED_TICKS || now < this.handledSince) {
            Arrays.fill(this.lookedAt, 0);
            this.handledSince = now;
        }
        int faceIndex = face.ordinal();
        // Each transfer is one bit, so an index must stay below 32.
        int bit = 1 << index;
        // The block is asked only the first time in a window; after that the stored bit answers.
        if ((this.lookedAt[faceIndex] & bit) == 0) {
            this.lookedAt[faceIndex] |= bit;
            this.handled[faceIndex] = transfer.canConnect(level, source, face.getOpposite())
                    ? this.handled[faceIndex] | bit
                    : this.handled[faceIndex] & ~bit;
        }
        return (this.handled[faceIndex] & bit) != 0;
    }

    /**
     * One face's destinations for a resource, highest priority first, split into tiers of equal
     * priority that are walked one at a time.
     */
    static final class FaceTargets {
        private final CableNetwork.Network network;
        private final BlockPos otherHalf;
        /** {@code version} of the last sort: priorities can change without the shape changing. */
        private final int version;
        private final List<CableNetwork.Target> all;
        /** Where each priority tier begins in {@code all}, closed by the list's size. */
        private final int[] tierStarts;
        /** Each tier's walk position, stored unwrapped. */
        private final int[] starts;
        /** How many targets of each tier were walked since a walk last moved something. */
        private final int[] dry;

        private FaceTargets(
                CableNetwork.Network network, BlockPos otherHalf, int version,
                List<CableNetwork.Target> all, Resource resource) {
            this.network = network;
            this.otherHalf = otherHalf;
            this.version = version;
            this.all = all;
            this.tierStarts = tiersOf(all, resource);
            // tierStarts holds one more entry than there are tiers, the list's size closing the
            // last one; an empty list gives no tiers.
            this.starts = new int[this.tierStarts.length - 1];
            this.dry = new int[this.starts.length];
        }

        private static int priority(CableNetwork.Target target, Resource resource) {
            return target.settings().of(resource).priority();
        }

        /**
         * Expects all to be sorted by priority already, so equal priorities sit together. For
         * priorities 5, 5, 2 this gives 0, 2, 3: tiers [0,2) and [2,3).
         */
        private static int[] tiersOf(List<CableNetwork.Target> all, Resource resource) {
            List<Integer> tiers = new ArrayList<>();
            for (int index = 0; index < all.size(); index++) {
                if (index == 0
                        || priority(all.get(index), resource) != priority(all.get(index - 1), resource)) {
                    tiers.add(index);
                }
            }
            tiers.add(all.size());
            return tiers.stream().mapToInt(Integer::intValue).toArray();
        }

        List<CableNetwork.Target> all() {
            return this.all;
        }

        int tiers() {
            return this.starts.length;
        }

        List<CableNetwork.Target> tier(int tier) {
            return this.all.subList(this.tierStarts[tier], this.tierStarts[tier + 1]);
        }

        /** The tier's walk position, wrapped into the tier's size. */
        int start(int tier) {
            // An empty tier is treated as size 1 so floorMod never divides by zero.
            return Math.floorMod(this.starts[tier], StrictMath.max(1, this.tierStarts[tier + 1] - this.tierStarts[tier]));
        }

        /**
         * Moves the tier's start on as the distribution says, and counts the walked targets while
         * nothing moves.
         */
        void walked(int tier, Distribution distribution, int[] walked) {
            // walked holds how many targets were walked, then how many of them moved something.
            this.starts[tier] = distribution.next(
                    start(tier), walked[0], walked[1], this.tierStarts[tier + 1] - this.tierStarts[tier]);
            // Any success resets the dry count; otherwise it grows, capped at Integer.MAX_VALUE so
            // it cannot overflow.
            this.dry[tier] = walked[1] > 0
                    ? 0
                    : (int) StrictMath.min(Integer.MAX_VALUE, (long) this.dry[tier] + walked[0]);
        }

        /** Whether the walks since the tier last moved anything have covered all of it. */
        boolean triedAll(int tier) {
            // An empty tier always counts as tried.
            return this.dry[tier] >= this.tierStarts[tier + 1] - this.tierStarts[tier];
        }
    }

    /**
     * The face's destinations for a resource, taken from the cache when the network, the other
     * half and the version are unchanged. Note that mayTake results are kept in the cache too
     * until one of those changes.
     */
    FaceTargets destinations(Level level, Direction face, BlockPos rim, Resource resource) {
        CableNetwork.Network network = CableNetwork.networkAt(level, this.worldPosition, resource);
        BlockPos otherHalf = CableBlock.otherHalf(level, rim);
        // Face and resource together give the slot, so each pair keeps its own cache.
        int index = face.get3DDataValue() * RESOURCES + resource.ordinal();
        int version = network.version();
        FaceTargets cached = this.faceTargets[index];
        if (cached == null || cached.network != network || !cached.otherHalf.equals(otherHalf)
                || cached.version != version) {
            List<CableNetwork.Target> offered = nearestFirst(network, resource);
            var destinations = new ArrayList<CableNetwork.Target>(offered.size());
            for (CableNetwork.Target found : offered) {
                // Never send back to the source, nor to its other half.
                if (!found.pos().equals(rim) && !found.pos().equals(otherHalf)
                        && mayTake(level, found, resource)) {
                    destinations.add(found);
                }
            }
            // Stable, so distance still decides within a priority.
            destinations.sort(Comparator.<CableNetwork.Target>comparingInt(
                    target -> target.settings().of(resource).priority()).reversed());
            // Priorities are read when sorted; a later priority change only shows once the version
            // changes.
            cached = new FaceTargets(network, otherHalf, version, Collections.unmodifiableList(destinations), resource);
            this.faceTargets[index] = cached;
        }
        return cached;
    }

    /**
     * Whether the network may send this resource to the machine on the target's face. Targets in
     * chunks that are not ticking are kept, since they cannot be asked.
     */
    private static boolean mayTake(Level level, CableNetwork.Target target, Resource resource) {
        // A target in a chunk that is not ticking cannot be checked, so it is kept and left to the
        // transfer.
        if (!ChunkSafe.ticking(level, target.pos())) {
            return true;
        }

        // Any universal transfer of this resource that connects to the face will do.
        for (var transfer : CableType.UNIVERSAL.transfers()) {
            if (transfer.resource() == resource
                    && transfer.canConnect(level, target.pos(), target.face())) {
                return true;
            }
        }
        return false;
    }

    /** Nearest first, measured from this cable - redone when the network changes. */
    private List<CableNetwork.Target> nearestFirst(CableNetwork.Network network, Resource resource) {
        // Cached per resource, and redone only when another network object is handed in.
        Sorted cached = this.nearest[resource.ordinal()];
        if (cached == null || cached.network() != network) {
            var sorted = new ArrayList<>(network.targets());
            // Squared distance keeps the same order as true distance without taking a root.
            sorted.sort(Comparator.comparingDouble(
                    target -> target.pos().distSqr(this.worldPosition)));
            cached = new Sorted(network, sorted);
            this.nearest[resource.ordinal()] = cached;
        }
        return cached.targets();
    }

    /** How much its upgrade still lets this cable move of the resource in the current window. */
    long capacityLeft(Resource resource, CableUpgrade upgrade, long now) {
        int index = resource.ordinal();
        int window = upgrade.minInterval(resource);
        // Phased by position, so a line of cables does not all open and empty together.
        long at = Math.floorDiv(now + this.worldPosition.hashCode(), window);
        // Moving into a new window clears what was counted in the old one.
        if (this.windows[index] != at) {
            this.windows[index] = at;
            this.pulledInWindow[index] = 0;
        }
        return upgrade.capacity(resource) - this.pulledInWindow[index];
    }

    void pulled(Resource resource, long amount) {
        this.pulledInWindow[resource.ordinal()] += amount;
    }

    /** A rule shown on a face, with the resource it is for. */
    public record ShownRule(ListEntry rule, Resource resource) {}

    private final @Nullable ShownRule[] shown = new ShownRule[Direction.values().length];

    /** Whether any face shows a rule. */
    private boolean showsRule;

    private @Nullable AABB renderBox;

    @Nullable
    public ShownRule shownRule(Direction face) {
        return this.shown[face.get3DDataValue()];
    }

    /** Told when a neighbour's capabilities change. */
    private final ICapabilityInvalidationListener neighbourListener =
            this::neighbourChanged;

    private boolean relinkQueued;

    /** Which transfers each face has been asked about since {@link #handledSince}, as bits. */
    private final int[] lookedAt = new int[Direction.values().length];

    /** The tick before which a face takes no pushed energy, after a push moved nothing or failed. */
    private final long[] fullAt = new long[Direction.values().length];
    private static final int FULL_WAIT = 10;
    /** Which of the asked transfers connect on each face, as bits. */
    private final int[] handled = new int[Direction.values().length];
    private long handledSince;

    /** One adapter per face, made once. */
    private final @Nullable IEnergyStorage[] pushed = new IEnergyStorage[Direction.values().length];

    private static final EnergyTransfer ENERGY = new EnergyTransfer();

    public boolean onlyOpCanSetNbt() {
        return true;
    }

    public CableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.CABLE_ENTITY.get(), pos, state);
        // Every pull time starts as NEVER so ticksSincePull knows to seed it.
        for (long[] face : this.lastPulls) {
            Arrays.fill(face, NEVER);
        }
        for (Direction side : Direction.values()) {
            this.sides[side.get3DDataValue()] = new SideSettings(this::onSettingsChanged);
        }
    }

    public SideSettings side(Direction side) {
        return this.sides[side.get3DDataValue()];
    }

    public UpgradeSlot upgradeSlot() {
        return this.upgrade;
    }

    public CableUpgrade upgrade() {
        return this.upgrade.upgrade();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level instanceof ServerLevel server) {
            // Joining the world changes the network, so it is rebuilt; the listeners make
            // neighbour capability changes clear the cached answers.
            CableNetwork.changed(this.level, this.worldPosition);
            for (Direction side : Direction.values()) {
                server.registerCapabilityListener(this.worldPosition.relative(side), this.neighbourListener);
            }
            // Called once now so caches and links match the neighbours at load.
            this.neighbourChanged();
            // A pulling cable works from block ticks, so make sure one is scheduled.
            BlockState state = this.getBlockState();
            if (CableBlock.isPulling(state)
                    && !server.getBlockTicks().hasScheduledTick(this.worldPosition, state.getBlock())) {
                server.scheduleTick(this.worldPosition, state.getBlock(), 1);
            }
        }
    }

    /** Returns whether the listener should stay registered. */
    private boolean neighbourChanged() {
        if (!this.isRemoved() && this.level instanceof ServerLevel server) {
            Arrays.fill(this.lookedAt, 0);
            CableNetwork.neighbourChanged(server, this.worldPosition, this.getBlockState());
            if (!this.relinkQueued) {
                this.relinkQueued = true;
                MinecraftServer host = server.getServer();
                // The task checks again that the cable is still there, since it may be removed
                // before the task runs.
                host.tell(new TickTask(host.getTickCount(), () -> {
                    this.relinkQueued = false;
                    if (!this.isRemoved() && this.getBlockState().getBlock() instanceof CableBlock cable) {
                        cable.linkNewFaces(server, this.worldPosition);
                    }
                }));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (this.level != null && !this.level.isClientSide) {
            CableNetwork.changed(this.level, this.worldPosition);
        }
    }

    private void onSettingsChanged() {
        this.setChanged();

        if (this.level == null || this.level.isClientSide) {
            return;
        }
        // Clients draw the rules, so they need to hear of the change.
        this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);

        for (Direction side : Direction.values()) {
            // Faces left at default are not written, and load reads an empty tag for them, so the
            // default must load from an empty compound.
            if (!this.side(side).isDefault()) {
                tag.put(side.getSerializedName(), this.side(side).save());
            }
        }
        if (!this.upgrade.getStackInSlot(0).isEmpty()) {
            tag.put("upgrade", this.upgrade.getStackInSlot(0).save(lookup));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);

        for (Direction side : Direction.values()) {
            this.side(side).load(tag.getCompound(side.getSerializedName()));
        }
        this.upgrade.setStackInSlot(0, ItemStack.parseOptional(lookup, tag.getCompound("upgrade")));
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        var tag = new CompoundTag();

        // Keeps the tag non-empty even when no face shows a rule.
        tag.putBoolean("synced", true);

        // Send each connected arm's first allow rule, so the client can draw it.
        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof CableBlock cable) {
            for (var side : Direction.values()) {
                // Only draw rules on arms that exist
                if (state.getValue(CableBlock.connection(side)) != CableBlock.Connection.CONNECTED) {
                    continue;
                }
                for (Resource resource : cable.type().resources()) {
                    Optional<ListEntry> shown = this.side(side).of(resource).rules().stream()
                            .filter(rule -> !rule.blacklist())
                            .findFirst();
                    if (shown.isPresent()) {
                        ListEntry rule = shown.get();
                        // Only content, comparison and amount are sent, which is all the client
                        // needs to draw it.
                        var entryTag = ListEntry.of(rule.content())
                                .withComparison(rule.comparison())
                                .withAmount(rule.amount())
                                .save();
                        entryTag.putString("resource", resource.key());
                        tag.put(side.getSerializedName(), entryTag);
                        // One rule per face: the first allow rule of the first resource that has
                        // one.
                        break;
                    }
                }
            }
        }

        return tag;
    }

    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider lookup) {
        this.readShownRules(tag);
    }

    public void onDataPacket(
            Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider lookup) {
        this.readShownRules(packet.getTag());
    }

    /**
     * Faces missing from the tag, or with an unknown resource, show nothing.
     */
    private void readShownRules(CompoundTag tag) {
        for (Direction side : Direction.values()) {
            var entryTag = tag.getCompound(side.getSerializedName());
            ListEntry entry = ListEntry.load(entryTag, false);
            Resource resource = Resource.byKey(entryTag.getString("resource"));
            this.shown[side.get3DDataValue()] = entry != null && resource != null ? new ShownRule(entry, resource) : null;
        }

        // Kept as a flag so rendering need not scan every face.
        this.showsRule = Arrays.stream(this.shown).anyMatch(Objects::nonNull);
    }

    public boolean showsRule() {
        return this.showsRule;
    }

    public AABB renderBox() {
        if (this.renderBox == null) {
            this.renderBox = new AABB(this.worldPosition);
        }

        return this.renderBox;
    }
}
