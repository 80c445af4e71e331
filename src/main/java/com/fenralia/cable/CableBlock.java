package com.fenralia.cable;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A cable of one {@link CableType}. Each side is a {@link Connection}: linked to a cable of a type
 * it links to or to a block with a handler of what it carries, pulling out of that block, or
 * nothing. The settings of each side live in the {@link CableBlockEntity}; a pulling side moves
 * its block's contents into the network on scheduled ticks.
 */
public class CableBlock extends Block implements EntityBlock {

    /** What a side of a cable does. */
    public enum Connection implements StringRepresentable {
        /**
         * The lower-case names are the values a block state shows, e.g. PULL becomes "pull".
         * Locale.ROOT keeps them the same under any default locale.
         */
        NONE, CONNECTED, PULL;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One property per side. The EnumMap keeps Direction order, which is the order
     * createBlockStateDefinition adds them in.
     */
    private static final Map<Direction, EnumProperty<Connection>> CONNECTIONS = new EnumMap<>(Direction.class);

    static {
        for (Direction side : Direction.values()) {
            // Named by the side, so the state reads like north=pull.
            CONNECTIONS.put(side, EnumProperty.create(side.getSerializedName(), Connection.class));
        }
    }

    /** The core in the middle of the block, in block pixels. */
    private static final VoxelShape CORE = Block.box(6, 6, 6, 10, 10, 10);
    /** The arm from the core out to each side of the block. */
    private static final Map<Direction, VoxelShape> ARMS = new EnumMap<>(Direction.class);

    static {
        for (Direction side : Direction.values()) {
            // The arm spans from the core's face to the block's face on the side's axis.
            double[] min = {6, 6, 6};
            double[] max = {10, 10, 10};
            // The axis ordinal indexes the arrays, as X is 0, Y is 1 and Z is 2. EAST gives x
            // 10..16 with y and z 6..10. DOWN gives y 0..6.
            int axis = side.getAxis().ordinal();
            if (side.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
                min[axis] = 10;
                max[axis] = 16;
            } else {
                min[axis] = 0;
                max[axis] = 6;
            }
            ARMS.put(side, Block.box(min[0], min[1], min[2], max[0], max[1], max[2]));
        }
    }

    private final CableType type;

    public CableBlock(CableType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
        // Every side starts at NONE whatever any() returns, so the default state links nowhere.
        BlockState state = stateDefinition.any();
        for (Direction side : Direction.values()) {
            state = state.setValue(connection(side), Connection.NONE);
        }
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The type is not part of the properties, so the codec rebuilds the block with this one's.
        return simpleCodec(properties -> new CableBlock(type, properties));
    }

    public CableType type() {
        return type;
    }

    /** The property holding what the side does. */
    public static Property<Connection> connection(Direction side) {
        // This returns the same property instance the state definition holds, so it works with
        // getValue and setValue on any cable state.
        return CONNECTIONS.get(side);
    }

    /** Whether any side of the cable pulls. */
    public static boolean isPulling(BlockState state) {
        // Any other block never counts as pulling, so callers may pass any state.
        if (!(state.getBlock() instanceof CableBlock)) {
            return false;
        }
        for (Direction side : Direction.values()) {
            if (state.getValue(connection(side)) == Connection.PULL) {
                return true;
            }
        }
        return false;
    }

    /** The other half of a double chest, or the position itself for any other block. */
    public static BlockPos otherHalf(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only a chest half that is not SINGLE has a partner. getConnectedDirection points from
        // this half toward the other.
        if (state.getBlock() instanceof ChestBlock
                && state.getOptionalValue(ChestBlock.TYPE).orElse(ChestType.SINGLE) != ChestType.SINGLE) {
            return pos.relative(ChestBlock.getConnectedDirection(state));
        }
        return pos;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The six properties are added in Direction order. Every cable state holds all of them.
        builder.add(CONNECTIONS.values().toArray(new Property<?>[0]));
    }

    /** What the side links to now: a disabled side links to nothing, and a pulling side keeps pulling. */
    private Connection link(Level level, BlockPos pos, Direction side, Connection current) {
        // A disabled side links to nothing before the neighbour is even looked at.
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable && cable.side(side).disabled()) {
            return Connection.NONE;
        }
        BlockPos next = pos.relative(side);
        if (level.getBlockState(next).getBlock() instanceof CableBlock other) {
            // A cable whose facing side is disabled refuses the link from this side too.
            boolean open = !(level.getBlockEntity(next) instanceof CableBlockEntity far
                    && far.side(side.getOpposite()).disabled());
            // Only the neighbour's type is asked whether it links to this one.
            return open && other.type().linksTo(type) ? Connection.CONNECTED : Connection.NONE;
        }
        // The first transfer that accepts the face is enough. A side toward a handler stays PULL
        // only if it was pulling already, so a new side starts as CONNECTED.
        for (ResourceTransfer<?> transfer : type.transfers()) {
            if (transfer.canConnect(level, next, side.getOpposite())) {
                return current == Connection.PULL ? Connection.PULL : Connection.CONNECTED;
            }
        }
        return Connection.NONE;
    }

