package com.fenralia.tower;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

/**
 * One of the three towers. A tower is {@link #HEIGHT} blocks and every half is this
 * block, so any half can be broken or hit to reach the whole tower. All three types
 * share this class, told apart by {@link #type}.
 *
 * <p>State is {@link #FACING} (which way the front faces) and {@link #HALF}
 * (the lower, middle or upper part). Only the lower half has a block entity.
 */
public class TowerBlock extends Block implements EntityBlock {
    /** Which way the tower's front faces. */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Which part: the working one at the bottom, then the casing above it. */
    public static final EnumProperty<Part> HALF = EnumProperty.create("half", Part.class);

    /** How tall a tower is, in blocks. */
    public static final int HEIGHT = 2;

    /** One part of a tower. The lower half is the working one. */
    public enum Part implements StringRepresentable {
        /** The working half, which holds the block entity. */
        LOWER,
        /** A casing half above the working one. */
        MIDDLE,
        /** The top casing half. */
        UPPER;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Whether the tower is working right now. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    private final TowerType type;
    private final Map<Part, Map<Direction, VoxelShape>> shapes = new EnumMap<>(Part.class);

    public TowerBlock(TowerType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.type = type;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, Part.LOWER)
                .setValue(ACTIVE, false));
        // The lower half gets its own boxes; the middle and upper halves share the casing boxes,
        // so a tall column looks the same above the base.
        double[][] lower = switch (type) {
            case ENERGY -> TowerShapes.ENERGY_LOWER;
            case COLLECTOR -> TowerShapes.COLLECTOR_LOWER;
            case INFERNAL -> TowerShapes.INFERNAL_LOWER;
        };
        double[][] upper = switch (type) {
            case ENERGY -> TowerShapes.ENERGY_UPPER;
            case COLLECTOR -> TowerShapes.COLLECTOR_UPPER;
            case INFERNAL -> TowerShapes.INFERNAL_UPPER;
        };
        // Shapes are built once per part and facing here, so getShape is a plain lookup with no
        // work per call.
        shapes.put(Part.LOWER, turned(lower));
        shapes.put(Part.MIDDLE, turned(upper));
        shapes.put(Part.UPPER, turned(upper));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The codec rebuilds the block with this block's own type, since the type is not part of
        // the properties.
        return simpleCodec(properties -> new TowerBlock(type, properties));
    }

    public TowerType type() {
        return type;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, ACTIVE);
    }

    /**
     * Turns the north-facing boxes into a shape per direction. Each rotates
     * about the block centre so the footprint stays true at 0/90/180/270.
     */
    static Map<Direction, VoxelShape> turned(double[][] boxes) {
        Map<Direction, VoxelShape> turned = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : boxes) {
                // Only the two opposite corners are turned, and min and max are taken after,
                // because a turn can swap which corner is lower. For example, facing SOUTH turns x
                // 2..14 into 14..2, which is then read back as 2..14.
                double[] from = turn(box[0], box[2], facing);
                double[] to = turn(box[3], box[5], facing);
                shape = Shapes.or(shape, Block.box(
                        Math.min(from[0], to[0]), box[1], Math.min(from[1], to[1]),
                        Math.max(from[0], to[0]), box[4], Math.max(from[1], to[1])));
            }
            turned.put(facing, shape.optimize());
        }
        return turned;
    }

    /**
     * Rotates a horizontal (x, z) point about the block centre so the single
     * pose serves every facing. Vertical never turns.
     */
    static double[] turn(double x, double z, Direction facing) {
        return switch (facing) {
            // SOUTH is a half turn, WEST and EAST are quarter turns either way, and NORTH is left
            // as drawn. Every result stays inside 0..16 for an input inside 0..16.
            case SOUTH -> new double[]{16 - x, 16 - z};
            case WEST -> new double[]{z, 16 - x};
            case EAST -> new double[]{16 - z, x};
            default -> new double[]{x, z};
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, net.minecraft.core.BlockPos pos, CollisionContext context) {
        // Every part and horizontal facing was filled in the constructor, so neither lookup can
        // come back empty for a state of this block.
        return shapes.get(state.getValue(HALF)).get(state.getValue(FACING));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    /**
     * Only places when the block above is free, and faces the tower toward the player.
     */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // The clicked position must leave room for the second block under the build limit, and the
        // block above must be replaceable. Returning null here cancels the placement.
        if (pos.getY() >= level.getMaxBuildHeight() - 1
                || !level.getBlockState(pos.above()).canBeReplaced(context)) {
            return null;
        }
        // The front faces back toward the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** Fills the block above with the upper half of the tower. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only an upper half is added here, which matches a HEIGHT of 2. Middle halves only come
        // from states placed some other way.
        level.setBlock(pos.above(), state.setValue(HALF, Part.UPPER), Block.UPDATE_ALL);
    }

    /**
     * Keeps the tower whole: the upper halves need a tower half beneath, and the lower
     * one keeps a half above. Breaking either ends the other.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighborPos) {
        Part part = state.getValue(HALF);
        // A neighbour that is not this same block counts as no half at all, so a different tower
        // type stacked on top does not hold this one up.
        Part that = neighbor.is(this) ? neighbor.getValue(HALF) : null;
        // When the half above is lost, the lower half turns to air, so breaking the top also
        // removes the base.
        if (direction == Direction.UP && part == Part.LOWER) {
            // the working half keeps a tower above it
            return that == Part.UPPER || that == Part.MIDDLE ? state : Blocks.AIR.defaultBlockState();
        }
        if (direction == Direction.DOWN && part != Part.LOWER) {
            // the half below is gone, so this one topples
            boolean under = that == Part.LOWER || (part == Part.UPPER && that == Part.MIDDLE);
            return under ? state : Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    /**
     * If a middle half sits on the lower one at {@code base}, clears an upper half above
     * it and makes the middle half the top.
     */
    static void shrink(Level level, BlockPos base) {
        BlockState lower = level.getBlockState(base);
        BlockState middle = level.getBlockState(base.above());
        // Nothing happens unless the base is a tower and a middle half of the same block sits
        // right on top of it.
        if (!(lower.getBlock() instanceof TowerBlock) || !middle.is(lower.getBlock())
                || middle.getValue(HALF) != Part.MIDDLE) {
            return;
        }
        // drop the topmost casing, then the middle becomes the top cap
        BlockState top = level.getBlockState(base.above(2));
        if (top.is(lower.getBlock()) && top.getValue(HALF) == Part.UPPER) {
            level.setBlock(base.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // The middle half becomes the top cap, which leaves a two-block tower.
        level.setBlock(base.above(), middle.setValue(HALF, Part.UPPER), Block.UPDATE_ALL);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        BigStacks.appendStored(stack, context, tooltip);
    }

    /**
     * On a creative break, drops the tower as an item if it keeps anything, and clears
     * the lower half without drops when another half was hit.
     */
    @Override
    public net.minecraft.world.level.block.state.BlockState playerWillDestroy(Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, Player player) {
        // Every break is redirected to the lower half, because only that half holds the block
        // entity and its contents.
        net.minecraft.core.BlockPos lower = base(level, pos);
        if (!level.isClientSide && player.isCreative()
                && level.getBlockEntity(lower) instanceof TowerBlockEntity tower && tower.holdsKept()) {
            BigStacks.dropKept(level, lower, tower, new ItemStack(this));
        }
        // When an upper half was hit in creative, the lower half is cleared with drops suppressed.
        // Otherwise the shape updates would break it later and could drop it as well.
        if (!level.isClientSide && player.isCreative() && !lower.equals(pos)) {
            net.minecraft.world.level.block.state.BlockState base = level.getBlockState(lower);
            if (base.is(this) && base.getValue(HALF) == Part.LOWER) {
                // A waterlogged base leaves water behind instead of air.
                level.setBlock(lower, base.getFluidState().is(Fluids.WATER)
                        ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, lower, Block.getId(base));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Drops whatever the tower holds when it is cleared. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real replacement by some other block drops the contents. A state change on this
        // same block, such as switching ACTIVE or FACING, must not drop anything.
        if (!newState.is(this) && level.getBlockEntity(pos) instanceof TowerBlockEntity tower) {
            tower.removed();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is handled as the rotation it causes on the current facing, and FACING is the
        // only property that turns.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * The lower (working) half of {@code pos}'s tower, so every use lands there.
     * Falls back to {@code pos} when no lower half is found.
     */
    public static net.minecraft.core.BlockPos base(BlockGetter level, net.minecraft.core.BlockPos pos) {
        // walk down from pos, past up to two casing halves, to the lower half
        for (int down = 0; down <= HEIGHT; down++) {
            BlockState state = level.getBlockState(pos.below(down));
            if (!(state.getBlock() instanceof TowerBlock)) {
                break;
            }
            if (state.getValue(HALF) == Part.LOWER) {
                return pos.below(down);
            }
        }
        // If no lower half is found, pos itself is returned. Callers then find no tower block
        // entity there and do nothing.
        return pos;
    }

    /** Only the lower half has a block entity; the others are bare shells. */
    @Override
    public @Nullable BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (state.getValue(HALF) != Part.LOWER) {
            return null;
        }
        return switch (type) {
            case ENERGY -> new EnergyTowerBlockEntity(pos, state);
            case COLLECTOR -> new CollectorTowerBlockEntity(pos, state);
            case INFERNAL -> new InfernalTowerBlockEntity(pos, state);
        };
    }

    /** Ticks only the lower half's block entity, and only on the server. */
    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level,
            net.minecraft.world.level.block.state.BlockState state, BlockEntityType<T> blockEntityType) {
        if (level.isClientSide || state.getValue(HALF) != Part.LOWER) {
            return null;
        }
        // The ticker ignores its arguments and checks the entity's type, so any entity type from
        // the three towers can share this one lambda.
        return (tickLevel, pos, tickState, entity) -> {
            if (entity instanceof TowerBlockEntity tower) {
                tower.serverTick();
            }
        };
    }

    /** Lets a fluid container fill or drain the infernal tower's tank. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, net.minecraft.world.level.block.state.BlockState state,
            Level level, net.minecraft.core.BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the infernal tower takes fluids, and only from a held item that contains fluid.
        // Every other case falls through to useWithoutItem, which opens the screen.
        if (type != TowerType.INFERNAL || FluidUtil.getFluidContained(stack).isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The tank belongs to the lower half, so the handler is looked up through base.
        if (!level.isClientSide && level.getBlockEntity(base(level, pos)) instanceof InfernalTowerBlockEntity tower
                && FluidUtil.interactWithFluidHandler(player, hand, tower.tank())) {
            return ItemInteractionResult.CONSUME;
        }
        // The client always reports SUCCESS because it cannot see the tank. If the server
        // interaction fails, the server falls back to the default use.
        return level.isClientSide ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Opens the tower's screen. */
    @Override
    protected InteractionResult useWithoutItem(net.minecraft.world.level.block.state.BlockState state, Level level,
            net.minecraft.core.BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // The screen always opens for the lower half's entity, whichever half was clicked.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(base(level, pos)) instanceof TowerBlockEntity tower) {
            TowerMenu.open(serverPlayer, tower);
        }
        return InteractionResult.CONSUME;
    }
}
