/*
 * Runs NeoForge game tests for the mod's blocks and wrench inside an empty structure template. One
 * test checks that every block registered in ModBlocks.BLOCKS drops exactly one item of itself
 * when mined with a stone pickaxe. Another places a vertical oak log and right-clicks it with the
 * wrench as a mock survival player. It then checks that the log's axis did not change.
 */
package com.fenralia.gametest;

import com.fenralia.content.ModBlocks;
import com.fenralia.content.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fenralia")
@PrefixGameTestTemplate(false)
public final class InfrastructureGameTests {
    private static final String EMPTY = "gametest/empty";
    private static final BlockPos CENTER = new BlockPos(2, 1, 2);

    private InfrastructureGameTests() {
    }

    @GameTest(template = EMPTY)
    public static void everyBlockDropsItself(GameTestHelper helper) {
        ItemStack pickaxe = new ItemStack(Items.STONE_PICKAXE);
        for (var holder : ModBlocks.BLOCKS.getEntries()) {
            var state = holder.get().defaultBlockState();
            helper.assertTrue(pickaxe.isCorrectToolForDrops(state) || !state.requiresCorrectToolForDrops(),
                    holder.getId() + " should drop when mined");
            // Drops are computed from the loot table without placing the block, passing no block
            // entity and no entity.
            var drops = Block.getDrops(state, helper.getLevel(), helper.absolutePos(CENTER), null, null, pickaxe);
            // Fails on extra drops or a different item, such as a block whose loot table yields
            // two stacks.
            helper.assertTrue(drops.size() == 1 && drops.getFirst().is(holder.get().asItem()),
                    holder.getId() + " should drop itself");
        }
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void wrenchIgnoresOtherBlocks(GameTestHelper helper) {
        helper.setBlock(CENTER, Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WRENCH.get()));
        BlockPos pos = helper.absolutePos(CENTER);
        // Simulates a hit on the log's north face at its center.
        CableGameTests.rightClick(helper, CENTER, player, new BlockHitResult(
                Vec3.atCenterOf(pos), Direction.NORTH, pos, true));
        helper.assertBlockProperty(CENTER, RotatedPillarBlock.AXIS, Direction.Axis.Y);
        helper.succeed();
    }
}
