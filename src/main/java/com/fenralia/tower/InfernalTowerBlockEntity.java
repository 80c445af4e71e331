package com.fenralia.tower;

import com.fenralia.content.ModBlocks;
import com.fenralia.util.ChunkSafe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/** Infernal tower: eight lenses smelt ground items ({@link Job}) and pedestal items in range, paid for with lava from
 * the internal tank. Finished items land in the shared {@code results} slots; what doesn't fit is dropped. */
public class InfernalTowerBlockEntity extends TowerBlockEntity {
    /** Lens positions in pixels as {@code {x, y, z}}, before turning by the block's facing (see {@link #lens}). */
    static final double[][] EMITTERS = {
        {6.25, 26.5, 2.49},
        {9.75, 26.5, 2.49},
        {13.51, 26.5, 6.25},
        {13.51, 26.5, 9.75},
        {9.75, 26.5, 13.51},
        {6.25, 26.5, 13.51},
        {2.49, 26.5, 9.75},
        {2.49, 26.5, 6.25},
    };

    /** Side each lens opens toward, matching {@link #EMITTERS}, before turning by the block's facing. */
    static final Direction[] EMITTER_FACES = {
        Direction.NORTH, Direction.NORTH, Direction.EAST, Direction.EAST,
        Direction.SOUTH, Direction.SOUTH, Direction.WEST, Direction.WEST,
    };
    /** No lens free within the speed limit. */
    private static final int NO_LASER = -1;
    /** Free lenses exist, but none has a clear line to the target. */
    private static final int NO_SIGHT = -2;

    // --- Tunables ---
    private static final int BURN_CHECK_TICKS = 5;
    private static final int BURN_TICKS = 60;
    private static final float BURN_DAMAGE = 1F;
    /** Damage at full efficiency. */
    private static final float BLUE_BURN_DAMAGE = 6F;
    private static final int SEARCH_TICKS = 10;
    private static final int SEARCH_CHECKS = 32;
    private static final int SIGHT_TICKS = 10;
    private static final int BLOCKED_TICKS = 100;
    private static final int RELOAD_TICKS = 60;
    /** Beam visuals are resent this often while jobs run. */
    private static final int EFFECT_TICKS = 20;
    /** Step speed, in percent, of a job while a helper lens fires with it. */
    private static final int ASSIST_PERCENT = 225;
    /** Efficiency from which the speed bonus and stronger burn apply. */
    public static final float FULLY_WARM = 0.98F;
    /** Speed percent applied at {@link #FULLY_WARM}. */
    private static final int FULLY_WARM_BONUS = 130;

    /** Which recipe type the tower smelts with. Switching cancels every job. */
    public enum Mode {
        FURNACE, BLAST;

        RecipeType<? extends AbstractCookingRecipe> type() {
            return this == FURNACE ? RecipeType.SMELTING : RecipeType.BLASTING;
        }
    }

    /** What a lens reports to the GUI. */
    public enum EmitterState { ALL_FIRING, IDLE, WORKING, BLOCKED, NO_LAVA, RELOADING, OFF }

    /** One lens's job. Progress counts up to {@link #goal()}. */
    private static final class Job {
        UUID target;  // ground item entity, or the pedestal's reservation id
        /** Other item entities of the same input gathered for this bulk job, claimed alongside {@link #target}. */
        final List<UUID> pile = new ArrayList<>();
        /** Set for pedestal jobs: the pedestal whose item is smelted. */
        @Nullable
        BlockPos pedestal;
        final ItemStack input;    // one-item template for recipe lookup and matching
        final ResourceLocation recipe;
        final int cookTime;       // recipe cooking ticks
        /** Bulk smelt: a whole batch is smelted as one job and its lava is paid as progress is made. */
        final boolean bulk;
        int progress;
        int lava;                 // lava set aside for this job and refunded on cancel
        int batch;                // items smelted at the next finish (per-item: 1; bulk: 0 until sized)
        int burnt;                // bulk only: lava paid so far for the current batch
        int cost = TowerConfig.lavaPerItem();  // bulk only: lava per item, fixed when the batch is sized
        int blocked;              // consecutive failed sight checks (0 = currently seen)
        int reloading = -1;       // >=0: ticks waiting for the target after a load or chunk reload
        boolean noLava;           // paused waiting for lava
        int entityId = -1;        // target entity id sent to the client; -1 until found
        int remaining;            // items left to smelt, for the GUI
        /** Helper lens firing with this job, or -1. */
        int assist = -1;
        /** Whether the partner lens saw the pedestal tray at the last check. */
        boolean partnerSees;

        Job(UUID target, ItemStack input, ResourceLocation recipe, int cookTime, boolean bulk) {
            this.target = target;
            this.input = input;
            this.recipe = recipe;
            // The cook time is held at no less than 1 so that goal() is never zero. burntBy,
            // reachable and progressOf all divide by it.
            this.cookTime = Math.max(1, cookTime);
            this.bulk = bulk;
            // A bulk batch starts at zero and is sized on the job's first lava-funded tick. A
            // per-item job always smelts one item per finish.
            this.batch = bulk ? 0 : 1;
        }

        /** Total progress to finish this job (bulk scales the time). */
        int goal() {
            // Bulk jobs take bulkTime times as long as one item, whatever their batch size.
            // Progress is counted in hundredths of a tick, so a step of 100 percent is one cooking
            // tick.
            return cookTime * 100 * (bulk ? TowerConfig.bulkTime() : 1);
        }

        boolean done() {
            return progress >= goal();
        }

        /** Bulk only: lava owed once the job has reached this progress, rounded up. */
        int burntBy(int progress) {
            return (int) Math.min(Integer.MAX_VALUE, (lavaOfBatch() * progress + goal() - 1) / goal());
        }

        /** Bulk only: the progress that {@code paid} lava covers. */
        int reachable(long paid) {
            long total = lavaOfBatch();
            // An empty or free batch (total 0) can reach the goal at once. Otherwise
            // paid*goal/total rounds down, so the progress reached never costs more than was paid.
            return total <= 0 ? goal() : (int) Math.min(goal(), paid * goal() / total);
        }

        /** Bulk only: lava the whole batch costs. */
        private long lavaOfBatch() {
            // This is cost per item times the bulk lava factor times the batch size. It is zero
            // while the batch is unsized (batch 0), and then reachable returns the full goal.
            return (long) cost * TowerConfig.bulkLava() * batch;
        }
    }

    /** The lens holding a claim. */
    private record Owner(ResourceKey<Level> level, BlockPos pos, int emitter) {
    }

    /** Claimed ids (item entities and pedestal reservations) and the lens holding each. Server thread only. */
    private static final Map<UUID, Owner> RESERVED = new HashMap<>();
    /** Usable lava. */
    private int lava;
    /** Lava accepted by the tank and not yet moved into {@link #lava}. */
    private int intake;

    /** Whether an id is currently claimed by some lens. */
    public static boolean reserved(UUID id) {
        return RESERVED.containsKey(id);
    }

    /** Claims don't outlive the server; loaded jobs claim their targets again. */
    public static void onServerStopped(ServerStoppedEvent event) {
        // The claim map is static and shared across worlds. Without clearing, claims would carry
        // into the next server started in the same process.
        RESERVED.clear();
    }

    /** Indexed by lens. */
    private final Job[] jobs = new Job[EMITTERS.length];
    /** Jobs started and finished per lens, sent with the beams. */
    private final int[] rounds = new int[EMITTERS.length];

    // --- Settings ---
    private Mode mode = Mode.FURNACE;
    /** Bulk smelt: whole batches become one job. */
    private boolean bulk;
    /** Thermal efficiency from 0 (cold) to 1 (fully warm): warms while busy and cools otherwise. */
    private float efficiency;
    /** Game time {@link #efficiency} was last updated; ticks missed in between count as cooling. */
    private long efficiencyTick = Long.MIN_VALUE;
    private final RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> smelting = RecipeManager.createCheck(RecipeType.SMELTING);
    private final RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> blasting = RecipeManager.createCheck(RecipeType.BLASTING);
    /** Lava container slots: full containers go into slot 0, emptied ones come out of slot 1. */
    private final ItemStackHandler containers = new ItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only full lava containers are accepted, and only in slot 0. Slot 1 takes items only
            // from emptyContainers, which uses setStackInSlot.
            return slot == 0 && FluidUtil.getFluidContained(stack).map(fluid -> fluid.is(FluidTags.LAVA)).orElse(false);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    /** Fill-only lava tank. */
    private final IFluidHandler tank = new Tank();
    /** Number of result slots. */
    public static final int RESULT_SLOTS = 8;

