// Stand-in for Minecraft's BlockItem: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Places the block from getStateForPlacement, calls setPlacedBy and uses one item. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        if (!level.setBlock(context.getClickedPos(), state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockState placed = level.getBlockState(context.getClickedPos());
        if (placed.is(state.getBlock())) {
            // The item's components (what a broken machine kept) go to the new block entity first.
            BlockEntity blockEntity = level.getBlockEntity(context.getClickedPos());
            if (blockEntity != null) {
                blockEntity.applyComponentsFromItemStack(stack);
                blockEntity.setChanged();
            }
            placed.getBlock().setPlacedBy(level, context.getClickedPos(), placed, player, stack);
        }
        // Minecraft also plays the block's place sound and sends a placement game event before
        // using up the item; this stub does neither.
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        // This stub returns the block's placement state as it is, while Minecraft also gives null
        // when the state cannot be placed there, such as when an entity is in the way, so place
        // fails.
        return block.getStateForPlacement(context);
    }

    /** The block writes the item's tooltip lines. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, java.util.List<Component> tooltip, TooltipFlag flag) {
        block.appendHoverText(stack, context, tooltip, flag);
    }

    @Override
    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
        return key == null ? super.getDescriptionId() : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    @Override
    public Component getDescription() {
        return block.getName();
    }

    @Override
    public Component getName(ItemStack stack) {
        return block.getName();
    }
}
