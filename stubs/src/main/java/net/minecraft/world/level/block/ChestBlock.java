// Stand-in for Minecraft's ChestBlock: only the members this mod calls. A chest of 27 slots; two side by side join by ChestType.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.BlockGetter;

import org.jetbrains.annotations.Nullable;

/**
 * A chest with a facing and a single, left or right type that joins neighbours into a double chest
 * as in Minecraft, but without Minecraft's waterlogged property or its use, removal and ticker
 * overrides.
 */
public class ChestBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 14, 15);

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE));
    }

    @Override
    protected MapCodec<? extends ChestBlock> codec() {
        return simpleCodec(ChestBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TYPE);
    }

    /** The side the other half of a double chest is on (for a single chest, the way it would join). */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /**
     * Every chest here uses the single-chest box, whereas Minecraft widens each half of a double
     * chest to the block edge on its partner's side.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Faces the player and joins a single chest beside it that faces the same way (unless sneaking). */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        ChestType type = ChestType.SINGLE;
        Direction facing = context.getHorizontalDirection().getOpposite();
        boolean sneaking = context.isSecondaryUseActive();
        Direction clicked = context.getClickedFace();
        if (clicked.getAxis().isHorizontal() && sneaking) {
            Direction partner = partnerFacing(context, clicked.getOpposite());
            if (partner != null && partner.getAxis() != clicked.getAxis()) {
                facing = partner;
                type = partner.getCounterClockWise() == clicked.getOpposite() ? ChestType.RIGHT : ChestType.LEFT;
            }
        }
        if (type == ChestType.SINGLE && !sneaking) {
            if (facing == partnerFacing(context, facing.getClockWise())) {
                type = ChestType.LEFT;
            } else if (facing == partnerFacing(context, facing.getCounterClockWise())) {
                type = ChestType.RIGHT;
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(TYPE, type);
    }

    private @Nullable Direction partnerFacing(BlockPlaceContext context, Direction side) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos().relative(side));
        return state.is(this) && state.getValue(TYPE) == ChestType.SINGLE ? state.getValue(FACING) : null;
    }

    /** Joins a neighbour half that points at this chest, and splits when the other half goes. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        if (neighbor.is(this) && direction.getAxis().isHorizontal()) {
            ChestType neighborType = neighbor.getValue(TYPE);
            if (state.getValue(TYPE) == ChestType.SINGLE && neighborType != ChestType.SINGLE
                    && state.getValue(FACING) == neighbor.getValue(FACING)
                    && getConnectedDirection(neighbor) == direction.getOpposite()) {
                return state.setValue(TYPE, neighborType.getOpposite());
            }
        } else if (state.getValue(TYPE) != ChestType.SINGLE && getConnectedDirection(state) == direction) {
            return state.setValue(TYPE, ChestType.SINGLE);
        }
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    /**
     * The chest's container: a single chest's own 27 slots, or both halves of a double chest as
     * one container of 54 (the right half's slots first).
     */
    public static @Nullable net.minecraft.world.Container getContainer(ChestBlock chest, BlockState state,
            net.minecraft.world.level.Level level, BlockPos pos, boolean ignoreBlocked) {
        // ignoreBlocked is never read, so a chest with a block above it or a cat sitting on it
        // still yields a container; Minecraft returns null for such a chest unless told to ignore
        // that.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity own)) {
            return null;
        }
        ChestType type = state.getValue(TYPE);
        if (type == ChestType.SINGLE) {
            return own;
        }
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (other.is(chest) && other.getValue(TYPE) == type.getOpposite() && other.getValue(FACING) == state.getValue(FACING)
                && level.getBlockEntity(otherPos) instanceof ChestBlockEntity half) {
            return type == ChestType.RIGHT ? new net.minecraft.world.CompoundContainer(own, half)
                    : new net.minecraft.world.CompoundContainer(half, own);
        }
        return own;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }
}