    private final BigStacks results = new BigStacks(RESULT_SLOTS, TowerConfig::resultSlotSize, this::setChanged);
    /** Result access from outside: extraction only. */
    private final IItemHandler output = new IItemHandler() {
        @Override
        public int getSlots() {
            return results.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return results.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return results.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return results.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    };

    /** Loaded towers per dimension. */
    private static final Map<ResourceKey<Level>, Set<InfernalTowerBlockEntity>> LOADED =
        new HashMap<>();

    /** Whether some loaded tower reaching {@code pos} has a recipe for {@code stack} in its current mode. */
    public static boolean smeltsAt(ServerLevel level, BlockPos pos, ItemStack stack) {
        var loaded = LOADED.get(level.dimension());
        if (loaded == null || stack.isEmpty()) return false;
        for (InfernalTowerBlockEntity tower : loaded) {
            if (!tower.isRemoved() && tower.reaches(pos) && tower.recipe(level, stack) != null) return true;
        }
        return false;
    }

    /** Towers with jobs or lava for at least one item, per dimension. */
    private static final Map<ResourceKey<Level>, Set<InfernalTowerBlockEntity>> WORKING =
        new HashMap<>();
    /** Where the next ground-item search resumes. */
    private int searchStart;
    /** Beam visuals changed since the last {@link #sendEffects}. */
    private boolean effectsChanged;
    /** Game time of the last beam broadcast. */
    private long effectsSent;
    /** Fluid handler two blocks above, lava is drawn from. */
    @Nullable
    private BlockCapabilityCache<IFluidHandler, @Nullable Direction> source;

    /** Whether a working tower reaching the item has it reserved or could smelt it. */
    public static boolean keepsForSmelting(ServerLevel level, ItemEntity item) {
        var working = WORKING.get(level.dimension());
        if (working == null || working.isEmpty() || unprocessed(item) < 1) return false;
        for (InfernalTowerBlockEntity tower : working) {
            if (!tower.isRemoved() && tower.reaches(item.position())
                && (reserved(item.getUUID()) || tower.recipe(level, item.getItem()) != null)) return true;
        }
        return false;
    }

    /** Keeps reserved items and items a working tower could smelt from despawning. */
    public static void onItemExpire(ItemExpireEvent event) {
        final ItemEntity item = event.getEntity();
        if (item.level() instanceof ServerLevel level
            && (reserved(item.getUUID()) || keepsForSmelting(level, item))) item.setExtendedLifetime();
    }

    /** Adds this tower to or removes it from the working index. */
    private void setWorking(ServerLevel level, boolean now) {
        if (now) {
            WORKING.computeIfAbsent(level.dimension(), key -> Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
        } else {
            var set = WORKING.get(level.dimension());
            if (set != null) set.remove(this);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) LOADED.computeIfAbsent(server.dimension(), key -> Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
    }

    private void unload(ServerLevel level) {
        var set = LOADED.get(level.dimension());
        if (set != null) set.remove(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel server) {
            setWorking(server, false);
            unload(server);
        }
    }

    public BigStacks results() {
        return results;
    }

    /** Whether any result slot holds items. */
    public boolean holdsResults() {
        for (int i = 0; i < results.getSlots(); i++) if (!results.getStackInSlot(i).isEmpty()) return true;
        return false;
    }

    /** The result output on the port sides, else null. */
    @Nullable
    public IItemHandler results(@Nullable Direction side) {
        return port(side) ? output : null;
    }

    /** Ports: unsided access, the rear and the bottom. */
    private boolean port(@Nullable Direction side) {
        return side == null || side == rear() || side == Direction.DOWN;
    }

    /** The tower answering a capability query: on the upper half only from above (forwarded to the base), on the
     *  lower half only through its ports. */
    @Nullable
    private static InfernalTowerBlockEntity porting(Level level, BlockPos pos,
        BlockState state, @Nullable BlockEntity entity,
        @Nullable Direction side) {
        final var part = state.getValue(TowerBlock.HALF);
        if (part == TowerBlock.Part.UPPER) {
            if (side != null && side != Direction.UP) return null;
            BlockEntity tower =
                entity != null ? entity : level.getBlockEntity(TowerBlock.base(level, pos));
            return tower instanceof InfernalTowerBlockEntity found ? found : null;
        }
        if (part == TowerBlock.Part.LOWER && entity instanceof InfernalTowerBlockEntity found && found.port(side)) return found;
        return null;
    }

    /** The result output of the tower at {@code pos}, for the given side. */
    @Nullable
    public static IItemHandler resultsAt(Level level, BlockPos pos,
        BlockState state, @Nullable BlockEntity entity,
        @Nullable Direction side) {
        final var found = porting(level, pos, state, entity, side);
        return found == null ? null : found.output;
    }

    /** The lava tank of the tower at {@code pos}, for the given side. */
    @Nullable
    public static IFluidHandler tankAt(Level level, BlockPos pos,
        BlockState state, @Nullable BlockEntity entity,
        @Nullable Direction side) {
        final var found = porting(level, pos, state, entity, side);
        return found == null ? null : found.tank;
    }

    public InfernalTowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.INFERNAL_TOWER_ENTITY.get(), TowerType.INFERNAL, pos, state);
    }

    /** The lava tank. */
    public IFluidHandler tank() {
        return tank;
    }

    /** The lava tank on the port sides, else null. */
    @Nullable
    public IFluidHandler tank(@Nullable Direction side) {
        return port(side) ? tank : null;
    }

    /** The lava container slots. */
    public ItemStackHandler containers() {
        return containers;
    }

    /** Lava set aside by jobs. */
    private int reserved() {
        int reserved = 0;
        for (Job job : jobs) reserved += job == null ? 0 : job.lava;
        return reserved;
    }

    @Override
    protected int defaultRange() {
        return 1;
    }

    @Override
    public int rangeLimit() {
        return TowerConfig.infernalRange();
    }

    // No vertical range.
    @Override
    public int rangeLimit(int axis) {
        return axis == 1 ? 0 : rangeLimit();
    }

    public int capacity() {
        return upgrade().lavaCapacity();
    }

    @Override
    public int speedLimit() {
        return upgrade().emitters();
    }

    /** Lenses holding a job. */
    private int active() {
        int active = 0;
        for (Job job : jobs) active += (job == null ? 0 : 1);
        return active;
    }

    /** A free lens that sees the point, preferring lenses facing the point's side; {@link #NO_LASER} when the speed
     *  limit is reached, {@link #NO_SIGHT} when no free lens sees it. */
    private int freeLens(ServerLevel level, Vec3 to) {
        // active() counts jobs only, not helpers, so a helper lens can still be given a job here.
        if (active() >= speed()) return NO_LASER;
        Direction side = sector(to);
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < jobs.length; i++) {
            // Lenses facing the target's side are tried first. Any other free lens that sees the
            // target is the fallback, because sees() still demands the target be in front of the
            // opening.
            if (jobs[i] == null && (face(i) == side) == (pass == 0) && sees(level, i, to)) return i;
        }
        return NO_SIGHT;
    }

    /** World position of a lens, turned by the block's facing (see {@link TowerBlock#turn}). */
    public Vec3 lens(int emitter) {
        Direction facing = getBlockState().getValue(TowerBlock.FACING);
        double[] t = TowerBlock.turn(EMITTERS[emitter][0], EMITTERS[emitter][2], facing);
        return new Vec3(worldPosition.getX() + t[0] / 16.0, worldPosition.getY() + EMITTERS[emitter][1] / 16.0, worldPosition.getZ() + t[1] / 16.0);
    }

    /** Side a lens opens toward, turned by the block's facing. */
    Direction face(int emitter) {
        Direction facing = getBlockState().getValue(TowerBlock.FACING);
        // Rotation in quarter turns from north. Adding it to each lens face turns the whole layout
        // with the block.
        int rot = Mth.positiveModulo(facing.get2DDataValue() - Direction.NORTH.get2DDataValue(), 4);
        return Direction.from2DDataValue(EMITTER_FACES[emitter].get2DDataValue() + rot);
    }

