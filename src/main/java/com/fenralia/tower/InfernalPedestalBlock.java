package com.fenralia.tower;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The pedestal beside an infernal tower: it holds items for the tower to smelt and shows the one
 * on its tray. {@link #FACING} is its front, toward the player who placed it; items go in through
 * the port on the back. {@link #ACTIVE} is set by its block entity while it works.
 */
public class InfernalPedestalBlock extends Block implements EntityBlock {

    /**
     * The vanilla horizontal facing property, so FACING only takes the four horizontal directions.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /** The boxes turned for every facing once, so getShape is a plain lookup. */
    private final Map<Direction, VoxelShape> shapes = TowerBlock.turned(PedestalShapes.BOXES);

    public InfernalPedestalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new pedestal faces north and is inactive until placement or its block entity says
        // otherwise.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // All state lives in properties and the block entity, so the properties alone rebuild the
        // block.
        return simpleCodec(InfernalPedestalBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape is looked up by facing and never built per call.
        return shapes.get(state.getValue(FACING));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never plan a path through the pedestal.
        return false;
    }

    /** The front faces the player, which leaves the port on the far side. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player looking north gets a pedestal facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InfernalPedestalBlockEntity(pos, state);
    }

    /** Ticks the pedestal on the server only. */
    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> blockEntityType) {
        // The client has no ticker, so serverTick never runs there.
        if (level.isClientSide) {
            return null;
        }
        return (tickLevel, pos, tickState, entity) -> {
            // The ticker is typed loosely, so any other block entity is ignored.
            if (entity instanceof InfernalPedestalBlockEntity pedestal) {
                pedestal.serverTick();
            }
        };
    }

    /** Opens the pedestal's screen, whatever is held. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The client answers SUCCESS and the server opens the menu.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Only a server player with a pedestal block entity here gets a screen. The use is
        // consumed either way.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof InfernalPedestalBlockEntity pedestal) {
            PedestalMenu.open(serverPlayer, pedestal);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is read from the stack's own data.
        BigStacks.appendStored(stack, context, tooltip);
    }

    /** A creative break drops the pedestal as an item when it keeps anything, as the towers do. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only creative breaks on the server, and only when the pedestal keeps something, get this
        // drop.
        if (!level.isClientSide && player.isCreative()
                && level.getBlockEntity(pos) instanceof InfernalPedestalBlockEntity pedestal && pedestal.holdsKept()) {
            BigStacks.dropKept(level, pos, pedestal, new ItemStack(this));
        }
        // super still runs for the usual destroy handling.
        return super.playerWillDestroy(level, pos, state, player);
    }
}
