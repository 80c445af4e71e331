// Stand-in for Minecraft's GameTestHelper: only the members this mod calls.
package net.minecraft.gametest.framework;

import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** What a game test works with: its area (positions relative to the area's corner), checks and timing. */
public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public ServerLevel getLevel() {
        return testInfo.getLevel();
    }

    /** Ticks since the test started. */
    public long getTick() {
        return testInfo.getTick();
    }

    // ---- positions

    public BlockPos absolutePos(BlockPos relative) {
        return testInfo.getOrigin().offset(relative);
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(testInfo.getOrigin());
    }

    // ---- blocks

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        getLevel().setBlock(absolutePos(pos), state, Block.UPDATE_ALL);
    }

    public BlockState getBlockState(BlockPos pos) {
        return getLevel().getBlockState(absolutePos(pos));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = getLevel().getBlockEntity(absolutePos(pos));
        if (blockEntity == null) {
            throw new GameTestAssertException("Missing block entity at " + pos + " (" + absolutePos(pos) + ")");
        }
        return (T) blockEntity;
    }

    // ---- players

    /** A player that is not in the level, standing at the origin of the world, in the given mode. */
    public Player makeMockPlayer(GameType gameType) {
        Player player = new Player(getLevel(), BlockPos.ZERO, 0.0F,
                new GameProfile(UUID.randomUUID(), "test-mock-player"));
        player.setCreative(gameType.isCreative());
        player.setSpectator(gameType == GameType.SPECTATOR);
        return player;
    }

    /** Uses the block with the main hand as the game does: the block with the item, then without, then the item. */
    public void useBlock(BlockPos pos, Player player, BlockHitResult hit) {
        BlockState state = getBlockState(pos);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        ItemInteractionResult result = state.useItemOn(stack, getLevel(), player, hand, hit);
        if (result.consumesAction()) {
            return;
        }
        if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                && state.useWithoutItem(getLevel(), player, hit).consumesAction()) {
            return;
        }
        stack.useOn(new UseOnContext(player, hand, hit));
    }

    // ---- checks

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }

    public <N> void assertValueEqual(N actual, N expected, String name) {
        // Objects.equals here lets a null actual pass against a null expected; Minecraft calls
        // actual.equals, which throws on a null actual.
        if (!Objects.equals(actual, expected)) {
            throw new GameTestAssertException("Expected " + name + " to be " + expected + ", but was " + actual);
        }
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.is(block)) {
            throw new GameTestAssertException("Expected " + block + " at " + pos + ", got " + state);
        }
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos pos, Property<T> property, T value) {
        BlockState state = getBlockState(pos);
        if (!state.hasProperty(property)) {
            throw new GameTestAssertException("Block " + state + " at " + pos + " has no property " + property.getName());
        }
        T actual = state.getValue(property);
        if (!actual.equals(value)) {
            throw new GameTestAssertException("Expected property " + property.getName() + " at " + pos + " to be "
                    + value + ", was " + actual);
        }
    }

    /** An item entity of the item lies within the distance of the block's bottom centre. */
    public void assertItemEntityPresent(Item item, BlockPos pos, double distance) {
        BlockPos absolute = absolutePos(pos);
        Vec3 centre = Vec3.atBottomCenterOf(absolute);
        for (ItemEntity entity : getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(absolute).inflate(distance),
                ItemEntity::isAlive)) {
            if (entity.getItem().is(item) && entity.position().closerThan(centre, distance)) {
                return;
            }
        }
        throw new GameTestAssertException("Expected " + item + " item within " + distance + " of " + pos);
    }

    // ---- timing and outcome

    public void runAfterDelay(long delay, Runnable action) {
        testInfo.runAtTick(testInfo.getTick() + delay, action);
    }

    public void succeedWhen(Runnable condition) {
        startSequence().thenWaitUntil(condition).thenSucceed();
    }

    public GameTestSequence startSequence() {
        return testInfo.createSequence();
    }

    public void succeed() {
        testInfo.succeed();
    }
}