    /** The horizontal side of the tower {@code at} lies on; ties go to east/west. */
    private Direction sector(Vec3 at) {
        double dx = at.x - (worldPosition.getX() + 0.5);
        double dz = at.z - (worldPosition.getZ() + 0.5);
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Whether the lens sees the item's center. */
    private boolean sees(ServerLevel level, int emitter, ItemEntity item) {
        return sees(level, emitter, item.position().add(0, item.getBbHeight() / 2, 0));
    }

    /** Whether the lens opens toward the point and no block collider is in the way. */
    private boolean sees(ServerLevel level, int emitter, Vec3 to) {
        Vec3 from = lens(emitter);
        Direction face = face(emitter);
        // The dot product of the offset with the face's step must be positive, meaning the target
        // is strictly in front of the lens plane.
        if ((to.x - from.x) * face.getStepX() + (to.z - from.z) * face.getStepZ() <= 0) return false; // behind the opening
        return level.clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            CollisionContext.empty())).getType()
            == HitResult.Type.MISS;
    }

    /** Cooking recipe for {@code stack} in the current mode, or null. */
    @Nullable
    private RecipeHolder<? extends AbstractCookingRecipe> recipe(ServerLevel level, ItemStack stack) {
        var check = mode == Mode.FURNACE ? smelting : blasting;
        return check.getRecipeFor(new SingleRecipeInput(stack.copyWithCount(1)), level).orElse(null);
    }

    /** The job's recipe if it still exists, fits the current mode and matches the input, else null. */
    @Nullable
    private AbstractCookingRecipe stillValid(ServerLevel level, Job job) {
        var live = level.getRecipeManager().byKey(job.recipe);
        if (live.isEmpty() || !(live.get().value() instanceof AbstractCookingRecipe cooking)
            || cooking.getType() != mode.type() || !cooking.matches(new SingleRecipeInput(job.input), level)) return null;
        return cooking;
    }

    /** Items in the stack that are not already processed. */
    private static int unprocessed(ItemEntity item) {
        return item.getItem().getCount() - DropOrigin.of(item).processed();
    }

    /** Current thermal efficiency, 0 to 1. */
    public float efficiency() {
        return efficiency;
    }

    /** Bring {@link #efficiency} up to date at {@code now}: cool for the missed ticks, then warm or cool for this one. */
    private void warm(long now) {
        final float rate = 1F / Math.max(1, TowerConfig.efficiencySeconds() * 20);
        // Every tick between the last update and now that was not seen counts as one tick of
        // cooling. The first update after construction or a load without EfficiencyTick applies no
        // catch-up.
        long elapsed = efficiencyTick == Long.MIN_VALUE ? 0 : Math.max(0, now - efficiencyTick - 1);
        efficiencyTick = now;
        // For example, with 10 efficiency seconds the rate is 1/200 per tick. After 20 unseen
        // ticks, efficiency drops by 0.1, then moves one more step by this tick's busy state.
        efficiency = Mth.clamp(efficiency - rate * elapsed + (busy() ? rate : -rate), 0F, 1F);
    }

    /** Step speed percent at the current efficiency. */
    private int speedPercent() {
        return speedAt(efficiency);
    }

    /** Step speed percent at a given efficiency. */
    private int speedAt(float warmth) {
        return speedAt(upgrade(), warmth);
    }

    /** Step speed percent an upgrade gives at a given efficiency. */
    public static int speedAt(TowerUpgrade upgrade, float warmth) {
        // Warmth raises the upgrade's speed bonus linearly. At 150 percent and warmth 0.5, boost
        // is 1.25; at warmth 1, it is 1.5 times the 130 percent bonus, giving 1.95.
        float boost = 1 + (upgrade.speedPercent() - 100) / 100F * warmth;
        // Extra speed once fully warm.
        float finish = warmth >= FULLY_WARM ? FULLY_WARM_BONUS / 100F : 1F;
        // The result is held at no less than 1 so that every job keeps advancing, and ticksOf
        // never divides by zero.
        return Math.max(1, Math.round(TowerConfig.baseSpeedPercent() * boost * finish));
    }

    /** Lava one item costs at the current efficiency. */
    private int lavaPerItem() {
        return lavaAt(efficiency);
    }

    /** Lava one item costs at a given efficiency: the full config cost when cold, less when warm; 0 stays 0. */
    private static int lavaAt(float warmth) {
        final int full = TowerConfig.lavaPerItem();
        if (full <= 0) return 0;
        // For example, with efficiencyLava at 60 and warmth 1, the reduction is 0.4. A full cost
        // of 100 becomes 60, and any positive cost stays at least 1.
        float reduction = (100 - TowerConfig.efficiencyLava()) / 100F * warmth;
        return Math.max(1, Math.round(full * (1 - reduction)));
    }

    /** Hurts and ignites players in a firing beam. */
    private void burn(ServerLevel level) {
        for (int i = 0; i < jobs.length; i++) {
            // A helping lens burns like the lens it helps.
            Job job = jobs[i] != null ? jobs[i] : helped(i);
            Vec3 end = job == null || job.reloading >= 0 || job.blocked > 0 || job.noLava ? null : beamEnd(level, job);
            if (end == null) continue;
            Vec3 start = lens(i);
            // Box scan first, then the exact segment test.
            for (Player player : level.getEntitiesOfClass(Player.class, new AABB(start, end).inflate(0.5),
                candidate -> !candidate.isSpectator())) {
                AABB box = player.getBoundingBox();
                // This also covers a player whose box holds either endpoint, where a clip from
                // inside would find no entry.
                if (box.contains(start) || box.contains(end) || box.clip(start, end).isPresent()) {
                    player.hurt(level.damageSources().inFire(), efficiency >= FULLY_WARM ? BLUE_BURN_DAMAGE : BURN_DAMAGE);
                    player.igniteForTicks(BURN_TICKS);
                }
            }
        }
    }

    /** Where a job's beam ends: the pedestal tray, or the item's center; null once the item is gone. */
    @Nullable
    private static Vec3 beamEnd(ServerLevel level, Job job) {
        if (job.pedestal != null) return Vec3.atLowerCornerOf(job.pedestal)
            .add(InfernalPedestalBlockEntity.TRAY.scale(1D / 16));
        return level.getEntity(job.target) instanceof ItemEntity item
            ? item.position().add(0, item.getBbHeight() / 2, 0) : null;
    }

    /** Every tick: update efficiency and move up to {@code lavaIntake} of the intake into usable lava. */
    @Override
    protected void always(ServerLevel level, long now) {
        warm(now);
        if (intake <= 0) return;
        final int flow = Math.min(intake, TowerConfig.lavaIntake());
        intake -= flow;
        lava += flow;
        setChanged();
    }

    /** Draws lava from the fluid handler two blocks above, up to the free room and ten ticks of intake. */
    private void drawLava(ServerLevel level) {
        // Room is measured like Tank.fill, and the draw per call is capped at ten ticks of intake,
        // matching the 10-tick call rate.
        final int most = Math.min(capacity() - lava - intake - reserved(),
            TowerConfig.lavaIntake() * SEARCH_TICKS);
        if (most <= 0) return;

        if (source == null) source = BlockCapabilityCache.create(Capabilities.FluidHandler.BLOCK, level,
            worldPosition.above(TowerBlock.HEIGHT), Direction.DOWN);
        var above = source.getCapability();
        if (above == null) return;

        FluidUtil.tryFluidTransfer(tank, above, new FluidStack(Fluids.LAVA, most), true);
    }

    /** Pushes results into the inventory above the tower and the one below its base. */
    private void output(ServerLevel level) {
        for (Direction side : new Direction[]{Direction.UP, Direction.DOWN}) {
            BlockPos at = side == Direction.UP ? worldPosition.above(TowerBlock.HEIGHT) : worldPosition.below();
            IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, at, side.getOpposite());
            for (int slot = 0; target != null && slot < results.getSlots(); slot++) {
                // Simulate the extract, then take out only what the target accepted.
                ItemStack offered = results.extractItem(slot, 64, true);
                // What goes in is computed from the leftover of a real insert, then exactly that
                // much is extracted.
                int fit = offered.getCount() - ItemHandlerHelper.insertItemStacked(target, offered, false).getCount();
                if (fit > 0) results.extractItem(slot, fit, false);
            }
        }
    }

    // --- Tick Loop ---

    @Override
    protected void work(ServerLevel level, long now) {
        if (now % SEARCH_TICKS == 0) {
            emptyContainers();
            output(level);
            drawLava(level);
        }

        assist(level, now);

        // Advance every job first, so finished jobs free their lens for this tick's search.
        for (int i = 0; i < jobs.length; i++) if (jobs[i] != null) advance(level, i, now);

        // Staggered per tower so searches don't all land on the same tick.
        if ((now + worldPosition.hashCode()) % SEARCH_TICKS == 0) search(level);

        if (now % BURN_CHECK_TICKS == 0) burn(level);

        // Working while any job runs or there is lava for one item.
        boolean live = false;
        for (Job flying : jobs) live |= flying != null;
        setWorking(level, live || lava >= lavaPerItem());

        // At most one beam message per tick, plus a periodic resend while jobs run.
        if (effectsChanged || live && now - effectsSent >= EFFECT_TICKS) {
            effectsSent = now;
            effectsChanged = false;
            sendEffects(level, beams());
        }
    }

    @Override
    protected boolean busy() {
        for (Job job : jobs) if (job != null && job.reloading < 0 && job.blocked == 0 && !job.noLava) return true;
        return false; // paused jobs don't count
    }

    /** A pedestal job whose partner lens is free and sees the tray takes that lens as a helper, within the speed
     *  limit; the partner's sight is rechecked every {@link #SEARCH_TICKS}, staggered per lens. */
    private void assist(ServerLevel level, long now) {
        final int cap = speed();
        int live = active();
        for (int i = 0; i < jobs.length; i++) {
            Job mine = jobs[i];
            if (mine == null) continue;
            // Lenses are paired 0/1, 2/3, 4/5 and 6/7, which are the two lenses on the same side
            // in EMITTER_FACES.
            final int partner = i ^ 1;
            boolean want = false;
            if (mine.pedestal != null && mine.reloading < 0 && jobs[partner] == null) {
                // The partner check is cached in partnerSees between checks. Lens i checks on the
                // tick where now mod 10 equals i mod 10.
                if (now % SEARCH_TICKS == i % SEARCH_TICKS) {
                    Vec3 tray = beamEnd(level, mine);
                    mine.partnerSees = tray != null && sees(level, partner, tray);
                }
                // A helper counts against the speed limit like a job does. live is raised for each
                // granted helper so that later lenses see the reduced room.
                want = mine.partnerSees && live < cap;
            }
            if (want) live++;
            if ((mine.assist >= 0) != want) {
                mine.assist = want ? partner : -1;
                effectsChanged = true;
            }
        }
    }

    /** Step size for a job: {@link #speedPercent()}, raised by {@link #ASSIST_PERCENT} while a helper fires. */
    private int step(Job job) {
        final int speed = speedPercent();
        // The assist bonus applies only while the partner lens is still free. A job started on the
        // partner lens ends the boost even before the next assist pass clears assist. For example,
        // a speed of 100 becomes 225.
        return job.assist >= 0 && jobs[job.assist] == null ? speed * ASSIST_PERCENT / 100 : speed;
    }

    /** The partner's job if this idle lens is helping it, else null. */
    @Nullable
    private Job helped(int emitter) {
        Job sharing = jobs[emitter ^ 1];
        return jobs[emitter] == null && sharing != null && sharing.assist == emitter ? sharing : null;
    }

    /** Lenses firing their own job or helping a partner. */
    private int firing() {
        int firing = 0;
        for (int i = 0; i < jobs.length; i++) firing += jobs[i] != null || helped(i) != null ? 1 : 0;
        return firing;
    }

    /** One tick of a ground job: keep the target, check sight, size a bulk batch, heat and finish. */
    private void advance(ServerLevel level, int i, long now) {
        Job job = jobs[i];
        if (job.pedestal != null) { advancePedestal(level, i, now); return; }
        Entity entity = level.getEntity(job.target);
        // A lost or changed target is replaced by the next pile member; the old claim is released first.
        while (job.reloading < 0 && !job.pile.isEmpty()
            && !(entity instanceof ItemEntity live && live.isAlive() && ItemStack.isSameItemSameComponents(live.getItem(), job.input))) {
            release(job.target, i);
            // The target is swapped before the reload check, so a lost target does not cancel the
            // job while pile members remain.
            job.target = job.pile.removeFirst();
            entity = level.getEntity(job.target);
            effectsChanged = true;
        }
        if (job.reloading >= 0) {
            if (entity == null) { // target not loaded yet
                if (++job.reloading > RELOAD_TICKS) cancel(i);
                return;
            }
            // Claim the target and the live pile again.
            if (!claim(level, job.target, i)) { cancel(i); return; }
            // Pile members that are gone or held by another lens are dropped from the pile rather
            // than cancelling the job.
            job.pile.removeIf(id -> !(level.getEntity(id) instanceof ItemEntity) || !claim(level, id, i));
            job.reloading = -1;
            effectsChanged = true;
        }

        // A target that has moved out of range, changed item, or has only processed items left
        // cancels the job. Any set-aside lava is refunded.
        if (!(entity instanceof ItemEntity item && item.isAlive() && reaches(item.position()) && ItemStack.isSameItemSameComponents(item.getItem(), job.input) && unprocessed(item) >= 1)) {
            cancel(i);
            return;
        }
        job.entityId = item.getId();
        job.remaining = unprocessed(item) + piled(level, job);
        // Sight is checked every SEARCH_TICKS per lens, and every tick while blocked.
        if (now % SEARCH_TICKS == i % SEARCH_TICKS || job.blocked > 0) {
            boolean wasSeen = job.blocked == 0;
            boolean seen = sees(level, i, item);
            if (seen != wasSeen) effectsChanged = true;
            // blocked counts consecutive failed checks. Checks run every tick once blocked, so
            // BLOCKED_TICKS is roughly ticks of obstruction.
            job.blocked = seen ? 0 : job.blocked + 1;
            if (job.blocked > BLOCKED_TICKS || stillValid(level, job) == null) { cancel(i); return; }
        }
        if (job.blocked > 0) return;  // paused while blocked

        // Size a new bulk batch by the lava available beside what other bulk jobs still owe.
        if (job.bulk && job.batch == 0) {
            job.cost = lavaPerItem();
            final int perItem = job.cost * TowerConfig.bulkLava();
            // Lava already promised to other ground bulk jobs' unfinished batches is kept out of
            // what this batch may plan on.
            final int available = lava - stillNeeded(job);
            if (perItem > 0 && available < perItem) {
                if (!job.noLava) { job.noLava = true; effectsChanged = true; }
                return;
            }
            // A zero lava cost leaves the batch bounded only by bulkBatch.
            final int perBatch = perItem > 0 ? available / perItem : Integer.MAX_VALUE;
            final int most = Math.min(TowerConfig.bulkBatch(), perBatch);
            // The batch is gathered first. Its size is then the smaller of the bounds and what
            // actually sits on the target and pile.
            gather(level, i, job, item, most);
            job.batch = Math.min(unprocessed(item) + piled(level, job), most);
            job.remaining = unprocessed(item) + piled(level, job);
            job.burnt = 0;
            effectsChanged = true;
        }

        if (heat(job, now) && job.done()) finish(level, i, item);
    }

    /** Advances a job by one step if lava allows; false while it waits for lava. Bulk jobs pay lava as progress is
     *  made, per-item jobs need their item's lava set aside. */
    private boolean heat(Job job, long now) {
        if (job.bulk) {
            // Ground bulk jobs may spend lava other jobs still owe, because their batch was sized
            // against it. Pedestal bulk jobs leave that lava alone.
            final int spendable = job.pedestal != null ? Math.max(0, lava - stillNeeded(job)) : lava;
            int next = Math.min(job.goal(), job.progress + step(job));
            int owe = job.burntBy(next) - job.burnt;
            if (owe > spendable) {
                // Advance only as far as the lava at hand pays for.
                next = Math.min(next, job.reachable((long) job.burnt + spendable));
                if (next <= job.progress) { waitForLava(job, true); return false; }
                owe = job.burntBy(next) - job.burnt;
            }
            waitForLava(job, false);
            lava -= owe;
            job.burnt += owe;
            job.progress = next;
            setChanged();
            worked(now);
            return true;
        }
        // A per-item job carries its item's lava in job.lava from start until finish. A zero lava
        // cost needs no set-aside.
        if (job.lava == 0 && lavaPerItem() > 0 && !setAside(job)) { waitForLava(job, true); return false; }
        waitForLava(job, false);
        job.progress += step(job);
        worked(now);
        return true;
    }

    /** Sets whether a job waits for lava, flagging a beam update on change. */
    private void waitForLava(Job job, boolean now) {
        if (job.noLava != now) { job.noLava = now; effectsChanged = true; }
    }

    /** Sets aside one item's lava for a per-item job; false if there isn't enough. */
    private boolean setAside(Job job) {
        final int perItem = lavaPerItem();
        if (lava < perItem) return false;
        lava -= perItem;
        job.lava = perItem;
        setChanged();
        return true;
    }

    /** Completes a ground job: takes the batch, puts the results into the result slots (dropping what doesn't fit)
     *  and keeps going while the target has items left. */
    private void finish(ServerLevel level, int i, ItemEntity item) {
        Job job = jobs[i];
        var recipe = stillValid(level, job);
        var result = recipe == null ? ItemStack.EMPTY : recipe.assemble(new SingleRecipeInput(job.input), level.registryAccess());
        // The batch is capped by what is still on the target and the live pile, since items may
        // have been picked up meanwhile.
        int finished = Math.min(job.batch, unprocessed(item) + piled(level, job));
        if (result.isEmpty() || !ItemStack.isSameItemSameComponents(item.getItem(), job.input) || finished < 1) {
            cancel(i);
            return;
        }
        // Take from the pile first, newest member first, then from the target.
        int take = finished;
        // The newest pile member is taken first, so the original target is used up last and is
        // still there when the job continues.
        for (int p = job.pile.size() - 1; p >= 0 && take > 0; p--) {
            if (!(level.getEntity(job.pile.get(p)) instanceof ItemEntity pile) || !pile.isAlive()
                || !ItemStack.isSameItemSameComponents(pile.getItem(), job.input)) continue;
            take -= takeFrom(pile, Math.min(take, unprocessed(pile)));
        }
        takeFrom(item, take);
        ItemStack left = item.isAlive() ? item.getItem() : ItemStack.EMPTY;
        for (UUID id : job.pile) release(id, i);
        job.pile.clear();
        int size;
        // count is a long so that a large batch times the result count cannot overflow int.
        // Results are inserted in chunks of at most one max stack each.
        for (long count = (long) result.getCount() * finished; count > 0; count -= size) {
            size = (int) Math.min(count, result.getMaxStackSize());
            ItemStack overflow = ItemHandlerHelper.insertItemStacked(results, result.copyWithCount(size), false);
            if (!overflow.isEmpty()) {
                // Results that do not fit drop at the target with no motion. They are marked as
                // results, so unprocessed() does not count them as smelting input.
                ItemEntity out = new ItemEntity(level, item.getX(), item.getY(), item.getZ(), overflow);
                out.setDeltaMovement(Vec3.ZERO);
                DropOrigin.markResult(out);
                level.addFreshEntity(out);
            }
        }
        job.lava = 0;
        // Surplus progress from the last step carries over to the next item, capped below one goal
        // so it never finishes an item by itself.
        job.progress = carried(job);
        job.burnt = 0;
        job.batch = job.bulk ? 0 : 1;
        rounds[i]++;
        setChanged();
        effectsChanged = true;
        if (!left.isEmpty() && item.isAlive() && unprocessed(item) >= 1) {
            // The job keeps running on the same target. If lava cannot be set aside for the next
            // item, it pauses flagged noLava until heat() can set it aside.
            if (!job.bulk && lavaPerItem() > 0 && !setAside(job)) job.noLava = true;
        } else {
            release(job.target, i);
            jobs[i] = null;
        }
    }

    /** Removes up to {@code count} items from an entity, keeping its drop origin in step; returns how many. */
    private static int takeFrom(ItemEntity item, int count) {
        if (count <= 0) return 0;
        DropOrigin origin = DropOrigin.of(item);
        ItemStack left = item.getItem().copy();
        int taken = Math.min(count, left.getCount());
        left.shrink(taken);
        if (left.isEmpty()) {
            item.discard();
        } else {
            item.setItem(left);
            DropOrigin.set(item, origin.take(Set.of(DropOrigin.Source.values()), taken));
        }
        return taken;
    }

    /** Unprocessed items in the job's live pile. */
    private static int piled(ServerLevel level, Job job) {
        int piled = 0;
        for (UUID id : job.pile) {
            if (level.getEntity(id) instanceof ItemEntity item && item.isAlive()
                && ItemStack.isSameItemSameComponents(item.getItem(), job.input)) piled += unprocessed(item);
        }
        return piled;
    }

    /** Lava that other started ground bulk jobs still owe for their batches. */
    private int stillNeeded(Job except) {
        int needed = 0;
        for (Job job : jobs) {
            if (job != null && job != except && job.bulk && job.pedestal == null && (job.progress > 0 || job.burnt > 0)) {
                needed += Math.max(0, job.burntBy(job.goal()) - job.burnt);
            }
        }
        return needed;
    }

    /** Whether a bulk job already works this item. */
    private boolean batching(ItemStack stack) {
        for (Job job : jobs) if (job != null && job.bulk && ItemStack.isSameItemSameComponents(job.input, stack)) return true;
        return false;
    }

    /** Pulls unclaimed loose stacks of the target's item in range onto the target, and into new pile entities beside
     *  it once the target is full, until the job holds {@code most} items. */
    private void gather(ServerLevel level, int emitter, Job job, ItemEntity target, int most) {
        // The target and pile already count toward most. Only the shortfall is pulled from other
        // loose stacks.
        int wanted = most - unprocessed(target) - piled(level, job);
        if (wanted <= 0) return;
        List<ItemEntity> same = level.getEntitiesOfClass(ItemEntity.class, area(),
            candidate -> candidate != target && candidate.isAlive() && !reserved(candidate.getUUID())
                && ItemStack.isSameItemSameComponents(candidate.getItem(), target.getItem()));
        // The cost of the entity scan is charged by the number of candidates found plus one.
        spend(level, same.size() + 1);
        CompoundTag effects = new CompoundTag();
        List<Integer> points = new ArrayList<>();
        ItemEntity open = null;
        for (ItemEntity other : same) {
            if (wanted <= 0) break;
            int moved = Math.min(wanted, other.getItem().getCount());
            DropOrigin from = DropOrigin.of(other);
            // take() keeps the remaining origin. The difference is what moves with the items, so
            // the drop origin stays in step on both sides.
            DropOrigin left = from.take(Set.of(DropOrigin.Source.values()), moved);
            DropOrigin taken = from.minus(left);
            if (moved >= other.getItem().getCount()) {
                other.discard();
            } else {
                ItemStack rest = other.getItem().copy();
                rest.shrink(moved);
                other.setItem(rest);
                DropOrigin.set(other, left);
            }
            wanted -= moved;
            int max = target.getItem().getMaxStackSize();
            int put;
            for (; moved > 0; moved -= put) {
                // The target is filled to its max stack first, then the current open pile entity.
                // A new pile entity is spawned whenever both are full.
                ItemEntity into = target.getItem().getCount() < max ? target
                    : open != null && open.getItem().getCount() < max ? open : null;
                put = Math.min(moved, into == null ? max : max - into.getItem().getCount());
                DropOrigin rest = taken.take(Set.of(DropOrigin.Source.values()), put);
                DropOrigin part = taken.minus(rest);
                if (into == null) {
                    open = new ItemEntity(level, target.getX(), target.getY(), target.getZ(), job.input.copyWithCount(put));
                    open.setDeltaMovement(Vec3.ZERO);
                    DropOrigin.set(open, part);
                    level.addFreshEntity(open);
                    // New pile entities are claimed by this lens at once, so no search can take
                    // them first.
                    claim(level, open.getUUID(), emitter);
                    job.pile.add(open.getUUID());
                } else {
                    DropOrigin before = DropOrigin.of(into);
                    into.setItem(job.input.copyWithCount(into.getItem().getCount() + put));
                    DropOrigin.set(into, before.plus(part));
                }
                taken = rest;
            }
            // Positions are sent in sixteenths of a block as ints for the pull effect.
            points.add((int) Math.round(other.getX() * 16.0));
            points.add((int) Math.round(other.getY() * 16.0));
            points.add((int) Math.round(other.getZ() * 16.0));
        }
        if (!points.isEmpty()) {
            effects.putIntArray("points", points);
            effects.putIntArray("to", new int[]{(int) Math.round(target.getX() * 16.0),
                (int) Math.round(target.getY() * 16.0), (int) Math.round(target.getZ() * 16.0)});
            effects.put("beams", beams().get("beams"));
            sendEffects(level, effects);
        }
    }

    /** Ends a job, refunding its set-aside lava and releasing its claims. */
    private void cancel(int emitter) {
        Job job = jobs[emitter];
        if (job == null) return;
        jobs[emitter] = null;
        lava += job.lava;
        job.lava = 0;
        release(job.target, emitter);
        for (UUID id : job.pile) release(id, emitter);
        effectsChanged = true;
        setChanged();
    }

    private void cancelAll() {
        for (int emitter = 0; emitter < jobs.length; emitter++) cancel(emitter);
    }

    /** Starts jobs for pedestals, then for loose items in range, looking at a bounded share of the items per search
     *  and resuming where the last one stopped. */
    private void search(ServerLevel level) {
        searchPedestals(level);
        int cost = lavaPerItem();
        // One item's lava is the bar for starting any ground job, even in bulk mode, where the
        // batch lava is only checked later.
        if (active() >= speed() || lava < cost) return;
        List<ItemEntity> found = level.getEntitiesOfClass(ItemEntity.class, area(),
            candidate -> candidate.isAlive() && !reserved(candidate.getUUID()));
        int count = found.size();
        // At most share(SEARCH_CHECKS) items are examined per search. The rest wait for later
        // searches through the rotating searchStart.
        int looks = Math.min(count, share(level, SEARCH_CHECKS));
        for (int i = 0; i < looks && lava >= cost && active() < speed(); i++) {
            ItemEntity item = found.get((searchStart + i) % count);
            // reserved is checked again because a claim made earlier in this loop can change it.
            // In bulk mode, an item already worked by a bulk job is skipped so its stacks are
            // gathered into that job instead.
            if (reserved(item.getUUID()) || unprocessed(item) < 1 || bulk && batching(item.getItem())) continue;
            RecipeHolder<? extends AbstractCookingRecipe> recipe = recipe(level, item.getItem());
            if (recipe == null) continue;
            int emitter = freeLens(level, item.position().add(0, item.getBbHeight() / 2, 0));
            // A negative result is NO_LASER or NO_SIGHT. In both cases the item is skipped for
            // now.
            if (emitter < 0 || !claim(level, item.getUUID(), emitter)) continue;
            Job job = new Job(item.getUUID(), item.getItem().copyWithCount(1), recipe.id(),
                recipe.value().getCookingTime(), bulk);
            // The setAside result is ignored here because lava >= cost was checked in the loop
            // condition.
            if (!bulk) setAside(job);
            job.entityId = item.getId();
            job.remaining = unprocessed(item);
            jobs[emitter] = job;
            rounds[emitter]++;
            effectsChanged = true;
            setChanged();
        }
        spend(level, looks + 1);
        // The start advances by at least 1 even when nothing was looked at. The modulo keeps it
        // inside the current list size.
        searchStart = count == 0 ? 0 : (searchStart + Math.max(1, looks)) % count;
    }

    /** The job's pedestal if its chunk is ticking and it is still there, else null. */
    @Nullable
    private static InfernalPedestalBlockEntity pedestalOf(ServerLevel level, Job job) {
        BlockPos at = job.pedestal;
        return at != null && ChunkSafe.ticking(level, at)
            && level.getBlockEntity(at) instanceof InfernalPedestalBlockEntity pedestal && !pedestal.isRemoved()
            ? pedestal : null;
    }

    /** How many of {@code result} the result slots can still take. */
    private int roomInResults(ItemStack result) {
        int room = 0;
        for (int slot = 0; slot < results.getSlots(); slot++) {
            ItemStack there = results.getStackInSlot(slot);
            if (there.isEmpty()) room += results.getSlotLimit(slot);
            else if (ItemStack.isSameItemSameComponents(there, result)) room += Math.max(0, results.getSlotLimit(slot) - there.getCount());
        }
        return room;
    }

    /** One item's result for the job, or empty if its recipe no longer applies. */
    private ItemStack resultOf(ServerLevel level, Job job) {
        AbstractCookingRecipe recipe = stillValid(level, job);
        return recipe == null ? ItemStack.EMPTY : recipe.assemble(new SingleRecipeInput(job.input), level.registryAccess());
    }

    /** Starts jobs for pedestals in range and reports to the others why they wait. */
    private void searchPedestals(ServerLevel level) {
        int cost = lavaPerItem();
        Set<BlockPos> placed = InfernalPedestalBlockEntity.placed(level);
        if (placed.isEmpty()) return;
        List<BlockPos> near = new ArrayList<>();
        BlockPos base = getBlockPos();
        // Walk whichever is smaller: the placed pedestals or the cells in range.
        long cells = (2L * range(0) + 1L) * (2L * range(2) + 1L) * (2L + 2L * range(1));
        if (placed.size() <= cells) {
            for (BlockPos at : placed) if (reaches(at)) near.add(at);
        } else {
            for (BlockPos at : BlockPos.betweenClosed(base.offset(-range(0), -range(1), -range(2)),
                base.offset(range(0), 1 + range(1), range(2)))) {
                // betweenClosed reuses one mutable position, so it must be copied before it is
                // stored.
                if (placed.contains(at)) near.add(at.immutable());
            }
        }
        int looked = 0;
        for (BlockPos at : near) {
            if (!ChunkSafe.ticking(level, at) || !(level.getBlockEntity(at) instanceof InfernalPedestalBlockEntity pedestal)) continue;
            looked++;
            UUID id = pedestal.reservationId();
            ItemStack input = pedestal.input();
            if (reserved(id)) continue;
            if (input.isEmpty()) {
                pedestal.report(worldPosition, -1, InfernalPedestalBlockEntity.State.EMPTY, 0, 0);
                continue;
            }
            RecipeHolder<? extends AbstractCookingRecipe> recipe = recipe(level, input);
            if (recipe == null) {
                pedestal.report(worldPosition, -1, InfernalPedestalBlockEntity.State.NO_RECIPE, 0, 0);
                continue;
            }
            ItemStack result = recipe.value().assemble(new SingleRecipeInput(input.copyWithCount(1)), level.registryAccess());
            // A single result must fit before a job starts, so the pedestal reports RESULTS_FULL
            // rather than taking a lens.
            if (result.isEmpty() || roomInResults(result) < result.getCount()) {
                pedestal.report(worldPosition, -1, InfernalPedestalBlockEntity.State.RESULTS_FULL, 0, 0);
                continue;
            }
            if (lava < cost) {
                pedestal.report(worldPosition, -1, InfernalPedestalBlockEntity.State.NO_LAVA, 0, 0);
                continue;
            }
            int emitter = freeLens(level, pedestal.beamTarget());
            if (emitter == NO_LASER) {
                pedestal.report(worldPosition, -1, InfernalPedestalBlockEntity.State.WAITING, 0, 0);
                continue;
            }
            if (emitter == NO_SIGHT) {
                pedestal.report(worldPosition, -1, InfernalPedestalBlockEntity.State.BLOCKED, 0, 0);
                continue;
            }
            if (!claim(level, id, emitter)) continue;
            Job job = new Job(id, input.copyWithCount(1), recipe.id(), recipe.value().getCookingTime(), bulk);
            job.pedestal = at.immutable();
            if (!bulk) setAside(job);
            job.remaining = input.getCount();
            jobs[emitter] = job;
            rounds[emitter]++;
            pedestal.report(worldPosition, emitter, InfernalPedestalBlockEntity.State.WORKING, 0, job.batch, ticksOf(job));
            effectsChanged = true;
            setChanged();
        }
        spend(level, looked);
    }

    /** One tick of a pedestal job; waits while the pedestal's chunk is loaded but not ticking. */
    private void advancePedestal(ServerLevel level, int emitter, long now) {
        Job job = jobs[emitter];
        InfernalPedestalBlockEntity pedestal = pedestalOf(level, job);
        // A loaded but not ticking pedestal chunk neither cancels nor counts toward reload. The
        // job simply waits.
        if (pedestal == null && level.isLoaded(job.pedestal) && !ChunkSafe.ticking(level, job.pedestal)) return;
        if (job.reloading >= 0) {
            if (pedestal == null) {
                if (++job.reloading > RELOAD_TICKS) cancel(emitter);
                return;
            }
            if (!claim(level, job.target, emitter)) { cancel(emitter); return; }
            job.reloading = -1;
            effectsChanged = true;
        }
        if (pedestal == null || !reaches(job.pedestal) || !ItemStack.isSameItemSameComponents(pedestal.input(), job.input)) {
            cancel(emitter);
            return;
        }
        job.remaining = pedestal.input().getCount();
        if (now % SEARCH_TICKS == emitter % SEARCH_TICKS || job.blocked > 0) {
            boolean blocked = !sees(level, emitter, pedestal.beamTarget());
            if (blocked != job.blocked > 0) effectsChanged = true;
            job.blocked = blocked ? job.blocked + 1 : 0;
            if (job.blocked > BLOCKED_TICKS || stillValid(level, job) == null) { cancel(emitter); return; }
        }
        if (job.blocked > 0) {
            pedestal.report(worldPosition, emitter, InfernalPedestalBlockEntity.State.BLOCKED, progressOf(job), job.batch);
            return;
        }
        ItemStack result = resultOf(level, job);
        if (result.isEmpty()) { cancel(emitter); return; }
        // This is the number of whole items' results the slots can take. For example, a room of 10
        // with 3 results per item gives 3.
        int room = roomInResults(result) / result.getCount();
        if (job.bulk && job.batch == 0) {
            job.cost = lavaPerItem();
            final int perItem = job.cost * TowerConfig.bulkLava();
            final int available = lava - stillNeeded(job);
            if (perItem > 0 && available < perItem) {
                waitForLava(job, true);
                pedestal.report(worldPosition, emitter, InfernalPedestalBlockEntity.State.NO_LAVA, 0, 0);
                return;
            }
            if (room < 1) {
                pedestal.report(worldPosition, emitter, InfernalPedestalBlockEntity.State.RESULTS_FULL, 0, 0);
                return;
            }
            // Batch limited by the pedestal's items, the result room and half the tank's worth of lava.
            long most = perItem > 0 ? Math.max(1L, capacity() / (2L * perItem)) : Integer.MAX_VALUE;
            job.batch = (int) Math.min(Math.min(pedestal.input().getCount(), room), most);
            job.burnt = 0;
            effectsChanged = true;
        } else if (!job.bulk && room < 1) {
            pedestal.report(worldPosition, emitter, InfernalPedestalBlockEntity.State.RESULTS_FULL, progressOf(job), job.batch);
            return;
        }
        if (heat(job, now) && job.done()) {
            finishPedestal(level, emitter, pedestal, result);
            return;
        }
        pedestal.report(worldPosition, emitter,
            job.noLava ? InfernalPedestalBlockEntity.State.NO_LAVA : InfernalPedestalBlockEntity.State.WORKING,
            progressOf(job), job.batch, ticksOf(job));
    }

    /** Progress a per-item job carries over to its next item. */
    private static int carried(Job job) {
        // Example: with goal 1000 and progress 1150, the next item starts at 150. Bulk jobs always
        // restart at 0.
        return job.bulk ? 0 : Math.clamp(job.progress - job.goal(), 0, job.goal() - 1);
    }

    /** Progress in thousandths. */
    private static int progressOf(Job job) {
        return (int) Math.min(1000L, job.progress * 1000L / job.goal());
    }

    /** Ticks a whole job takes at its current step. */
    private float ticksOf(Job job) {
        return Math.max(1.0F, (float) job.goal() / Math.max(1, step(job)));
    }

    /** Completes a pedestal job once the results fit, taking the batch from the pedestal. */
    private void finishPedestal(ServerLevel level, int emitter, InfernalPedestalBlockEntity pedestal, ItemStack result) {
        Job job = jobs[emitter];
        AbstractCookingRecipe recipe = stillValid(level, job);
        int done = Math.min(job.batch, pedestal.input().getCount());
        if (recipe == null || done < 1 || !ItemStack.isSameItemSameComponents(pedestal.input(), job.input)) {
            cancel(emitter);
            return;
        }
        int made = result.getCount() * done;
        // A pedestal job never drops results. It holds at full progress and reports RESULTS_FULL
        // until the whole batch fits.
        if (roomInResults(result) < made) {
            pedestal.report(worldPosition, emitter, InfernalPedestalBlockEntity.State.RESULTS_FULL, progressOf(job), job.batch);
            return;
        }
        BigStacks slots = pedestal.inventory();
        ItemStack input = slots.getStackInSlot(InfernalPedestalBlockEntity.INPUT);
        slots.setStackInSlot(InfernalPedestalBlockEntity.INPUT, input.getCount() > done ? input.copyWithCount(input.getCount() - done) : ItemStack.EMPTY);
        ItemHandlerHelper.insertItemStacked(results, result.copyWithCount(made), false);
        job.lava = 0;
        job.progress = carried(job);
        job.burnt = 0;
        job.batch = job.bulk ? 0 : 1;
        rounds[emitter]++;
        setChanged();
        effectsChanged = true;
        if (pedestal.input().isEmpty()) {
            release(job.target, emitter);
            jobs[emitter] = null;
            pedestal.report(worldPosition, -1, InfernalPedestalBlockEntity.State.EMPTY, 0, 0);
        } else {
            pedestal.report(worldPosition, emitter, InfernalPedestalBlockEntity.State.WORKING, 0, job.batch, ticksOf(job));
            if (!job.bulk && lavaPerItem() > 0 && !setAside(job)) job.noLava = true;
        }
    }

    private Owner owner(ServerLevel level, int emitter) {
        return new Owner(level.dimension(), worldPosition, emitter);
    }

    /** Claim {@code id} for this lens. True if it was free or already this lens's; false if another lens holds it. */
    private boolean claim(ServerLevel level, UUID id, int emitter) {
        Owner held = RESERVED.putIfAbsent(id, owner(level, emitter));
        // Reclaiming an id this same lens already holds succeeds. This lets reloads and pile
        // claims be repeated.
        return held == null || held.equals(owner(level, emitter));
    }

    /** Release {@code id} if this lens holds it; other lenses' claims stay. */
    private void release(UUID id, int emitter) {
        // The two-argument remove drops the entry only if this very lens holds it.
        if (level instanceof ServerLevel server) RESERVED.remove(id, owner(server, emitter));
    }

    /** Empties one container from {@link #containers} slot 0 into the tank and moves the emptied container to slot 1.
     *  A container that stays partly filled is only emptied when it is alone in slot 0, and stays there. */
    private void emptyContainers() {
        final ItemStack input = containers.getStackInSlot(0);
        if (input.isEmpty()) return;

        // A dry run on one item tells whether the container empties fully or leaves fluid behind.
        FluidActionResult test = FluidUtil.tryEmptyContainer(input.copyWithCount(1), tank, Integer.MAX_VALUE, null, false);
        if (!test.isSuccess()) return;
        ItemStack emptied = test.getResult();

        if (FluidUtil.getFluidContained(emptied).map(fluid -> !fluid.isEmpty()).orElse(false)) {
            // A container that keeps fluid replaces its slot-0 stack. This is only possible when
            // that stack is a single item, or the rest of the stack would be lost.
            if (input.getCount() == 1) {
                test = FluidUtil.tryEmptyContainer(input.copyWithCount(1), tank, Integer.MAX_VALUE, null, true);
                if (test.isSuccess()) containers.setStackInSlot(0, test.getResult().copy());
            }
            return;
        }

        final ItemStack destination = containers.getStackInSlot(1);
        // The emptied container must stack onto slot 1 within both the item's max stack size and
        // the slot limit before any fluid is moved.
        if (!emptied.isEmpty() && !destination.isEmpty() && (!ItemStack.isSameItemSameComponents(destination, emptied)
            || destination.getCount() + emptied.getCount() > Math.min(destination.getMaxStackSize(), containers.getSlotLimit(1)))) return;

        test = FluidUtil.tryEmptyContainer(input.copyWithCount(1), tank, Integer.MAX_VALUE, null, true);
        if (!test.isSuccess()) return;

        containers.setStackInSlot(0, input.copyWithCount(input.getCount() - 1));
        if (!test.getResult().isEmpty()) containers.setStackInSlot(1, destination.isEmpty() ? test.getResult().copy()
            : destination.copyWithCount(destination.getCount() + test.getResult().getCount()));
    }

    /** Cancels jobs from the last lens down until the speed limit holds. */
    @Override
    protected void limitsChanged() {
        // Jobs are cancelled from the highest lens down, stopping once the active count is within
        // speed.
        for (int i = jobs.length - 1; i >= 0 && active() > speed(); i--) {
            if (jobs[i] != null) cancel(i);
        }
    }

    /** Turned off: every job is cancelled and the beams are cleared at once. */
    @Override
    protected void turnedOff() {
        cancelAll();
        if (level instanceof ServerLevel server) {
            setWorking(server, false);
            // The cleared beams are sent now, and the timers are reset so work() does not send
            // again at once.
            effectsChanged = false;
            effectsSent = server.getGameTime();
            sendEffects(server, beams());
        }
    }

    /** The beam payload: {@code beams} (lens, entity or pedestal, bulk, paused, round), {@code efficiency} and
     *  {@code area}. A job with a helper gets a beam from both lenses. */
    private CompoundTag beams() {
        CompoundTag payload = new CompoundTag();
        ListTag beams = new ListTag();
        for (int i = 0; i < jobs.length; i++) {
            Job job = jobs[i];
            // A job not yet aimed is skipped: a ground job has no entity id until it is found, and
            // a reloading job has no live target.
            if (job == null || job.reloading >= 0 || job.entityId < 0 && job.pedestal == null) continue; // nothing to aim at yet
            // The helper beam repeats only while its lens is still free, matching step().
            for (int lens : job.assist >= 0 && jobs[job.assist] == null ? new int[]{i, job.assist} : new int[]{i}) {
                CompoundTag beam = new CompoundTag();
                beam.putByte("emitter", (byte) lens);
                if (job.pedestal != null) beam.putLong("pedestal", job.pedestal.asLong());
                else beam.putInt("entity", job.entityId);
                beam.putBoolean("bulk", job.bulk);
                beam.putBoolean("paused", job.blocked > 0 || job.noLava);
                // The helper's beam carries the helped lens's round, so both beams restart
                // together.
                beam.putInt("round", rounds[i]);
                beams.add(beam);
            }
        }
        payload.put("beams", beams);
        payload.putFloat("efficiency", efficiency);
        payload.putIntArray("area", new int[]{range(0), range(1), range(2)});
        return payload;
    }

    /** The tower view sent to the GUI: lava, settings, speeds and each lens's state. */
    @Override
    protected void writeOwnView(CompoundTag view) {
        view.putInt("lava", lava);
        view.putInt("reserved", reserved());
        view.putInt("capacity", capacity());
        view.putInt("intake", intake);
        view.putInt("mode", mode.ordinal());
        view.putFloat("efficiency", efficiency);
        view.putInt("fullSpeedPercent", speedAt(1.0F));
        view.putInt("baseSpeedPercent", speedAt(0.0F));
        view.putInt("fullLavaPerItem", lavaAt(1.0F));
        view.putInt("firing", firing());
        view.putBoolean("bulk", bulk);
        view.putInt("bulkLava", TowerConfig.bulkLava());
        view.putInt("bulkTime", TowerConfig.bulkTime());
        view.putInt("bulkBatch", TowerConfig.bulkBatch());
        view.putInt("speedPercent", speedPercent());
        view.putInt("lavaPerItem", lavaPerItem());
        ListTag emitters = new ListTag();
        for (int emitter = 0; emitter < jobs.length; emitter++) {
            Job job = jobs[emitter] != null ? jobs[emitter] : helped(emitter);
            CompoundTag row = new CompoundTag();
            row.putByte("state", (byte) state(emitter).ordinal());
            row.putString("face", face(emitter).getSerializedName());
            row.putBoolean("helping", jobs[emitter] == null && job != null);
            if (job != null) {
                row.putString("item", BuiltInRegistries.ITEM.getKey(job.input.getItem()).toString());
                row.putInt("progress", progressOf(job));
                row.putFloat("ticks", ticksOf(job));
                row.putInt("remaining", job.remaining);
                row.putInt("batch", job.batch);
                row.putBoolean("bulk", job.bulk);
            }
            emitters.add(row);
        }
        view.put("emitters", emitters);
    }

    /** What a lens shows in the GUI. */
    private EmitterState state(int emitter) {
        Job job = jobs[emitter] != null ? jobs[emitter] : helped(emitter);
        if (!enabled()) return EmitterState.OFF;
        if (job == null) {
            if (firing() >= speed()) return EmitterState.ALL_FIRING;
            return lava < lavaPerItem() ? EmitterState.NO_LAVA : EmitterState.IDLE;
        }
        if (job.reloading >= 0) return EmitterState.RELOADING;
        if (job.blocked > 0) return EmitterState.BLOCKED;
        return job.noLava ? EmitterState.NO_LAVA : EmitterState.WORKING;
    }

    /** Mode and bulk changes cancel every job. */
    @Override
    protected void ownEdit(ServerPlayer player, TowerMenu.Edit edit, int value) {
        if (edit == TowerMenu.Edit.MODE && value >= 0 && value < Mode.values().length && mode.ordinal() != value) {
            cancelAll();
            mode = Mode.values()[value];
        } else if (edit == TowerMenu.Edit.BULK) {
            cancelAll();
            bulk = !bulk;
        }
    }

    @Override
    protected void addDrops(List<ItemStack> drops) {
        cancelAll();
        for (int slot = 0; slot < containers.getSlots(); slot++) {
            drops.add(containers.getStackInSlot(slot));
            containers.setStackInSlot(slot, ItemStack.EMPTY);
        }
    }

    @Override
    public boolean holdsKept() {
        return super.holdsKept() || holdsResults() || keptLava() > 0;
    }

    /** All lava the tower holds, including intake and set-aside lava. */
    private int keptLava() {
        int kept = lava + intake;
        for (Job job : jobs) kept += job == null ? 0 : job.lava;
        return kept;
    }

    @Override
    protected void storeInItem(CompoundTag stored, HolderLookup.Provider registries) {
        if (holdsResults()) stored.put("Items", results.save(registries));
        if (keptLava() > 0) stored.putInt("Lava", keptLava());
    }

    @Override
    protected void restoreFromItem(CompoundTag stored, HolderLookup.Provider registries) {
        if (stored.contains("Items")) results.load(registries, BigStacks.list(stored, "Items"));
        // Restored lava is all usable at once, including intake and set-aside lava that was saved
        // together in keptLava.
        lava = Math.max(0, stored.getInt("Lava"));
    }

    /** Claims are dropped while unloaded; jobs claim their targets again when they tick next. */
    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (level instanceof ServerLevel server) {
            setWorking(server, false);
            unload(server);
        }
        for (int emitter = 0; emitter < jobs.length; emitter++) {
            if (jobs[emitter] != null) {
                release(jobs[emitter].target, emitter);
                for (UUID id : jobs[emitter].pile) release(id, emitter);
                // reloading 0 starts the RELOAD_TICKS wait. The job claims its ids again when the
                // target shows up.
                jobs[emitter].reloading = 0;
            }
        }
    }

    /** Fill-only lava tank; filled lava goes to {@link #intake}. */
    private final class Tank implements IFluidHandler {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int index) {
            return lava + intake > 0 ? new FluidStack(Fluids.LAVA, lava + intake) : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int index) {
            return capacity();
        }

        @Override
        public boolean isFluidValid(int index, FluidStack stack) {
            return stack.is(FluidTags.LAVA);
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (resource.isEmpty() || !isFluidValid(0, resource)) return 0;
            // Free room leaves out intake and set-aside lava, so lava + intake + reserved never
            // goes past capacity.
            int filled = Math.min(resource.getAmount(), Math.max(0, capacity() - lava - intake - reserved()));
            if (action.execute() && filled > 0) {
                intake += filled;
                setChanged();
            }
            return filled;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Lava", lava);
        tag.putInt("Intake", intake);
        tag.putInt("Mode", mode.ordinal());
        tag.putFloat("Efficiency", efficiency);
        tag.putLong("EfficiencyTick", efficiencyTick);
        tag.putBoolean("Bulk", bulk);
        tag.put("Containers", containers.serializeNBT(registries));
        tag.put("ResultStacks", results.save(registries));
        ListTag saved = new ListTag();
        for (int emitter = 0; emitter < jobs.length; emitter++) {
            Job job = jobs[emitter];
            if (job == null) continue;
            CompoundTag row = new CompoundTag();
            row.putByte("Emitter", (byte) emitter);
            row.putUUID("Target", job.target);
            if (job.pedestal != null) row.putLong("Pedestal", job.pedestal.asLong());
            row.put("Input", job.input.save(registries));
            row.putString("Recipe", job.recipe.toString());
            row.putInt("CookTime", job.cookTime);
            row.putInt("Progress", job.progress);
            row.putInt("Lava", job.lava);
            row.putBoolean("Bulk", job.bulk);
            row.putInt("Batch", job.batch);
            row.putInt("Burnt", job.burnt);
            row.putInt("Cost", job.cost);
            ListTag pile = new ListTag();
            job.pile.forEach(id -> pile.add(NbtUtils.createUUID(id)));
            row.put("Pile", pile);
            saved.add(row);
        }
        tag.put("Jobs", saved);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        lava = Math.max(0, tag.getInt("Lava"));
        intake = Math.max(0, tag.getInt("Intake"));
        int savedMode = tag.getInt("Mode");
        mode = savedMode >= 0 && savedMode < Mode.values().length ? Mode.values()[savedMode] : Mode.FURNACE;
        efficiency = Mth.clamp(tag.getFloat("Efficiency"), 0.0F, 1.0F);
        efficiencyTick = tag.contains("EfficiencyTick") ? tag.getLong("EfficiencyTick") : Long.MIN_VALUE;
        bulk = tag.getBoolean("Bulk");
        containers.deserializeNBT(registries, tag.getCompound("Containers"));
        results.load(registries, BigStacks.list(tag, "ResultStacks"));
        // Older saves kept the results in a plain item handler.
        if (!tag.contains("ResultStacks") && tag.contains("Results")) {
            CompoundTag older = tag.getCompound("Results");
            older.putInt("Size", RESULT_SLOTS);
            // The old format had no slot count, so it is given RESULT_SLOTS before it is read.
            results.deserializeNBT(registries, older);
        }
        Arrays.fill(jobs, null);
        ListTag saved = tag.getList("Jobs", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag row = saved.getCompound(i);
            // getByte is signed, so emitter indexes of 128 or more read as negative and are
            // rejected below.
            int emitter = row.getByte("Emitter");
            ResourceLocation recipe = ResourceLocation.tryParse(row.getString("Recipe"));
            ItemStack input = ItemStack.parseOptional(registries, row.getCompound("Input"));
            // A duplicate emitter, missing target, unparsable recipe or empty input rejects the
            // row.
            if (emitter >= 0 && emitter < jobs.length && jobs[emitter] == null && row.hasUUID("Target")
                && recipe != null && !input.isEmpty()) {
                Job job = new Job(row.getUUID("Target"), input.copyWithCount(1), recipe, row.getInt("CookTime"),
                    row.getBoolean("Bulk"));
                job.progress = Math.max(0, row.getInt("Progress"));
                job.lava = Math.max(0, row.getInt("Lava"));
                // A per-item job always uses batch 1. A bulk job's saved batch of 0 means it is
                // sized again on the next tick.
                job.batch = job.bulk ? Math.max(0, row.getInt("Batch")) : 1;
                job.burnt = Math.max(0, row.getInt("Burnt"));
                if (row.contains("Cost")) job.cost = Math.max(0, row.getInt("Cost"));
                if (row.contains("Pedestal")) job.pedestal = BlockPos.of(row.getLong("Pedestal"));
                for (Tag id : row.getList("Pile", Tag.TAG_INT_ARRAY)) job.pile.add(NbtUtils.loadUUID(id));
                // Claims are taken again on the next tick.
                job.reloading = 0;
                jobs[emitter] = job;
            } else {
                // A job that can't be restored refunds its lava.
                lava += Math.max(0, row.getInt("Lava"));
            }
        }
    }
}
