package com.fenralia.gametest;

import com.mojang.logging.LogUtils;
import com.fenralia.cable.CableBlock;
import com.fenralia.cable.CableBlockEntity;
import com.fenralia.cable.CableReach;
import com.fenralia.cable.CableType;
import com.fenralia.cable.CableUpgrade;
import com.fenralia.cable.Candidate;
import com.fenralia.cable.ContentId;
import com.fenralia.cable.EnergyTransfer;
import com.fenralia.cable.FluidTransfer;
import com.fenralia.cable.ItemTransfer;
import com.fenralia.cable.ListEntry;
import com.fenralia.cable.Resource;
import com.fenralia.cable.ResourceSettings;
import com.fenralia.cable.ResourceTransfer;
import com.fenralia.cable.SideSettings;
import com.fenralia.cable.SlotSet;
import com.fenralia.cable.UpgradeSlot;
import com.fenralia.content.ModBlocks;
import com.fenralia.content.ModItems;
import com.fenralia.network.EditBudget;
import com.fenralia.network.Throttle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.slf4j.Logger;

/**
 * GameTests for cables, their settings and the transfers they run.
 */
@GameTestHolder("fenralia")
@PrefixGameTestTemplate(false)
public final class CableGameTests {

    /** The structure used by tests that build their world themselves. */
    private static final String EMPTY = "gametest/empty";
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final BlockPos CENTER = new BlockPos(2, 1, 2);

    /** The row the chest and cauldron tests build: a source, three cables, and a destination. */
    private static final BlockPos SOURCE = new BlockPos(0, 1, 2);
    private static final BlockPos FIRST_CABLE = new BlockPos(1, 1, 2);
    private static final BlockPos LAST_CABLE = new BlockPos(3, 1, 2);
    private static final BlockPos DESTINATION = new BlockPos(4, 1, 2);

    private static final int STONE_PER_PULL = 8;

    private CableGameTests() {
    }

    /**
     * Cables link to cables of their own type and to blocks with a handler, not to stone or to cables
     * of another type.
     */
    @GameTest(template = EMPTY)
    public static void cablesLinkOnlyToTheirOwnTypeAndToHandlers(GameTestHelper helper) {
        helper.setBlock(new BlockPos(1, 1, 2), Blocks.CHEST);
        helper.setBlock(new BlockPos(2, 1, 1), Blocks.STONE);
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        place(helper, new BlockPos(3, 1, 2), ModBlocks.ITEM_CABLE.get());
        place(helper, new BlockPos(2, 2, 2), ModBlocks.FLUID_CABLE.get());

        // The chest to the west and the item cable to the east link. The stone to the north and
        // the fluid cable above do not.
        assertFace(helper, CENTER, Direction.WEST, CableBlock.Connection.CONNECTED);
        assertFace(helper, CENTER, Direction.EAST, CableBlock.Connection.CONNECTED);
        assertFace(helper, CENTER, Direction.UP, CableBlock.Connection.NONE);
        assertFace(helper, CENTER, Direction.NORTH, CableBlock.Connection.NONE);
        assertFace(helper, new BlockPos(2, 2, 2), Direction.DOWN, CableBlock.Connection.NONE);

        helper.succeed();
    }