    /** The state with every side linked as its neighbours and the cable's settings allow. */
    private BlockState linked(Level level, BlockPos pos, BlockState state) {
        for (Direction side : Direction.values()) {
            // Each side is given its own current value, so a pulling side keeps pulling.
            state = state.setValue(connection(side), link(level, pos, side, state.getValue(connection(side))));
        }
        return state;
    }

    /** Links the cable again from its neighbours and settings, and stores the state if it changed. */
    private void relink(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(this)) {
            return;
        }
        BlockState linked = linked(level, pos, state);
        // Comparing references works because setValue returns the shared state for each set of
        // values. Without this check, an unchanged cable would be stored again and would send
        // updates for nothing.
        if (linked != state) {
            level.setBlock(pos, linked, Block.UPDATE_ALL);
        }
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The cable's settings are not read from the item yet here. setPlacedBy links again once
        // they are.
        return linked(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    /** Links by the cable's own data, which is loaded from the item by now. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only the server relinks. The client gets the state from the server.
        if (!level.isClientSide) {
            relink(level, pos);
        }
    }

    /**
     * Links faces whose neighbour gained a handler without a block update, as a machine's block
     * entity that sets up after the cable's neighbour check.
     */
    void linkNewFaces(ServerLevel level, BlockPos pos) {
        relink(level, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Handlers are asked through a real level; anything else keeps the side as it is.
        if (level instanceof Level real) {
            // Only the side facing the neighbour that changed is linked again.
            return state.setValue(connection(direction), link(real, pos, direction, state.getValue(connection(direction))));
        }
        return state;
    }

    /**
     * Moves the side one step on: a side toward a block goes linked, pulling, disabled and back
     * to linked; a side toward a cable goes linked, disabled and back, and the cable's facing side
     * follows it.
     */
    public void cycle(Level level, BlockPos pos, BlockState state, Direction side) {
        // Without a block entity there are no settings to change, so nothing happens.
        if (!(level.getBlockEntity(pos) instanceof CableBlockEntity cable)) {
            return;
        }
        Connection now = state.getValue(connection(side));
        boolean towardCable = level.getBlockState(pos.relative(side)).getBlock() instanceof CableBlock;
        SideSettings settings = cable.side(side);
        Connection next;
        // Re-enabling links with CONNECTED as the current value, so the side comes back linked or
        // as NONE, never straight to PULL.
        if (settings.disabled()) {
            settings.setDisabled(false);
            next = link(level, pos, side, Connection.CONNECTED);
        } else if (now == Connection.CONNECTED && !towardCable) {
            next = Connection.PULL;
        } else {
            settings.setDisabled(true);
            next = Connection.NONE;
        }
        // The side's cached targets no longer hold once its link changes.
        cable.forgetTargets(side);
        // The neighbour cable relinks from the shape update that this change sends it.
        level.setBlock(pos, state.setValue(connection(side), next), Block.UPDATE_ALL);
        // A new pulling side starts the tick chain. tick keeps rescheduling itself while any side
        // pulls.
        if (next == Connection.PULL) {
            level.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // A new cable or a side that links differently changes the network.
        if (!level.isClientSide && state != oldState) {
            CableNetwork.changed(level, pos);
        }
    }

    /** Gives back the upgrade when the cable is broken. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change of sides is this same block, which keeps its upgrade.
        if (!newState.is(this)) {
            // This runs before super.onRemove, so the block entity and its slot are still there.
            if (level.getBlockEntity(pos) instanceof CableBlockEntity cable) {
                ItemStack upgrade = cable.upgradeSlot().getStackInSlot(0);
                if (!upgrade.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), upgrade.copy());
                    // The slot is emptied after the drop, so the same stack is not given out
                    // again.
                    cable.upgradeSlot().setStackInSlot(0, ItemStack.EMPTY);
                }
            }
            if (!level.isClientSide) {
                CableNetwork.changed(level, pos);
            }
        }
        // super comes last because it removes the block entity that the code above reads.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** The outline: the core, the arms and the collars of the pulling sides, reaching their neighbours. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One value covers all six sides. CableReach.reach picks out each side's part of it.
        long reaches = CableReach.reaches(level, pos, state);
        VoxelShape shape = CORE;
        for (Direction side : Direction.values()) {
            shape = Shapes.or(shape, part(state, side, reaches));
        }
        return shape;
    }

    /** Collision stays inside the block: the collars only count for the outline. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = CORE;
        for (Direction side : Direction.values()) {
            // A pulling side adds no collar here, so a collar reaching into a neighbour never
            // blocks movement.
            if (state.getValue(connection(side)) != Connection.NONE) {
                shape = Shapes.or(shape, ARMS.get(side));
            }
        }
        return shape;
    }

    /** The arm of a side with its collar when it pulls; empty for a side that links to nothing. */
    private static VoxelShape part(BlockState state, Direction side, long reaches) {
        // An empty shape leaves Shapes.or unchanged, so unlinked sides add nothing to the outline.
        Connection link = state.getValue(connection(side));
        if (link == Connection.NONE) {
            return Shapes.empty();
        }
        VoxelShape arm = ARMS.get(side);
        return link == Connection.PULL
                ? Shapes.or(arm, Shapes.create(CableReach.collar(side, CableReach.reach(reaches, side))))
                : arm;
    }

    /** The outline of the side's arm, or of the core when the side has none. */
    public static VoxelShape partShape(Level level, BlockPos pos, BlockState state, Direction side) {
        VoxelShape part = part(state, side, CableReach.reaches(level, pos, state));
        // A caller always gets a shape that is not empty to draw.
        return part.isEmpty() ? CORE : part;
    }

    /** The side whose arm holds the hit point, else the face that was hit. */
    public static Direction targetedSide(Level level, BlockState state, BlockPos pos, Vec3 hit, Direction hitFace) {
        // Block shapes are in units within the block. A hit at (10.5, 64.2, -3.7) on (10, 64, -4)
        // becomes (0.5, 0.2, 0.3).
        Vec3 local = hit.subtract(pos.getX(), pos.getY(), pos.getZ());
        long reaches = CableReach.reaches(level, pos, state);
        // Sides are tried in Direction order and the first arm holding the point wins. A hit on
        // the core matches no part and falls back to hitFace.
        for (Direction side : Direction.values()) {
            for (AABB box : part(state, side, reaches).toAabbs()) {
                // A small margin, so a point on the arm's surface still counts as on the arm.
                if (box.inflate(1.0E-4).contains(local)) {
                    return side;
                }
            }
        }
        return hitFace;
    }

    /** Opens the pull settings of a pulling side, or the receive rules of a side linked to a block. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        Direction side = targetedSide(level, state, pos, hit.getLocation(), hit.getDirection());
        Connection link = state.getValue(connection(side));
        // A side linked to a cable has no page, so using it passes.
        boolean towardCable = level.getBlockState(pos.relative(side)).getBlock() instanceof CableBlock;
        CableSideMenu.Page page = link == Connection.PULL ? CableSideMenu.Page.PULL
                : link == Connection.CONNECTED && !towardCable ? CableSideMenu.Page.RECEIVE : null;
        // PASS lets the use go on to other handling.
        if (page == null) {
            return InteractionResult.PASS;
        }
        // The client only answers SUCCESS. The server opens the menu.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CableSideMenu.open(serverPlayer, pos, side, type, page);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CableBlockEntity(pos, state);
    }

    /** Pulls on every tick while any side pulls; each side waits for its own interval. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // When no side pulls, the tick does not reschedule, and the chain ends until cycle starts
        // it again.
        if (!isPulling(state) || !(level.getBlockEntity(pos) instanceof CableBlockEntity cable)) {
            return;
        }
        // The next tick is booked before any work, so the chain goes on even when a face is
        // skipped.
        level.scheduleTick(pos, this, 1);
        long now = level.getGameTime();
        CableUpgrade upgrade = cable.upgrade();
        int faces = Direction.values().length;
        for (Resource resource : type.resources()) {
            // Faces are taken in a ring from a per-resource start. A start of 4 gives the order 4,
            // 5, 0, 1, 2, 3.
            int first = cable.firstFace(resource);
            int pulledFirst = -1;
            for (int turn = 0; turn < faces; turn++) {
                Direction face = Direction.from3DDataValue((first + turn) % faces);
                if (state.getValue(connection(face)) != Connection.PULL || cable.side(face).disabled()) {
                    continue;
                }
                ResourceSettings settings = cable.side(face).of(resource);
                int interval = settings.interval(upgrade);
                // Each face and resource waits out its own interval, which depends on the upgrade.
                if (!settings.active(level) || cable.ticksSincePull(face, resource, interval, now) < interval) {
                    continue;
                }
                // The faces share what the upgrade lets the cable move in its window.
                long budget = Math.min(settings.amount(upgrade), cable.capacityLeft(resource, upgrade, now));
                // A face with no budget left still counts as pulled. Its interval starts again and
                // it can be the first face.
                long moved = budget > 0 ? pull(level, pos.relative(face), face, cable, resource, settings, budget) : 0;
                cable.pulled(resource, moved);
                cable.pulledNow(face, resource, now);
                // This records the first face that took its turn on this tick.
                if (pulledFirst < 0) {
                    pulledFirst = face.get3DDataValue();
                }
            }
            // When no face took a turn, the start face stays as it is.
            if (pulledFirst >= 0) {
                cable.nextFirstFace(resource, pulledFirst);
            }
        }
    }

    /** Moves up to the budget of the resource out of the block on the face into the network. */
    private long pull(ServerLevel level, BlockPos source, Direction face, CableBlockEntity cable, Resource resource,
            ResourceSettings settings, long budget) {
        long now = level.getGameTime();
        long moved = 0;
        Function<Candidate, SlotSet> from = settings.takeFromSlots();
        // Entries that name slots make routes of their own; the routes take turns going first.
        List<SlotSet> routes = settings.intoRoutes();
        int turn = cable.nextPullTurn(face);
        List<ResourceTransfer<?>> transfers = type.transfers();
        // The loop stops as soon as the budget is met. The transfer's index is passed on to
        // handles.
        for (int index = 0; index < transfers.size() && moved < budget; index++) {
            ResourceTransfer<?> transfer = transfers.get(index);
            // Only transfers of this resource are used, and only where the face still has a
            // handler for them.
            if (transfer.resource() != resource || !cable.handles(face, index, transfer, level, source, now)) {
                continue;
            }
            CableBlockEntity.FaceTargets targets = cable.destinations(level, face, source, resource);
            for (int r = 0; r < routes.size() && moved < budget; r++) {
                // floorMod keeps the index in range. With turn 5 and 3 routes, the order is routes
                // 2, 0, 1.
                SlotSet route = routes.get(Math.floorMod(turn + r, routes.size()));
                // The route's slots are narrowed to the slots the settings send into.
                SlotSet into = route.and(settings.sendInto());
                // With several routes, an item goes only along the route its entry names.
                Predicate<Candidate> listed = routes.size() == 1 ? settings::allows
                        : candidate -> settings.allows(candidate) && settings.intoOf(candidate).equals(route);
                for (int tier = 0; tier < targets.tiers() && moved < budget; tier++) {
                    List<CableNetwork.Target> walk = rotated(targets.tier(tier), targets.start(tier), into);
                    // Filled by the transfer and handed to targets.walked.
                    int[] walked = new int[2];
                    // Transfers take an int, so a budget of 5,000,000,000 is capped at
                    // Integer.MAX_VALUE.
                    int most = (int) Math.min(budget - moved, Integer.MAX_VALUE);
                    moved += settings.distribution() == Distribution.EVEN
                            ? transfer.transferShared(level, source, face.getOpposite(), walk, listed, from, most, walked)
                            : transfer.transferWalk(level, source, face.getOpposite(), walk, listed, from, most, walked);
                    targets.walked(tier, settings.distribution(), walked);
                    // A lower tier only gets a turn once this one was tried in full.
                    if (!targets.triedAll(tier)) {
                        break;
                    }
                }
            }
        }
        return moved;
    }

    /** The tier from its walk position on, wrapping round, with the route's slots. */
    private static List<CableNetwork.Target> rotated(List<CableNetwork.Target> tier, int start, SlotSet into) {
        List<CableNetwork.Target> walk = new ArrayList<>(tier.size());
        for (int i = 0; i < tier.size(); i++) {
            // With 4 targets and start 2, the walk is 2, 3, 0, 1. An empty tier gives an empty
            // list and never takes a modulo by zero.
            CableNetwork.Target target = tier.get((start + i) % tier.size());
            // When the route allows any slot, the target is kept as it is. Otherwise it is
            // narrowed to the route's slots.
            walk.add(into.any() ? target : target.withInto(into));
        }
        return walk;
    }
}
