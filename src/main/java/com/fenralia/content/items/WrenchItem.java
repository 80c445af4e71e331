package com.fenralia.content.items;

import com.fenralia.cable.CableBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Sneak-use on a cable moves the aimed side on: linked, pulling, disabled. Other blocks are left alone. */
public class WrenchItem extends Item {
    public WrenchItem(Properties properties) {
        super(properties);
    }

    /**
     * Runs before the block is used, because the game skips block use for a sneaking player who
     * holds an item.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // Without sneaking the click falls through, so the cable opens its settings.
        if (player == null || !player.isShiftKeyDown() || !(state.getBlock() instanceof CableBlock cable)) {
            return InteractionResult.PASS;
        }
        // Only the server changes the side. The client just reports the use.
        if (!level.isClientSide) {
            cable.cycle(level, pos, state, CableBlock.targetedSide(level, state, pos,
                    context.getClickLocation(), context.getClickedFace()));
        }
        // SUCCESS on the client and CONSUME on the server, so the use is taken on both and goes no
        // further.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