    /**
     * Blocks that do not fill their whole space, like chests, are reached by an arm out of the
     * cable's space; full blocks like barrels need none, and the arm stays out of the collision shape.
     */
    @GameTest(template = EMPTY)
    public static void armsReachBlocksThatDoNotFillTheirSpace(GameTestHelper helper) {
        helper.setBlock(new BlockPos(1, 1, 2), Blocks.CHEST);
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.BARREL);
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());

        BlockPos center = helper.absolutePos(CENTER);
        BlockState state = helper.getLevel().getBlockState(center);
        long reaches = CableReach.reaches(helper.getLevel(), center, state);

        // 0.0625 is one sixteenth of a block, the gap left by a chest's shape.
        helper.assertValueEqual(CableReach.reach(reaches, Direction.WEST), 0.0625,
                "reach into the chest's space");
        helper.assertValueEqual(CableReach.reach(reaches, Direction.EAST), 0.0,
                "reach into the barrel's space");
        helper.assertValueEqual(state.getShape(helper.getLevel(), center).min(Direction.Axis.X),
                -0.0625, "hitbox reaching the chest");
        // The arm counts for the outline only; collision must not stick out into the chest.
        helper.assertValueEqual(state.getCollisionShape(helper.getLevel(), center).min(Direction.Axis.X),
                0.0, "collision kept in the block");
        helper.succeed();
    }

    /** Sneaking with the wrench cycles a found link idle, pulling, and disabled, and back again. */
    @GameTest(template = EMPTY)
    public static void sneakingWrenchCyclesIdlePullAndDisabled(GameTestHelper helper) {
        BlockPos chest = new BlockPos(1, 1, 2);
        helper.setBlock(chest, Blocks.CHEST);
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        place(helper, new BlockPos(3, 1, 2), ModBlocks.ITEM_CABLE.get());

        sneakWrench(helper, CENTER, Direction.WEST);
        assertFace(helper, CENTER, Direction.WEST, CableBlock.Connection.PULL);

        sneakWrench(helper, CENTER, Direction.WEST);
        assertFace(helper, CENTER, Direction.WEST, CableBlock.Connection.NONE);

        // A disabled face stays disabled when its neighbor changes, until the wrench cycles it back.
        helper.setBlock(chest, Blocks.BARREL);
        assertFace(helper, CENTER, Direction.WEST, CableBlock.Connection.NONE);
        sneakWrench(helper, CENTER, Direction.WEST);
        assertFace(helper, CENTER, Direction.WEST, CableBlock.Connection.CONNECTED);

        // Disabling a face towards a cable disables that cable's face back as well.
        sneakWrench(helper, CENTER, Direction.EAST);
        assertFace(helper, CENTER, Direction.EAST, CableBlock.Connection.NONE);
        // Disabling a face towards a cable mirrors onto the cable's facing side.
        assertFace(helper, new BlockPos(3, 1, 2), Direction.WEST, CableBlock.Connection.NONE);

        sneakWrench(helper, CENTER, Direction.EAST);
        assertFace(helper, CENTER, Direction.EAST, CableBlock.Connection.CONNECTED);
        assertFace(helper, new BlockPos(3, 1, 2), Direction.WEST, CableBlock.Connection.CONNECTED);

        helper.succeed();
    }

    /** The reference case: stone leaves one chest and ends up in a chest four blocks away. */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void itemCablePullsFromOneChestIntoAnother(GameTestHelper helper) {
        setUpChests(helper, new ItemStack(Items.COBBLESTONE, 20));
        placeRow(helper, ModBlocks.ITEM_CABLE.get());
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        // With no upgrade one pull moves at most four items, so it takes a while.
        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(helper, SOURCE, Items.COBBLESTONE), 0,
                    "cobblestone left in the pulled chest");
            helper.assertValueEqual(count(helper, DESTINATION, Items.COBBLESTONE), 20,
                    "cobblestone in the idle chest");
        });
    }

    /** A face set to do nothing moves nothing, and a pulling cable does not push through it either. */
    @GameTest(template = EMPTY)
    public static void disabledSideReceivesNothing(GameTestHelper helper) {
        setUpChests(helper, new ItemStack(Items.COBBLESTONE, 20));
        placeRow(helper, ModBlocks.ITEM_CABLE.get());
        // Two sneak-wrenches move the face from connected, past pull, to disabled.
        sneakWrench(helper, LAST_CABLE, Direction.EAST);
        sneakWrench(helper, LAST_CABLE, Direction.EAST);
        assertFace(helper, LAST_CABLE, Direction.EAST, CableBlock.Connection.NONE);
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        // Three pulls' worth of ticks gives the pulling face several chances to move items. Counts
        // still at their starting values show the disabled face blocked every one of them.
        helper.runAfterDelay(3 * CableUpgrade.NONE.minInterval(), () -> {
            helper.assertValueEqual(count(helper, SOURCE, Items.COBBLESTONE), 20,
                    "cobblestone left in the pulled chest");
            helper.assertValueEqual(count(helper, DESTINATION, Items.COBBLESTONE), 0,
                    "cobblestone behind the disabled side");
            helper.succeed();
        });
    }

    /**
     * A whitelist on the pulling face lets through only what it lists, so the cobblestone stays
     * behind, and the amount limits each pull.
     */
    @GameTest(template = EMPTY)
    public static void pullSettingsFilterAndLimitEachPull(GameTestHelper helper) {
        setUpChests(helper, new ItemStack(Items.COBBLESTONE, 20), new ItemStack(Items.DIRT, 20));
        placeRow(helper, ModBlocks.ITEM_CABLE.get());

        ResourceSettings items = cable(helper, FIRST_CABLE).side(Direction.WEST).of(Resource.ITEMS);
        items.addFilter(ListEntry.of(ContentId.item(Items.DIRT)));
        // Two per pull means the first pull delivers exactly 2 dirt.
        items.setAmount(2);
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(helper, DESTINATION, Items.DIRT), 2, "dirt after the first pull");
            helper.assertValueEqual(count(helper, DESTINATION, Items.COBBLESTONE), 0,
                    "cobblestone outside the whitelist");
        });
    }

    /** A rule on the receiving face lets only the items it lists into that destination. */
    @GameTest(template = EMPTY)
    public static void receiveListOnlyTakesListedItems(GameTestHelper helper) {
        setUpChests(helper, new ItemStack(Items.COBBLESTONE, 20), new ItemStack(Items.DIRT, 20));
        placeRow(helper, ModBlocks.ITEM_CABLE.get());

        cable(helper, LAST_CABLE).side(Direction.EAST).of(Resource.ITEMS)
                .addRule(ListEntry.of(ContentId.item(Items.DIRT)));
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        // With no upgrade one pull moves at most four items, so the source is not cleared at once.
        helper.runAfterDelay(4 * CableUpgrade.NONE.minInterval() + 5, () -> {
            helper.assertTrue(count(helper, DESTINATION, Items.DIRT) > 0,
                    "dirt should reach the chest that lists it");
            helper.assertValueEqual(count(helper, DESTINATION, Items.COBBLESTONE), 0,
                    "cobblestone in a chest that does not list it");
            // The cobblestone must stay because no destination accepts it, not because a pull ran
            // out of room.
            helper.assertValueEqual(count(helper, SOURCE, Items.COBBLESTONE), 20,
                    "cobblestone left in the pulled chest");
            helper.succeed();
        });
    }

    /** An exact rule delivers its batch only once one source slot holds all of it. */
    @GameTest(template = EMPTY)
    public static void exactRulesNeedTheirBatchInOneSlot(GameTestHelper helper) {
        setUpChests(helper, new ItemStack(Items.COBBLESTONE, 3), new ItemStack(Items.COBBLESTONE, 3));
        placeRow(helper, ModBlocks.ITEM_CABLE.get());
        cable(helper, LAST_CABLE).side(Direction.EAST).of(Resource.ITEMS)
                .addRule(rule(ContentId.item(Items.COBBLESTONE), 6, ListEntry.Comparison.EQUAL));
        // The improved upgrade shortens the interval, so the sequence's wait covers several pulls.
        upgrade(helper, FIRST_CABLE, ModItems.IMPROVED_UPGRADE.get());
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        helper.startSequence()
                // 3 and 3 stand in the source: nothing may move whatever the ticks.
                .thenExecuteAfter(3 * CableUpgrade.IMPROVED.minInterval(), () -> {
                    helper.assertValueEqual(count(helper, DESTINATION, Items.COBBLESTONE), 0,
                            "cobblestone while no slot holds 6");

                    // Six cobblestone in one slot: a slot holds exactly the batch.
                    ((ChestBlockEntity) helper.getBlockEntity(SOURCE))
                            .setItem(5, new ItemStack(Items.COBBLESTONE, 6));
                })
                // Once a slot holds six, the whole six move.
                .thenWaitUntil(() -> helper.assertValueEqual(count(helper, DESTINATION, Items.COBBLESTONE), 6,
                        "cobblestone after a slot of 6"))
                .thenExecute(() -> helper.assertValueEqual(count(helper, SOURCE, Items.COBBLESTONE), 6,
                        "cobblestone left in the small slots"))
                .thenSucceed();
    }

    /** A rule larger than what one pull moves waits: nothing below the batch size is delivered. */
    @GameTest(template = EMPTY)
    public static void ruleLargerThanOnePullWaits(GameTestHelper helper) {
        setUpChests(helper, new ItemStack(Items.COBBLESTONE, 64));
        placeRow(helper, ModBlocks.ITEM_CABLE.get());
        cable(helper, LAST_CABLE).side(Direction.EAST).of(Resource.ITEMS)
                .addRule(rule(ContentId.item(Items.COBBLESTONE), 32, ListEntry.Comparison.EQUAL));
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        // Without an upgrade a pull carries 4, far below the batch of 32. The exact rule may never
        // be met by one pull, so nothing may arrive.
        helper.runAfterDelay(4 * CableUpgrade.NONE.minInterval(), () -> {
            helper.assertValueEqual(count(helper, DESTINATION, Items.COBBLESTONE), 0,
                    "cobblestone delivered below the batch size");
            helper.succeed();
        });
    }

    /** A cable whose settings were cleared back to their defaults still sends an update tag to clients. */
    @GameTest(template = EMPTY)
    public static void clearedSettingsStillReachClients(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());

        CableBlockEntity cable = cable(helper, CENTER);
        cable.side(Direction.WEST).of(Resource.ITEMS).addRule(ListEntry.of(ContentId.item(Items.DIRT)));
        cable.side(Direction.WEST).of(Resource.ITEMS).clearRules();

        // An update tag left empty would not tell clients that the rules were cleared.
        helper.assertFalse(cable.getUpdateTag(helper.getLevel().registryAccess()).isEmpty(),
                "update tag of a cable back at its defaults");
        helper.succeed();
    }

    /** Water moves from a full cauldron into an empty one. */
    @GameTest(template = EMPTY)
    public static void fluidCableMovesWaterBetweenCauldrons(GameTestHelper helper) {
        setUpCauldrons(helper, ModBlocks.FLUID_CABLE.get());
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        helper.succeedWhen(() -> {
            helper.assertBlockPresent(Blocks.CAULDRON, SOURCE);
            helper.assertBlockPresent(Blocks.WATER_CAULDRON, DESTINATION);
            helper.assertBlockProperty(DESTINATION, LayeredCauldronBlock.LEVEL, 3);
        });
    }

    /** A blacklisted fluid in the pull filter stays in its cauldron. */
    @GameTest(template = EMPTY)
    public static void fluidFilterKeepsBlacklistedFluidsIn(GameTestHelper helper) {
        setUpCauldrons(helper, ModBlocks.FLUID_CABLE.get());
        cable(helper, FIRST_CABLE).side(Direction.WEST).of(Resource.FLUIDS)
                .addFilter(ListEntry.of(ContentId.fluid(Fluids.WATER)).withBlacklist(true));
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);
        assertCauldronsUntouched(helper);
    }

    /** A rule is what the face wants moved into it: naming lava over a water source moves nothing. */
    @GameTest(template = EMPTY)
    public static void fluidRuleOnlyAcceptsItsFluid(GameTestHelper helper) {
        setUpCauldrons(helper, ModBlocks.FLUID_CABLE.get());
        cable(helper, LAST_CABLE).side(Direction.EAST).of(Resource.FLUIDS)
                .addRule(ListEntry.of(ContentId.fluid(Fluids.LAVA)));
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);
        assertCauldronsUntouched(helper);
    }

    /** A gas cable does not move liquids, even from a pulling face. */
    @GameTest(template = EMPTY)
    public static void gasCableLeavesLiquidsAlone(GameTestHelper helper) {
        setUpCauldrons(helper, ModBlocks.GAS_CABLE.get());
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        // The face is set to pull, so nothing moving is down to the resource and not a missing link.
        assertFace(helper, FIRST_CABLE, Direction.WEST, CableBlock.Connection.PULL);
        assertCauldronsUntouched(helper);
    }

    @GameTest(template = EMPTY)
    public static void everyCableTypeListsItsResources(GameTestHelper helper) {
        helper.assertValueEqual(CableType.ITEM.resources(), List.of(Resource.ITEMS), "item cable");
        helper.assertValueEqual(CableType.FLUID.resources(), List.of(Resource.FLUIDS), "fluid cable");
        helper.assertValueEqual(CableType.GAS.resources(), List.of(Resource.GASES), "gas cable");
        helper.assertValueEqual(CableType.UNIVERSAL.resources(), List.of(Resource.values()), "universal cable");
        helper.succeed();
    }

    /** The content of a stack depends on the tab it is dropped on; energy has no content. */
    @GameTest(template = EMPTY)
    public static void cursorItemsBecomeTheRightContent(GameTestHelper helper) {
        ItemStack waterBucket = new ItemStack(Items.WATER_BUCKET);
        helper.assertValueEqual(Resource.ITEMS.contentOf(waterBucket), ContentId.item(Items.WATER_BUCKET),
                "bucket on the item tab");
        helper.assertValueEqual(Resource.FLUIDS.contentOf(waterBucket), ContentId.fluid(Fluids.WATER),
                "bucket on the fluid tab");
        helper.assertTrue(Resource.GASES.contentOf(waterBucket) == null, "water is not a gas");
        helper.assertTrue(Resource.FLUIDS.contentOf(new ItemStack(Items.STONE)) == null, "stone holds no fluid");
        helper.assertTrue(Resource.ENERGY.contentOf(waterBucket) == null, "energy has no filters");
        helper.succeed();
    }

    /** Settings survive saving and loading. */
    @GameTest(template = EMPTY)
    public static void settingsSurviveSavingAndLoading(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.UNIVERSAL_CABLE.get());
        CableBlockEntity original = cable(helper, CENTER);

        ResourceSettings items = original.side(Direction.NORTH).of(Resource.ITEMS);
        // The sword entry carries data, so the data of an entry has to reach the save as well.
        CompoundTag undamaged = new CompoundTag();
        // The key is a data component id, so the entry's data uses the component names the game
        // already uses.
        undamaged.putInt("minecraft:damage", 0);
        List<ListEntry> filter = List.of(
                ListEntry.of(ContentId.item(Items.IRON_INGOT)).withBlacklist(true),
                ListEntry.of(ContentId.tag(ContentId.Kind.ITEM, ResourceLocation.withDefaultNamespace("logs"))),
                ListEntry.of(ContentId.item(Items.DIAMOND_SWORD)).withData(undamaged));
        filter.forEach(items::addFilter);
        items.setInterval(60);

        original.side(Direction.NORTH).of(Resource.ENERGY).setAmount(3000);

        ListEntry lava = rule(ContentId.fluid(Fluids.LAVA), 2000, ListEntry.Comparison.TOP_UP)
                .withCooldown(100);
        original.side(Direction.EAST).of(Resource.FLUIDS)
                .addRule(lava);

        original.side(Direction.UP).setDisabled(true);

        CompoundTag saved = original.saveWithoutMetadata(helper.getLevel().registryAccess());
        // A fresh entity is loaded from the save, so nothing can carry over from the original in
        // memory.
        CableBlockEntity copy = new CableBlockEntity(original.getBlockPos(), original.getBlockState());
        copy.loadWithComponents(saved, helper.getLevel().registryAccess());

        ResourceSettings loaded = copy.side(Direction.NORTH).of(Resource.ITEMS);
        helper.assertValueEqual(loaded.filter(), filter, "filter entries");
        helper.assertValueEqual(loaded.interval(), 60, "interval");
        helper.assertValueEqual(copy.side(Direction.NORTH).of(Resource.ENERGY).amount(), 3000,
                "energy per pull");
        // Amounts never set keep their maximum as the default.
        helper.assertValueEqual(copy.side(Direction.NORTH).of(Resource.FLUIDS).amount(),
                ResourceSettings.maxAmount(Resource.FLUIDS), "untouched amount");
        helper.assertValueEqual(copy.side(Direction.EAST).of(Resource.FLUIDS).rules(),
                List.of(lava), "fluid rules");
        helper.assertTrue(copy.side(Direction.UP).disabled(), "disabled flag");
        helper.assertFalse(copy.side(Direction.DOWN).disabled(), "untouched face");
        helper.succeed();
    }

    /** A client can send any number, so the settings keep what they store within limits. */
    @GameTest(template = EMPTY)
    public static void settingsStayWithinLimits(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        ResourceSettings settings = cable(helper, CENTER).side(Direction.WEST).of(Resource.ITEMS);

        // 1,000 is above any upgrade's capacity, so the amount is held at the highest item amount.
        settings.setAmount(1000);
        helper.assertValueEqual(settings.amount(), ResourceSettings.maxAmount(Resource.ITEMS),
                "items per pull above what any upgrade carries");
        settings.setAmount(0);
        helper.assertValueEqual(settings.amount(), 1, "items per pull below the minimum");

        // An interval must be at least one tick.
        settings.setInterval(0);
        helper.assertValueEqual(settings.interval(), 1, "interval faster than the fastest");
        settings.setInterval(1_000_000);
        // The slowest interval allowed is 1,200 ticks.
        helper.assertValueEqual(settings.interval(), 1200, "interval slower than the slowest");

        // A rule amount may be far above one pull, but not below one.
        settings.addRule(rule(ContentId.item(Items.DIRT), 1_000_000, ListEntry.Comparison.EQUAL));
        helper.assertValueEqual(settings.rules().getFirst().amount(), 1_000_000,
                "rule amount far above one pull");
        settings.addRule(rule(ContentId.item(Items.STONE), 0, ListEntry.Comparison.EQUAL));
        // The rule appended second is read back at index 1.
        helper.assertValueEqual(settings.rules().get(1).amount(), 1, "rule amount of zero");
        helper.succeed();
    }

    /** An upgrade sets how often and how much a face pulls, within the face's own settings. */
    @GameTest(template = EMPTY)
    public static void upgradesSetHowOftenAndHowMuchFacesPull(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.UNIVERSAL_CABLE.get());
        ResourceSettings items = cable(helper, CENTER).side(Direction.WEST).of(Resource.ITEMS);

        // These are the defaults with no upgrade: a 20-tick interval and 4 items. The ultimate
        // upgrade gives 1 tick and 128 items.
        helper.assertValueEqual(items.interval(CableUpgrade.NONE), 20, "interval without an upgrade");
        helper.assertValueEqual(items.amount(CableUpgrade.NONE), 4, "items per pull without an upgrade");
        helper.assertValueEqual(items.interval(CableUpgrade.ULTIMATE), 1, "interval with the best upgrade");
        helper.assertValueEqual(items.amount(CableUpgrade.ULTIMATE), 128, "items per pull with the best upgrade");

        // An interval slower than the upgrade's is kept, and an amount is capped at what the upgrade
        // carries.
        items.setInterval(40);
        items.setAmount(6);
        // The elite upgrade's interval is faster than 40, so the face's own slower setting wins.
        helper.assertValueEqual(items.interval(CableUpgrade.ELITE), 40, "an interval slower than the upgrade's");
        helper.assertValueEqual(items.amount(CableUpgrade.IMPROVED), 6, "fewer items than the upgrade carries");
        // Six is more than the 4 that no upgrade carries, so the amount is capped at 4.
        helper.assertValueEqual(items.amount(CableUpgrade.NONE), 4, "more items than no upgrade carries");

        ResourceSettings energy = cable(helper, CENTER).side(Direction.WEST).of(Resource.ENERGY);
        // The energy interval stays at 1 whatever is set, because energy moves every tick.
        energy.setInterval(40);
        helper.assertValueEqual(energy.interval(CableUpgrade.NONE), 1, "energy interval");
        helper.assertValueEqual(energy.amount(CableUpgrade.NONE), 250, "energy per tick without an upgrade");
        helper.succeed();
    }

    /** The upgrade slot of a cable accepts one cable upgrade, and returns it when the cable breaks. */
    @GameTest(template = EMPTY)
    public static void upgradeSlotHoldsOneCableUpgrade(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        UpgradeSlot slot = cable(helper, CENTER).upgradeSlot();

        // Dirt is not an upgrade, so the single dirt item comes back.
        helper.assertValueEqual(slot.insertItem(0, new ItemStack(Items.DIRT), false).getCount(), 1,
                "dirt left out");
        // The slot holds a single upgrade, so 2 of the 3 come back.
        helper.assertValueEqual(
                slot.insertItem(0, new ItemStack(ModItems.ELITE_UPGRADE.get(), 3), false).getCount(), 2,
                "upgrades left out");
        helper.assertValueEqual(cable(helper, CENTER).upgrade(), CableUpgrade.ELITE,
                "the cable's upgrade");

        // The upgrade survives saving, like the settings.
        CompoundTag saved = cable(helper, CENTER).saveWithoutMetadata(registries(helper));
        CableBlockEntity copy = new CableBlockEntity(cable(helper, CENTER).getBlockPos(),
                cable(helper, CENTER).getBlockState());
        copy.loadWithComponents(saved, registries(helper));
        helper.assertValueEqual(copy.upgrade(), CableUpgrade.ELITE, "the upgrade after loading");

        // And a broken cable gives its upgrade back.
        helper.getLevel().destroyBlock(helper.absolutePos(CENTER), true);
        // The 2.0 radius allows for the dropped item scattering from the block's position.
        helper.assertItemEntityPresent(ModItems.ELITE_UPGRADE.get(), CENTER, 2.0);
        helper.succeed();
    }

    /**
     * A cable pulling from one half of a double chest does not count the other half as a
     * destination, so one pull's worth reaches the real destination.
     */
    @GameTest(template = EMPTY)
    public static void doubleChestsDoNotGetTheirOwnItemsBack(GameTestHelper helper) {
        BlockPos pulledHalf = new BlockPos(0, 1, 2);
        BlockPos otherHalf = new BlockPos(0, 1, 3);
        BlockPos destination = new BlockPos(2, 1, 3);

        helper.setBlock(pulledHalf, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.WEST).setValue(ChestBlock.TYPE, ChestType.RIGHT));
        helper.setBlock(otherHalf, Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.WEST).setValue(ChestBlock.TYPE, ChestType.LEFT));
        helper.setBlock(destination, Blocks.CHEST);
        ((ChestBlockEntity) helper.getBlockEntity(pulledHalf)).setItem(0, new ItemStack(Items.COBBLESTONE, 20));

        // The second cable touches both the other half and the small chest.
        place(helper, new BlockPos(1, 1, 2), ModBlocks.ITEM_CABLE.get());
        place(helper, new BlockPos(1, 1, 3), ModBlocks.ITEM_CABLE.get());
        sneakWrench(helper, new BlockPos(1, 1, 2), Direction.WEST);

        // The first stone to arrive is exactly one pull's worth.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(count(helper, destination, Items.COBBLESTONE) > 0,
                        "cobblestone past the double chest"))
                .thenExecute(() -> helper.assertValueEqual(count(helper, destination, Items.COBBLESTONE),
                        CableUpgrade.NONE.capacity(Resource.ITEMS), "cobblestone after one pull"))
                .thenSucceed();
    }

    /**
     * Edits name the entry they were made for, so an edit of an entry that has moved or gone leaves
     * the list alone.
     */
    @GameTest(template = EMPTY)
    public static void editsOfAnEntryThatMovedAreIgnored(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        ResourceSettings items = cable(helper, CENTER).side(Direction.WEST).of(Resource.ITEMS);
        ListEntry dirt = ListEntry.of(ContentId.item(Items.DIRT));
        ListEntry stone = ListEntry.of(ContentId.item(Items.STONE));
        items.addRule(dirt);
        items.addRule(stone);

        // A second removal of the same entry finds stone at its index and leaves it.
        items.removeRule(0, dirt);
        // The second removal still names the dirt entry. Stone now sits at index 0, so the entry
        // does not match and the list must stay unchanged.
        items.removeRule(0, dirt);
        helper.assertValueEqual(items.rules(), List.of(stone), "rules after two removals of the same entry");

        // A late amount click still carries the dirt rule it was opened for: it must leave the
        // stone rule alone.
        helper.assertFalse(items.setRule(0, dirt.withAmount(5), dirt), "editing an entry that moved");
        helper.assertValueEqual(items.rules(), List.of(stone), "rules after editing an entry that moved");
        helper.succeed();
    }

    /** Throttled requests are answered only so often, counted per kind of request. */
    @GameTest(template = EMPTY)
    public static void costlyRequestsAreAnsweredOnlySoOften(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Distinct kinds are counted separately, so allowing "test" does not use up "other". The
        // same kind is allowed again only after the 5 ticks waited below.
        helper.assertTrue(Throttle.allow(player, "test", 1, 5), "The first request should be answered");
        helper.assertFalse(Throttle.allow(player, "test", 1, 5),
                "A second one in the same ticks should not");
        helper.assertTrue(Throttle.allow(player, "other", 1, 5), "Another kind of request should count on its own");
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(Throttle.allow(player, "test", 1, 5), "Once the ticks passed, it should be answered again");
            helper.succeed();
        });
    }

    /** Each player has a budget of edits per tick, and edits past it are refused. */
    @GameTest(template = EMPTY)
    public static void floodsOfEditsAreCutShort(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        int allowed = 0;
        for (int edit = 0; edit < 10_000; edit++) {
            allowed += EditBudget.spend(player) ? 1 : 0;
        }
        // Ten thousand attempts in one tick are capped at a budget of 40.
        helper.assertValueEqual(allowed, 40, "edits taken in one tick");

        // A tick later the player is welcome again: the cut is for the moment, not forever.
        helper.runAfterDelay(1, () -> {
            // The budget renews each tick.
            helper.assertTrue(EditBudget.spend(player), "The next tick should take edits again");
            helper.succeed();
        });
    }

    /** Two pulling faces of one cable share one pull's capacity. */
    @GameTest(template = EMPTY)
    public static void facesOfACableSharePullCapacity(GameTestHelper helper) {
        // The chests to the west and north are pulled, the one to the east receives.
        BlockPos west = new BlockPos(1, 1, 2);
        BlockPos north = new BlockPos(2, 1, 1);
        BlockPos east = new BlockPos(3, 1, 2);
        for (BlockPos chest : List.of(west, north, east)) {
            helper.setBlock(chest, Blocks.CHEST);
        }
        ((ChestBlockEntity) helper.getBlockEntity(west)).setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        ((ChestBlockEntity) helper.getBlockEntity(north)).setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());

        sneakWrench(helper, CENTER, Direction.WEST);
        sneakWrench(helper, CENTER, Direction.NORTH);

        // One move carries four items: pulls of two faces add up to one move instead of two.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(count(helper, east, Items.COBBLESTONE) > 0,
                        "a first pull"))
                .thenExecute(() -> helper.assertValueEqual(count(helper, east, Items.COBBLESTONE),
                        4,
                        "cobblestone after one pull of two faces"))
                .thenSucceed();
    }

    /** Lists keep one entry per target, whatever its amount, up to a cap. */
    @GameTest(template = EMPTY)
    public static void listsKeepEachTargetOnceUpToTheCap(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        ResourceSettings settings = cable(helper, CENTER).side(Direction.WEST).of(Resource.ITEMS);
        ListEntry dirt = ListEntry.of(ContentId.item(Items.DIRT));

        helper.assertTrue(settings.addFilter(dirt), "first dirt in the filter");
        // Whether an entry is a blacklist entry does not make it a new target, so the same dirt is
        // refused.
        helper.assertFalse(settings.addFilter(dirt.withBlacklist(true)),
                "dirt again, as a blacklist entry");
        CompoundTag named = new CompoundTag();
        named.putString("minecraft:custom_name", "\"Special\"");
        // Data is part of the target, so dirt with a name counts as different from plain dirt.
        helper.assertTrue(settings.addFilter(dirt.withData(named)), "dirt with data is another target");

        // Rules keep one entry per target too, whatever their amounts.
        helper.assertTrue(settings.addRule(dirt), "first dirt rule");
        helper.assertTrue(settings.addRule(ListEntry.of(ContentId.item(Items.STONE))), "stone rule");
        // The amount and comparison do not change the target, so a second dirt rule is refused.
        helper.assertFalse(settings.addRule(rule(dirt.content(), 5, ListEntry.Comparison.EQUAL)), "second dirt rule");
        // Editing an entry into a target another entry already holds is refused as well.
        helper.assertFalse(settings.setRule(1, dirt), "stone rule edited into dirt");
        helper.assertTrue(settings.setRule(1, ListEntry.of(ContentId.item(Items.GRAVEL))), "stone rule edited into gravel");

        // At the cap nothing more is accepted until an entry is removed.
        settings.clearFilter();
        // The first 256 registry items fill the filter up to its cap. Each item is a distinct
        // target, so none of them is refused as a duplicate.
        BuiltInRegistries.ITEM.stream().limit(ResourceSettings.MAX_ENTRIES)
                .forEach(item -> settings.addFilter(ListEntry.of(ContentId.item(item))));
        helper.assertValueEqual(settings.filter().size(), 256, "filter entries at the cap");
        // The 257th registry item is distinct from all listed ones, so only the cap can refuse it.
        Item next = BuiltInRegistries.ITEM.stream()
                .skip(ResourceSettings.MAX_ENTRIES).findFirst().orElseThrow();
        helper.assertFalse(settings.addFilter(ListEntry.of(ContentId.item(next))), "an entry past the cap");
        // Removing one entry brings the list below the cap, so it can accept entries again.
        settings.removeFilter(0);
        helper.assertValueEqual(settings.filter().size(), 255, "filter entries after removing one");
        helper.succeed();
    }

    /**
     * Saves can be edited or damaged outside the game, so every number read from one is put back
     * into the range the game itself works in.
     */
    @GameTest(template = EMPTY)
    public static void damagedSavesLoadWithinLimits(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        CableBlockEntity original = cable(helper, CENTER);
        original.side(Direction.NORTH).of(Resource.ITEMS)
                .addRule(ListEntry.of(ContentId.item(Items.DIRT)));
        CompoundTag saved = original.saveWithoutMetadata(helper.getLevel().registryAccess());
        // These section names are the keys the cable writes its settings under.
        CompoundTag items = saved.getCompound("north").getCompound("items");
        items.putInt("interval", 0);
        items.putInt("amount", -5);
        // This reads the saved list of rule compounds.
        items.getList("rules", Tag.TAG_COMPOUND).getCompound(0).putInt("amount", -3);
        items.getList("rules", Tag.TAG_COMPOUND).getCompound(0).putInt("cooldown", -40);

        CableBlockEntity copy = new CableBlockEntity(original.getBlockPos(), original.getBlockState());
        copy.loadWithComponents(saved, helper.getLevel().registryAccess());
        ResourceSettings loaded = copy.side(Direction.NORTH).of(Resource.ITEMS);
        helper.assertValueEqual(loaded.interval(), 1, "interval of zero ticks");
        helper.assertValueEqual(loaded.amount(), 1, "negative amount per pull");
        helper.assertValueEqual(loaded.rules().getFirst().amount(), 1, "negative rule amount");
        helper.assertValueEqual(loaded.rules().getFirst().cooldown(), 0, "negative cooldown");
        helper.succeed();
    }

    /** Transfers never take what the destination or its filter cannot hold, whatever the buffer says. */
    @GameTest(template = EMPTY)
    public static void transfersOnlyTakeWhatDestinationsAccept(GameTestHelper helper) {
        ItemStackHandler source = new ItemStackHandler(1);
        source.setStackInSlot(0, new ItemStack(Items.STONE, 64));

        ItemStackHandler almostFull = new ItemStackHandler(1);
        almostFull.setStackInSlot(0, new ItemStack(Items.STONE, 60));

        List<ItemStack> spilled = new ArrayList<>();
        int moved = ItemTransfer.moveItems(source, List.of(new ResourceTransfer.Destination<>(almostFull)),
                8, ResourceTransfer.Options.DEFAULT, registries(helper), candidate -> true, spilled::add);
        // A stack of stone holds at most 64, so a slot already holding 60 takes only 4 of the 8
        // offered. The source is expected to keep the other 60 rather than spill them.
        helper.assertValueEqual(moved, 4, "items moved");
        helper.assertValueEqual(source.getStackInSlot(0).getCount(), 60, "items left in the source");
        helper.assertTrue(spilled.isEmpty(), "no items should be spilled");

        // Energy moves to whoever has the room: storages cap the offers, so the overflow of the
        // smaller one lands in the bigger one instead of vanishing.
        int batch = 10_000;
        // This is a battery that can extract 100,000 at once, so only the destinations limit how
        // much energy moves.
        EnergyStorage battery = new EnergyStorage(100_000, 0, 100_000, 100_000);
        EnergyStorage near = new EnergyStorage(6_000);
        EnergyStorage far = new EnergyStorage(50_000);
        helper.assertValueEqual(
                EnergyTransfer.moveEnergy(battery, List.of(
                        new ResourceTransfer.Destination<>(near),
                        new ResourceTransfer.Destination<>(far)), batch),
                batch, "energy moved");
        helper.assertValueEqual(near.getEnergyStored(), 6_000, "energy in the nearest storage");
        // The near storage is full at 6,000. The rest of the 10,000 batch, 4,000, is expected in
        // the far one.
        helper.assertValueEqual(far.getEnergyStored(), batch - 6_000, "energy in the farther storage");

        // Water fails the gas check, and an exact rule moves its batch and no more.
        int fluidBatch = 1_000;
        FluidTank tank = new FluidTank(4_000);
        tank.fill(new FluidStack(Fluids.WATER, 3_000), IFluidHandler.FluidAction.EXECUTE);
        FluidTank empty = new FluidTank(4_000);
        // The isGas check refuses water, so nothing may leave the tank.
        helper.assertValueEqual(FluidTransfer.moveFluid(tank,
                        List.of(new ResourceTransfer.Destination<IFluidHandler>(empty)), fluidBatch,
                        ResourceTransfer.Options.DEFAULT, registries(helper), FluidTransfer::isGas),
                0, "water through the gas check");
        // The exact rule caps the move at 300 mB, even though the batch allows 1,000 mB and the
        // tank holds 3,000 mB.
        helper.assertValueEqual(FluidTransfer.moveFluid(tank,
                        List.of(new ResourceTransfer.Destination<IFluidHandler>(empty,
                                List.of(rule(ContentId.fluid(Fluids.WATER), 300, ListEntry.Comparison.EQUAL)))),
                        fluidBatch, ResourceTransfer.Options.DEFAULT, registries(helper), fluid -> true),
                300, "water in one exact batch");

        helper.succeed();
    }

    /** A delivery comes from one slot, unless the options gather it across slots. */
    @GameTest(template = EMPTY)
    public static void deliveriesComeFromOneSlotUnlessGathering(GameTestHelper helper) {
        ResourceTransfer.Options gathering = new ResourceTransfer.Options(true, false);

        // Six stone split over two slots move only when gathering.
        List<ListEntry> exactlySix = List.of(rule(ContentId.item(Items.STONE), 6, ListEntry.Comparison.EQUAL));
        // No single slot holds six, so an exact rule of six finds nothing to deliver without
        // gathering.
        helper.assertValueEqual(moveStone(helper, new int[] {3, 3}, exactlySix, ResourceTransfer.Options.DEFAULT),
                0, "stone from single slots");
        helper.assertValueEqual(moveStone(helper, new int[] {3, 3}, exactlySix, gathering), 6, "stone gathered from two slots");

        // Without gathering each slot of two is a batch of its own; gathering moves one batch.
        List<ListEntry> exactlyTwo = List.of(rule(ContentId.item(Items.STONE), 2, ListEntry.Comparison.EQUAL));
        // Four slots of two each form a batch of their own. The pull limit of 8 in moveStone
        // allows 4 × 2 = 8 to move.
        helper.assertValueEqual(
                moveStone(helper, new int[] {2, 2, 2, 2}, exactlyTwo, ResourceTransfer.Options.DEFAULT), 8, "stone slot by slot");
        // When gathering, the stone is treated as one pile, so the exact rule of two moves a
        // single batch of 2.
        helper.assertValueEqual(moveStone(helper, new int[] {2, 2, 2, 2}, exactlyTwo, gathering), 2, "stone gathered");

        // Tanks count like slots.
        List<ListEntry> exactWater = List.of(rule(ContentId.fluid(Fluids.WATER), 300, ListEntry.Comparison.EQUAL));
        helper.assertValueEqual(FluidTransfer.moveFluid(twoTanksOfWater(),
                        List.of(new ResourceTransfer.Destination<IFluidHandler>(new FluidTank(4_000), exactWater)),
                        1_000, ResourceTransfer.Options.DEFAULT, registries(helper), fluid -> true), 600, "water tank by tank");
        helper.assertValueEqual(FluidTransfer.moveFluid(twoTanksOfWater(),
                        List.of(new ResourceTransfer.Destination<IFluidHandler>(new FluidTank(4_000), exactWater)),
                        1_000, gathering, registries(helper), fluid -> true), 300, "water gathered");
        helper.succeed();
    }

    /** Top-up keeps a target's amount stocked: only the difference moves. */
    @GameTest(template = EMPTY)
    public static void topUpSendsOnlyWhatIsMissing(GameTestHelper helper) {
        List<ListEntry> upToTen = List.of(rule(ContentId.item(Items.STONE), 10, ListEntry.Comparison.TOP_UP));

        ItemStackHandler halfFull = new ItemStackHandler(3);
        halfFull.setStackInSlot(0, new ItemStack(Items.STONE, 5));
        // Five stone are already there and the target is 10, so exactly 5 move.
        helper.assertValueEqual(moveStone(helper, new int[] {64}, halfFull, upToTen, ResourceTransfer.Options.DEFAULT),
                5, "stone topped up to 10");
        // The destination now holds its 10, so nothing more is missing.
        helper.assertValueEqual(moveStone(helper, new int[] {64}, halfFull, upToTen, ResourceTransfer.Options.DEFAULT),
                0, "stone once full");

        // Into an empty destination a top-up is held to one pull, unless the options let it go past
        // the pull limit.
        helper.assertValueEqual(
                moveStone(helper, new int[] {64}, new ItemStackHandler(3), upToTen, ResourceTransfer.Options.DEFAULT), 8,
                "stone in one pull");
        // The second option flag lets the top-up pass the pull limit of 8 and fill all 10.
        helper.assertValueEqual(
                moveStone(helper, new int[] {64}, new ItemStackHandler(3), upToTen, new ResourceTransfer.Options(false, true)),
                10, "stone past the pull limit");

        helper.succeed();
    }

    /** A delivery starts its target's cooldown: until it is over, the target takes nothing. */
    @GameTest(template = EMPTY)
    public static void cooldownsWaitAfterEachDelivery(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        SideSettings face = cable(helper, CENTER).side(Direction.WEST);
        List<ListEntry> stone = List.of(rule(ContentId.item(Items.STONE), 1, ListEntry.Comparison.EQUAL_OR_GREATER)
                .withCooldown(40));
        ItemStackHandler chest = new ItemStackHandler(3);

        // The destination reads the face's cooldowns at the time of the pull, as a pull tick does.
        LongToIntFunction pullAt = now -> moveStone(helper, new int[] {64},
                new ResourceTransfer.Destination<IItemHandler>(chest, stone, face.cooldowns(now)),
                ResourceTransfer.Options.DEFAULT);

        // The cooldowns are read at tick 100 before any delivery, so a full pull of 8 moves.
        helper.assertValueEqual(pullAt.applyAsInt(100), 8, "stone before any delivery");
        // The delivery at tick 100 started a 40-tick cooldown that runs through tick 139.
        helper.assertValueEqual(pullAt.applyAsInt(139), 0, "stone while the cooldown runs");
        // At tick 100 + 40 = 140 the cooldown is over.
        helper.assertValueEqual(pullAt.applyAsInt(140), 8, "stone once the cooldown is over");
        // A cooldown of 3 is kept as it is, even though it is shorter than a pull. Only negative
        // values are raised to 0.
        helper.assertValueEqual(ResourceSettings.limitCooldown(3), 3, "cooldown shorter than a pull");
        helper.assertValueEqual(ResourceSettings.limitCooldown(-5), 0, "negative cooldown");
        helper.succeed();
    }

    /** A top-up rule only waits once it has been full: the pause is for feeding, not the way up. */
    @GameTest(template = EMPTY)
    public static void topUpCooldownStartsOnceFull(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        SideSettings face = cable(helper, CENTER).side(Direction.WEST);
        List<ListEntry> upToTwenty = List.of(rule(ContentId.item(Items.STONE), 20, ListEntry.Comparison.TOP_UP)
                .withCooldown(40));

        // Each pull carries eight, so the top-up takes three pulls, and none of them waits.
        ItemStackHandler machine = new ItemStackHandler(1);
        LongToIntFunction pullAt = now -> moveStone(helper, new int[] {64},
                new ResourceTransfer.Destination<IItemHandler>(machine, upToTwenty, face.cooldowns(now)),
                ResourceTransfer.Options.DEFAULT);

        // Each pull carries up to 8, so the top-up to 20 takes 8 + 8 + 4. The cooldown does not
        // hold back the pulls that are still filling the machine.
        helper.assertValueEqual(pullAt.applyAsInt(0), 8, "first pull of the top-up");
        helper.assertValueEqual(pullAt.applyAsInt(10), 8, "second pull, with no wait before it");
        // This pull reaches 20 and so starts the 40-tick cooldown at tick 20.
        helper.assertValueEqual(pullAt.applyAsInt(20), 4, "the pull that fills it");

        // Emptied again, it waits out the cooldown that started when it was filled at tick 20.
        machine.extractItem(0, 20, false);
        // Tick 30 falls inside the cooldown that runs from tick 20 to tick 60.
        helper.assertValueEqual(pullAt.applyAsInt(30), 0, "stone while the cooldown runs");
        // Tick 20 + 40 = 60 ends the cooldown, so a full pull of 8 moves again.
        helper.assertValueEqual(pullAt.applyAsInt(60), 8, "stone once the cooldown is over");
        helper.succeed();
    }

    /** Filter entries match items, tags and data, and blacklist entries refuse what they match. */
    @GameTest(template = EMPTY)
    public static void entriesMatchTagsDataAndRefuse(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        ResourceSettings settings = cable(helper, CENTER).side(Direction.WEST).of(Resource.ITEMS);
        Candidate stone = Candidate.of(new ItemStack(Items.STONE), registries(helper));
        Candidate log = Candidate.of(new ItemStack(Items.OAK_LOG), registries(helper));

        helper.assertTrue(settings.allows(stone), "anything through an empty filter");

        settings.addFilter(ListEntry.of(ContentId.item(Items.STONE)).withBlacklist(true));
        helper.assertFalse(settings.allows(stone), "blacklisted stone");
        helper.assertTrue(settings.allows(log), "log next to a blacklist");

        settings.addFilter(ListEntry.of(ContentId.tag(ContentId.Kind.ITEM,
                ResourceLocation.withDefaultNamespace("logs"))));
        helper.assertTrue(settings.allows(log), "log in the #logs tag");
        helper.assertFalse(settings.allows(Candidate.of(new ItemStack(Items.DIRT), registries(helper))),
                "dirt outside the whitelist");

        // Data in an entry must match the item's, which tells worn swords from new ones.
        settings.clearFilter();
        CompoundTag undamaged = new CompoundTag();
        undamaged.putInt("minecraft:damage", 0);
        settings.addFilter(ListEntry.of(ContentId.item(Items.DIAMOND_SWORD)).withData(undamaged));
        ItemStack worn = new ItemStack(Items.DIAMOND_SWORD);
        worn.setDamageValue(12);
        helper.assertFalse(settings.allows(Candidate.of(worn, registries(helper))), "worn sword against {damage:0}");
        helper.assertTrue(settings.allows(
                Candidate.of(new ItemStack(Items.DIAMOND_SWORD), registries(helper))), "new sword against {damage:0}");
        helper.succeed();
    }

    /** Ids typed into the filter become contents: plain names, namespaced ids, and #tags; junk becomes nothing. */
    @GameTest(template = EMPTY)
    public static void typedIdsBecomeContents(GameTestHelper helper) {
        helper.assertValueEqual(Resource.ITEMS.parse("stone"), ContentId.item(Items.STONE), "item without a namespace");
        helper.assertValueEqual(Resource.ITEMS.parse(" minecraft:oak_log "), ContentId.item(Items.OAK_LOG),
                "item with spaces around");
        helper.assertValueEqual(Resource.ITEMS.parse("#minecraft:logs"),
                ContentId.tag(ContentId.Kind.ITEM, ResourceLocation.withDefaultNamespace("logs")), "item tag");

        helper.assertValueEqual(Resource.FLUIDS.parse("water"), ContentId.fluid(Fluids.WATER), "liquid");

        helper.assertTrue(Resource.FLUIDS.parse("stone") == null, "an item on the liquid tab");
        helper.assertTrue(Resource.GASES.parse("water") == null, "a liquid on the gas tab");
        helper.assertTrue(Resource.ITEMS.parse("#minecraft:no_such_tag") == null, "unknown tag");
        helper.assertTrue(Resource.ITEMS.parse("air") == null, "air");
        helper.succeed();
    }

    /** Saves with a slot filter and a whitelist flag load as a list of entries. */
    @GameTest(template = EMPTY)
    public static void oldSlotSavesLoadAsLists(GameTestHelper helper) {
        CompoundTag dirt = new CompoundTag();
        dirt.putString("kind", "item");
        dirt.putString("id", "minecraft:dirt");

        // Empty slots between the entries are skipped, and the repeated dirt is kept once.
        ListTag filter = new ListTag();
        // Empty compounds stand for empty slots in this save format and must be skipped, not
        // loaded as entries.
        filter.add(new CompoundTag());
        filter.add(dirt.copy());
        filter.add(new CompoundTag());
        filter.add(dirt.copy());

        CompoundTag items = new CompoundTag();
        items.put("filter", filter);
        // Whitelist false means every loaded entry becomes a blacklist entry.
        items.putBoolean("whitelist", false);

        CompoundTag north = new CompoundTag();
        north.put("items", items);
        CompoundTag saved = new CompoundTag();
        saved.put("north", north);

        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        CableBlockEntity cable = cable(helper, CENTER);
        cable.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertValueEqual(cable.side(Direction.NORTH).of(Resource.ITEMS).filter(),
                List.of(ListEntry.of(ContentId.item(Items.DIRT)).withBlacklist(true)), "filter entries");
        helper.succeed();
    }

    /** Energy faces have no rules, so rules found for them in a save are dropped. */
    @GameTest(template = EMPTY)
    public static void energyRulesInSavesAreDropped(GameTestHelper helper) {
        place(helper, CENTER, ModBlocks.UNIVERSAL_CABLE.get());
        CableBlockEntity original = cable(helper, CENTER);
        original.side(Direction.NORTH).of(Resource.ITEMS).addRule(ListEntry.of(ContentId.item(Items.DIRT)));
        CompoundTag saved = original.saveWithoutMetadata(helper.getLevel().registryAccess());

        // An energy section that carries the item section's rules.
        CompoundTag north = saved.getCompound("north");
        // The copy puts the item rules into the energy section, which has to drop them when
        // loading.
        north.put("energy", north.getCompound("items").copy());

        CableBlockEntity copy = new CableBlockEntity(original.getBlockPos(), original.getBlockState());
        copy.loadWithComponents(saved, helper.getLevel().registryAccess());
        helper.assertTrue(copy.side(Direction.NORTH).of(Resource.ENERGY).rules().isEmpty(),
                "energy should have no rules");
        helper.assertValueEqual(copy.side(Direction.NORTH).of(Resource.ITEMS).rules().size(), 1, "item rules");
        helper.succeed();
    }

    /** Placing a cable links it by its data: faces it disables stay unlinked, the neighbor's with them. */
    @GameTest(template = EMPTY)
    public static void placedCableRelinksOnceItsDataLoads(GameTestHelper helper) {
        BlockPos neighbor = new BlockPos(3, 1, 2);
        helper.setBlock(new BlockPos(1, 1, 2), Blocks.CHEST);
        place(helper, CENTER, ModBlocks.ITEM_CABLE.get());
        place(helper, neighbor, ModBlocks.ITEM_CABLE.get());
        cable(helper, CENTER).side(Direction.WEST).setDisabled(true);
        cable(helper, CENTER).side(Direction.EAST).setDisabled(true);

        // setPlacedBy runs again with the faces already disabled in the cable's data.
        BlockState state = helper.getBlockState(CENTER);
        // setPlacedBy is called with no placer, only the stack. The relinking must come from the
        // cable's own data, not from the player.
        state.getBlock().setPlacedBy(helper.getLevel(), helper.absolutePos(CENTER), state, null,
                new ItemStack(ModBlocks.ITEM_CABLE.get()));

        assertFace(helper, CENTER, Direction.WEST, CableBlock.Connection.NONE);
        assertFace(helper, CENTER, Direction.EAST, CableBlock.Connection.NONE);
        // The neighbour cable must mirror the disabled face and drop its own link back towards the
        // centre cable.
        assertFace(helper, neighbor, Direction.WEST, CableBlock.Connection.NONE);
        helper.succeed();
    }

    /** Filter entries of a pulling face put items into the slots they name. */
    @GameTest(template = EMPTY, timeoutTicks = 500)
    public static void cableEntriesPutItemsIntoTheSlotsTheyPick(GameTestHelper helper) {
        helper.setBlock(SOURCE, Blocks.CHEST);
        helper.setBlock(DESTINATION, Blocks.FURNACE);

        // Coal first and logs second: only the entries put the logs in the input and the coal in the
        // fuel.
        ChestBlockEntity chest = helper.getBlockEntity(SOURCE);
        chest.setItem(0, new ItemStack(Items.COAL, 2));
        chest.setItem(1, new ItemStack(Items.OAK_LOG, 4));

        placeRow(helper, ModBlocks.ITEM_CABLE.get());
        ResourceSettings items = cable(helper, FIRST_CABLE).side(Direction.WEST).of(Resource.ITEMS);
        items.addFilter(ListEntry.of(ContentId.item(Items.OAK_LOG)).withInto(SlotSet.of(0)));
        items.addFilter(ListEntry.of(ContentId.item(Items.COAL)).withInto(SlotSet.of(1)));
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        // Charcoal comes out only if the logs reached the input and the coal the fuel.
        helper.succeedWhen(() -> helper.assertTrue(
                ((AbstractFurnaceBlockEntity) helper.getBlockEntity(DESTINATION)).getItem(2).is(Items.CHARCOAL),
                "The furnace should make charcoal"));
    }

    /** Pulling faces of a universal cable take pushed energy; idle faces and item cables take none. */
    @GameTest(template = EMPTY)
    public static void pullFacesOfEnergyCablesTakePushedEnergy(GameTestHelper helper) {
        setUpChests(helper);
        placeRow(helper, ModBlocks.UNIVERSAL_CABLE.get());

        // A sneak-wrenched Pull face takes energy from whoever pushes at it.
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        ServerLevel level = helper.getLevel();
        IEnergyStorage pull = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                helper.absolutePos(FIRST_CABLE), Direction.WEST);
        // A pull face accepts energy, but with no destination it keeps none of the 100 offered.
        helper.assertTrue(pull != null && pull.canReceive(), "A Pull face should take pushed energy");
        helper.assertValueEqual(pull.receiveEnergy(100, false), 0,
                "energy taken with nowhere to send it");

        // An Idle face takes no energy.
        helper.assertTrue(level.getCapability(Capabilities.EnergyStorage.BLOCK,
                helper.absolutePos(LAST_CABLE), Direction.EAST) == null, "An Idle face should take nothing");

        // An item cable takes no energy at all.
        place(helper, CENTER.above(), ModBlocks.ITEM_CABLE.get());
        helper.assertTrue(level.getCapability(Capabilities.EnergyStorage.BLOCK,
                helper.absolutePos(CENTER.above()), Direction.UP) == null, "An item cable should take no energy");
        helper.succeed();
    }

    /** A cable links to a block that appears next to it later, even one set without neighbor updates. */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void cablesLinkToMachinesThatSetUpLater(GameTestHelper helper) {
        place(helper, FIRST_CABLE, ModBlocks.ITEM_CABLE.get());
        // Before the chest exists, the west face has nothing to link to.
        assertFace(helper, FIRST_CABLE, Direction.WEST, CableBlock.Connection.NONE);

        // These flags set the chest without neighbour updates. The cable must still notice the
        // chest later on its own, which is what succeedWhen waits for.
        helper.runAfterDelay(3, () -> helper.getLevel().setBlock(helper.absolutePos(SOURCE),
                Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE));

        helper.succeedWhen(() -> assertFace(helper, FIRST_CABLE, Direction.WEST, CableBlock.Connection.CONNECTED));
    }

    /** Filter entries that name slots take turns, so coal reaches the fuel while logs still wait. */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void slotsOfFilterEntriesTakeTurns(GameTestHelper helper) {
        helper.setBlock(SOURCE, Blocks.CHEST);
        helper.setBlock(DESTINATION, Blocks.FURNACE);
        ChestBlockEntity chest = helper.getBlockEntity(SOURCE);
        chest.setItem(0, new ItemStack(Items.OAK_LOG, 32));
        chest.setItem(1, new ItemStack(Items.COAL, 8));

        placeRow(helper, ModBlocks.ITEM_CABLE.get());
        ResourceSettings items = cable(helper, FIRST_CABLE).side(Direction.WEST).of(Resource.ITEMS);
        items.addFilter(ListEntry.of(ContentId.item(Items.OAK_LOG)).withInto(SlotSet.of(0)));
        items.addFilter(ListEntry.of(ContentId.item(Items.COAL)).withInto(SlotSet.of(1)));
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        // Both entries are served early, rather than the logs first and the coal only after them.
        helper.runAfterDelay(3 * CableUpgrade.NONE.minInterval() + 5, () -> {
            AbstractFurnaceBlockEntity furnace = helper.getBlockEntity(DESTINATION);
            // The logs may already have burned into charcoal, so either counts as the input having
            // been reached.
            helper.assertTrue(furnace.getItem(0).is(Items.OAK_LOG) || furnace.getItem(2).is(Items.CHARCOAL),
                    "Logs should reach the input");
            // The fuel may already be burning, so a shrinking stack of logs also shows that coal
            // arrived.
            helper.assertTrue(furnace.getItem(1).is(Items.COAL) || furnace.getItem(0).getCount() < 8,
                    "Coal should reach the fuel early");
            helper.succeed();
        });
    }

    /**
     * Items a destination refuses go back only into slots they may be put in, and are dropped
     * otherwise.
     */
    @GameTest(template = EMPTY)
    public static void refusedItemsGoBackOnlyWhereTheyMayBeTaken(GameTestHelper helper) {
        // The third slot takes nothing in, like a furnace's result.
        ItemStackHandler machine = new ItemStackHandler(3) {
            @Override
            public boolean isItemValid(int slot, net.minecraft.world.item.ItemStack stack) {
                // Slot 2 accepts nothing, like a furnace's result slot.
                return slot != 2;
            }
        };
        machine.setStackInSlot(2, new ItemStack(Items.CHARCOAL, 4));

        // A destination that accepts in simulation but refuses the real insert.
        ItemStackHandler fickle = new ItemStackHandler(1) {
            @Override
            public net.minecraft.world.item.ItemStack insertItem(int slot, net.minecraft.world.item.ItemStack stack, boolean simulate) {
                // A simulated insert reports that everything fits, but the real insert hands the
                // whole stack back. This forces the transfer down its path for items refused after
                // a successful simulation.
                return simulate ? net.minecraft.world.item.ItemStack.EMPTY : stack;
            }
        };

        List<ItemStack> dropped = new ArrayList<>();
        // The machine's third slot is the only one it may take from. Because isItemValid refuses
        // slot 2, refused charcoal cannot go back there and can only be dropped.
        int moved = ItemTransfer.moveItems(null, machine, candidate -> SlotSet.of(2),
                List.of(new ResourceTransfer.Destination<>(fickle)), 4, ResourceTransfer.Options.DEFAULT,
                registries(helper), candidate -> true, dropped::add);

        // None of it arrives, and since the result slot cannot take it back, all of it is dropped.
        helper.assertValueEqual(moved, 0, "items that arrived");
        helper.assertTrue(machine.getStackInSlot(0).isEmpty() && machine.getStackInSlot(1).isEmpty(),
                "Refused charcoal should not land in the machine's other slots");
        // All 4 charcoal must be dropped rather than lost.
        helper.assertValueEqual(dropped.stream().mapToInt(ItemStack::getCount).sum(), 4, "charcoal dropped");
        helper.succeed();
    }

    /** A pulling face takes only from the slots it names. */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void cableFacesTakeFromTheSlotsTheyPick(GameTestHelper helper) {
        // The face takes from the furnace's result slot only, so the logs in its input stay.
        helper.setBlock(SOURCE, Blocks.FURNACE);
        helper.setBlock(DESTINATION, Blocks.CHEST);

        AbstractFurnaceBlockEntity furnace = helper.getBlockEntity(SOURCE);
        furnace.setItem(0, new ItemStack(Items.OAK_LOG, 4));
        furnace.setItem(2, new ItemStack(Items.CHARCOAL, 4));

        placeRow(helper, ModBlocks.ITEM_CABLE.get());
        // Slot 2 is the furnace's result slot; the logs in slot 0 must stay where they are.
        cable(helper, FIRST_CABLE).side(Direction.WEST).of(Resource.ITEMS).setTakeFrom(SlotSet.of(2));
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(helper, DESTINATION, Items.CHARCOAL), 4, "charcoal taken from the result");
            helper.assertValueEqual(count(helper, DESTINATION, Items.OAK_LOG), 0, "logs taken from the input");
        });
    }

    /** An idle face puts what it receives into the slots it names. */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void idleFacesPutItemsIntoTheirSlots(GameTestHelper helper) {
        setUpChests(helper, new ItemStack(Items.COBBLESTONE, 8));
        placeRow(helper, ModBlocks.ITEM_CABLE.get());
        cable(helper, LAST_CABLE).side(Direction.EAST).of(Resource.ITEMS).setReceiveInto(SlotSet.range(9, 17));
        sneakWrench(helper, FIRST_CABLE, Direction.WEST);

        helper.succeedWhen(() -> {
            ChestBlockEntity chest = helper.getBlockEntity(DESTINATION);
            helper.assertValueEqual(count(helper, DESTINATION, Items.COBBLESTONE), 8, "cobblestone received");
            // The first nine slots are outside the named range.
            for (int slot = 0; slot < 9; slot++) {
                helper.assertTrue(chest.getItem(slot).isEmpty(), "Slot " + (slot + 1) + " should stay empty");
            }
        });
    }

    private static void setUpCauldrons(GameTestHelper helper, net.minecraft.world.level.block.Block cable) {
        helper.setBlock(SOURCE, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        helper.setBlock(DESTINATION, Blocks.CAULDRON);
        placeRow(helper, cable);
        // The advanced upgrade shortens the interval, so assertCauldronsUntouched waits for three
        // of these faster pulls.
        upgrade(helper, FIRST_CABLE, ModItems.ADVANCED_UPGRADE.get());
    }

    /** Checks, after three pulls' worth of ticks, that neither cauldron changed. */
    private static void assertCauldronsUntouched(GameTestHelper helper) {
        // Three pulls at the advanced interval give any wrong transfer time to show.
        helper.runAfterDelay(3 * CableUpgrade.ADVANCED.minInterval(), () -> {
            helper.assertBlockProperty(SOURCE, LayeredCauldronBlock.LEVEL, 3);
            helper.assertBlockPresent(Blocks.CAULDRON, DESTINATION);
            helper.succeed();
        });
    }

    /** A source chest holding the given stacks and an empty destination chest. */
    private static void setUpChests(GameTestHelper helper, ItemStack... startingItems) {
        helper.setBlock(SOURCE, Blocks.CHEST);
        helper.setBlock(DESTINATION, Blocks.CHEST);
        ChestBlockEntity chest = helper.getBlockEntity(SOURCE);
        // Stack i goes into slot i, so two stacks given here occupy two separate slots.
        for (int slot = 0; slot < startingItems.length; slot++) {
            chest.setItem(slot, startingItems[slot]);
        }
    }

    private static int count(GameTestHelper helper, BlockPos container, net.minecraft.world.item.Item item) {
        // Counting goes through the Container interface, so it works for chests, barrels and
        // furnaces alike.
        return ((Container) helper.getBlockEntity(container)).countItem(item);
    }

    private static CableBlockEntity cable(GameTestHelper helper, BlockPos pos) {
        return helper.getBlockEntity(pos);
    }

    private static void upgrade(GameTestHelper helper, BlockPos pos, Item item) {
        cable(helper, pos).upgradeSlot().setStackInSlot(0, new ItemStack(item));
    }

    private static void assertFace(GameTestHelper helper, BlockPos pos, Direction side, CableBlock.Connection expected) {
        helper.assertBlockProperty(pos, CableBlock.connection(side), expected);
    }

    private static ListEntry rule(ContentId content, int amount, ListEntry.Comparison comparison) {
        // This builds a plain entry with only a content, an amount and a comparison. Everything
        // else is left null, false or zero.
        return new ListEntry(content, null, false, amount, comparison, 0);
    }

    private static HolderLookup.Provider registries(GameTestHelper helper) {
        return helper.getLevel().registryAccess();
    }

    /** Pulls {@code counts}' worth of stone into a destination that only takes the given rules. */
    private static int moveStone(GameTestHelper helper, int[] counts, List<ListEntry> rules,
                                 ResourceTransfer.Options options) {
        // A three-slot destination.
        return moveStone(helper, counts, new ItemStackHandler(3), rules, options);
    }

    private static int moveStone(GameTestHelper helper, int[] counts, IItemHandler destination,
                                 List<ListEntry> rules, ResourceTransfer.Options options) {
        return moveStone(helper, counts, new ResourceTransfer.Destination<>(destination, rules), options);
    }

    private static int moveStone(GameTestHelper helper, int[] counts,
                                 ResourceTransfer.Destination<IItemHandler> destination,
                                 ResourceTransfer.Options options) {
        // Each count becomes a slot of its own, since slot layout decides what a batch can use.
        ItemStackHandler source = new ItemStackHandler(counts.length);
        for (int slot = 0; slot < counts.length; slot++) {
            source.setStackInSlot(slot, new ItemStack(Items.STONE, counts[slot]));
        }
        // The pull limit is 8 and every candidate is allowed. Spilled stacks are dropped silently,
        // since these calls only check the moved count.
        return ItemTransfer.moveItems(source, List.of(destination), STONE_PER_PULL, options,
                registries(helper), candidate -> true, stack -> {
        });
    }

    /** A tank of 3,000 mB of water that reports two tanks, both showing the same water. */
    private static IFluidHandler twoTanksOfWater() {
        FluidTank water = new FluidTank(4_000) {
            @Override
            public int getTanks() {
                // Both reported tanks show the same 3,000 mB of water, so a transfer working tank
                // by tank can count the water twice. With a 300 mB exact rule, tank by tank gives
                // 2 × 300 = 600, while gathering gives one batch of 300.
                return 2;
            }
        };
        water.fill(new FluidStack(Fluids.WATER, 3_000), IFluidHandler.FluidAction.EXECUTE);
        return water;
    }

    @GameTest(template = EMPTY)
    public static void everyItemCanBeCrafted(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        for (DeferredHolder<Item, ? extends Item> item : ModItems.ITEMS.getEntries()) {
            ResourceLocation id = item.getId();
            RecipeHolder<?> holder = level.getRecipeManager().byKey(id).orElse(null);
            // The check assumes every item's recipe shares the item's id and is shaped. Any other
            // kind of recipe fails here.
            if (!(holder != null && holder.value() instanceof ShapedRecipe recipe)) {
                throw new GameTestAssertException("No crafting recipe for " + id);
            }

            // Craft one's worth: fill the grid with each ingredient's first item, and the recipe
            // must accept it and hand out the very item it was written for.
            List<ItemStack> grid = recipe.getIngredients().stream()
                    .map(ingredient -> ingredient.isEmpty() ? ItemStack.EMPTY : ingredient.getItems()[0].copy())
                    .toList();
            // The grid must have the recipe's own width and height, or the shaped match would
            // compare the wrong cells.
            CraftingInput input = CraftingInput.of(recipe.getWidth(), recipe.getHeight(), grid);
            helper.assertTrue(recipe.matches(input, level), "The recipe for " + id + " does not take its own ingredients");
            helper.assertTrue(recipe.assemble(input, level.registryAccess()).is(item.get()), "The recipe for " + id + " makes something else");
        }
        helper.succeed();
    }

    /**
     * Five thousand cables, 25 columns of 200 that pull stone from barrels at the bottom into barrels
     * at the top, must keep the level's ticks short while moving, once idle, and after a change.
     */
    @GameTest(template = EMPTY, batch = "scale_cables", timeoutTicks = 1_200)
    public static void fiveThousandCablesStayLight(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        int layers = 200;

        // A barrel full of stone under each column and an empty one on top.
        List<BlockPos> blocks = new ArrayList<>();
        List<BlockPos> tops = new ArrayList<>();
        long started = System.nanoTime();
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                BlockPos source = new BlockPos(x, 1, z);
                helper.setBlock(source, Blocks.BARREL);
                BarrelBlockEntity barrel = helper.getBlockEntity(source);
                for (int slot = 0; slot < barrel.getContainerSize(); slot++) {
                    barrel.setItem(slot, new ItemStack(Items.STONE, 64));
                }

                // The top barrel sits just above the 200th cable layer. The cables fill y = 2 up
                // to y = 201, so the barrel is at y = 202.
                BlockPos top = new BlockPos(x, 2 + layers, z);
                helper.setBlock(top, Blocks.BARREL);
                blocks.add(source);
                blocks.add(top);
                tops.add(top);
            }
        }
        for (int layer = 0; layer < layers; layer++) {
            for (int x = 0; x < 5; x++) {
                for (int z = 0; z < 5; z++) {
                    BlockPos pos = new BlockPos(x, 2 + layer, z);
                    place(helper, pos, ModBlocks.ITEM_CABLE.get());
                    blocks.add(pos);
                }
            }
        }
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                BlockPos bottom = new BlockPos(x, 2, z);
                // Pull from the barrel below.
                sneakWrench(helper, bottom, Direction.DOWN);
                upgrade(helper, bottom, ModItems.ULTIMATE_UPGRADE.get());
            }
        }
        // This logs how long placing took; it is only for the log and is not asserted.
        LOGGER.info("Scale: placed {} cables in {} ms", layers * 25, (System.nanoTime() - started) / 1_000_000);

        double[] moving = new double[1];
        double[] idle = new double[1];
        double[] changed = new double[1];
        helper.startSequence()
                // Measure ten ticks while the stone moves.
                .thenIdle(10)
                .thenExecute(() -> {
                    // The mean of ten ticks while stone is moving.
                    moving[0] = levelMillis(level, 10, false);

                    // Then give the network time to move everything it can.
                })
                .thenIdle(40)
                .thenExecute(() -> {
                    // After 40 ticks to finish moving, the mean of the last 20 ticks is taken with
                    // the cables idle.
                    idle[0] = levelMillis(level, 20, false);

                    // A cable added beside a column makes the network walk again; the worst of the
                    // next ticks is measured.
                    place(helper, new BlockPos(5, 2 + layers / 2, 2), ModBlocks.ITEM_CABLE.get());
                    // The new cable is recorded so that it is removed with the rest.
                    blocks.add(new BlockPos(5, 2 + layers / 2, 2));
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    // The peak is used, not the mean, because only the ticks that walk the network
                    // again are expected to be slow.
                    changed[0] = levelMillis(level, 3, true);

                    int arrived = 0;
                    for (BlockPos top : tops) {
                        arrived += count(helper, top, Items.STONE);
                    }

                    // Empty the upgrade slots and containers first, so removing the blocks drops no items.
                    for (BlockPos pos : blocks) {
                        // Upgrades in cables and stone in barrels are cleared first. Removing the
                        // blocks while they still hold items would drop item entities into the
                        // test area.
                        BlockEntity block = helper.getBlockEntity(pos);
                        if (block instanceof CableBlockEntity cable) {
                            cable.upgradeSlot().setStackInSlot(0, ItemStack.EMPTY);
                        } else if (helper.getBlockEntity(pos) instanceof Container container) {
                            container.clearContent();
                        }
                    }
                    // Remove the blocks in the reverse order of placing.
                    for (int i = blocks.size() - 1; i >= 0; i--) {
                        helper.setBlock(blocks.get(i), Blocks.AIR);
                    }

                    LOGGER.info("Scale, 5000 cables: the level takes {} ms per tick while 25 cables pull,"
                                    + " {} ms once all is moved, {} ms at most after a change; {} stone arrived",
                            moving[0], idle[0], changed[0], arrived);
                    // Each of the 25 source barrels starts with all 27 slots full of 64 stone: 25
                    // × 27 × 64 = 43,200. The test therefore expects every stack to have reached
                    // the top barrels.
                    helper.assertValueEqual(arrived, 43200, "stone that reached the top");
                    helper.assertTrue(moving[0] < 10,
                            "The level should take under 10 ms per tick while 5000 cables move stone, not "
                                    + moving[0]);
                    helper.assertTrue(idle[0] < 2,
                            "The level should take under 2 ms per tick with 5000 idle cables, not " + idle[0]);
                    helper.assertTrue(changed[0] < 50,
                            "Walking a network of 5000 cables again should keep a tick under 50 ms, not "
                                    + changed[0]);
                })
                .thenSucceed();
    }

    /** Mean or peak milliseconds per tick of the level over the last given ticks. */
    private static double levelMillis(ServerLevel level, int ticks, boolean peak) {
        long[] times = level.getServer().getTickTime(level.dimension());
        int now = level.getServer().getTickCount();
        long sum = 0;
        long most = 0;
        for (int back = 1; back <= ticks; back++) {
            // The server keeps tick times in a ring buffer indexed by tick count, so floorMod
            // wraps back to its end. For example, with 100 entries at tick 5, going back 7 ticks
            // reads index 98.
            long time = times[Math.floorMod(now - back, times.length)];
            sum += time;
            most = Math.max(most, time);
        }
        // Tick times are stored in nanoseconds, so dividing by one million gives milliseconds. The
        // division happens after the sum is turned into a double, so fractions of a millisecond
        // are kept.
        return (peak ? most : sum / (double) ticks) / 1_000_000;
    }

    /** Places the row of cables between {@link #SOURCE} and {@link #DESTINATION}. */
    private static void placeRow(GameTestHelper helper, net.minecraft.world.level.block.Block cable) {
        for (int x = 1; x <= 3; x++) {
            place(helper, new BlockPos(x, 1, 2), cable);
        }
    }

    /**
     * Places a block and then updates its state from its neighbors' shapes, as placing it in the game
     * would.
     */
    private static void place(GameTestHelper helper, BlockPos pos, net.minecraft.world.level.block.Block block) {
        helper.setBlock(pos, block);
        // setBlock does not compute the placed block's state from its neighborhood.
        BlockPos absolute = helper.absolutePos(pos);
        // The level is written to directly, so the absolute position is used rather than the
        // structure-relative one.
        ServerLevel level = helper.getLevel();
        // The cable's connection properties are worked out from its neighbours' shapes. Without
        // this step, a cable set with setBlock would keep its default state and show no links.
        level.setBlock(absolute, Block.updateFromNeighbourShapes(level.getBlockState(absolute), level, absolute),
                Block.UPDATE_ALL);
    }

    /** Sneak right-clicks the given face of a block with a wrench. */
    private static void sneakWrench(GameTestHelper helper, BlockPos pos, Direction side) {
        // The test helper's methods take structure-relative coordinates; items react to physical ones.
        BlockPos absolute = helper.absolutePos(pos);
        // The hit point is moved 0.45 blocks from the centre towards the clicked side, so it lands
        // just inside that face. The cable uses the hit position to tell which face was wrenched.
        Vec3 hit = Vec3.atCenterOf(absolute).add(
                side.getStepX() * 0.45, side.getStepY() * 0.45, side.getStepZ() * 0.45);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WRENCH.get()));
        player.setShiftKeyDown(true);
        rightClick(helper, pos, player, new BlockHitResult(hit, side, absolute, false));
    }

    /** Right-clicks a block with the held item first, and uses the block only when the item passed. */
    static void rightClick(GameTestHelper helper, BlockPos pos, Player player, BlockHitResult hit) {
        // This mirrors the game's own order: the held item gets the click first, and the block is
        // used only if the item did not handle it. A wrench that consumes the click must not also
        // open or toggle the block.
        if (player.getMainHandItem().onItemUseFirst(
                new UseOnContext(player, InteractionHand.MAIN_HAND, hit)) == InteractionResult.PASS) {
            helper.useBlock(pos, player, hit);
        }
    }
}
