/*
 * Drives the tower blocks through the running game host: each test places towers with a server
 * player, ticks the server, and checks block states, capabilities, drops and menus. A static map
 * backs an energy capability registered on brewing stands, so a test that puts an EnergyStorage at
 * a position makes the towers see a machine there. JUnit builds a new instance per test, and each
 * instance takes the next ground spot from a static counter. Screen edits go out as
 * TowerEditPayloads from the client and are checked on the server block entity and in the menu's
 * view, and logOut disconnects the client after each test.
 */
package com.fenralia.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenralia.content.ModBlocks;
import com.fenralia.content.ModDataComponents;
import com.fenralia.content.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Host;

/** The tower jobs as the game reaches them, in an area around x = -2000. */
class TowerJobsTest {
    /** Machines that take energy, by position: a brewing stand there answers as one (an energy mod's block). */
    private static final Map<BlockPos, IEnergyStorage> MACHINES = new HashMap<>();
    /**
     * Counts the spots handed out so far; it is static so it survives the new instance made for
     * each test, and the post-increment in ground gives the first test x = -2000, the next -2048,
     * then -2096.
     */
    private static int areas;

    /**
     * The shared game host; level is its overworld, where every test builds.
     */
    private final Host host = Host.get();
    private final ServerLevel level = host.server.overworld();
    /** A fresh spot per test, 48 blocks apart, so no tower reaches another test's blocks. */
    private final BlockPos ground = new BlockPos(-2000 - 48 * areas++, 64, -2000);

    static {
        // The host is fetched before registering, so the game is set up when the capability event
        // is fired by hand below.
        Host.get();
        // The provider looks the position up in MACHINES, so a brewing stand with no entry answers
        // null and only stands a test has put a storage for act as machines; the side argument is
        // ignored, so a stored machine answers on every face.
        new RegisterCapabilitiesEvent().registerBlock(Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, entity, side) -> MACHINES.get(pos), Blocks.BREWING_STAND);
    }

    @AfterEach
    void logOut() {
        // Only a test that opened a menu or pressed a key has connected the client, so the others
        // have nothing to disconnect.
        if (Client.get().connected() != null) Client.get().disconnect();
    }

    /** A player two blocks north of the spot, looking south. */
    private ServerPlayer player() {
        // Two blocks north of the tower's lower half; with yaw 0 the player looks south, so towers
        // it places face north, toward it, as the tests assert.
        BlockPos at = ground.above().north(2);
        // A random UUID gives each test a distinct player although all share the name.
        ServerPlayer player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "towers"));
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // addNewPlayer puts the player into the level without a login; the client connects to it
        // only in open.
        level.addNewPlayer(player);
        return player;
    }

    /** The player places the block item on top of {@code under} (stone is put there first if it is air). */
    private BlockPos place(ServerPlayer player, ItemLike block, BlockPos under) {
        // Wraps the block in a one-item stack and places it through the stack overload.
        return place(player, new ItemStack(block), under);
    }

    private BlockPos place(ServerPlayer player, ItemStack item, BlockPos under) {
        // The stack is used on the top face of under, so a solid block must be there; the new
        // block lands at under.above(), which is returned whether or not the placement took.
        if (level.getBlockState(under).isAir()) level.setBlockAndUpdate(under, Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Uses the item as a right click on the top face of under would, with the player's main
        // hand holding it.
        item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(under.above()), Direction.UP, under, false)));
        return under.above();
    }

    /**
     * A hit at the block's centre on its north face, the side the test player stands on.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
    }

    private void tick(int ticks) {
        // Each pass runs one full server tick; 20 passes are one game second.
        for (int i = 0; i < ticks; i++) host.server.tickServer();
    }

    private List<ItemEntity> itemsAround(BlockPos pos, int radius) {
        // Only live item entities in the block's box grown by radius in every direction count;
        // radius 0 is just the block's own box.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(radius), ItemEntity::isAlive);
    }

    /**
     * Sums every slot holding the item, so an oversized stack counts in full: 100 cobblestone in
     * one slot gives 100.
     */
    private int count(IItemHandler handler, ItemLike item) {
        int count = 0;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (handler.getStackInSlot(slot).is(item.asItem())) count += handler.getStackInSlot(slot).getCount();
        }
        return count;
    }

    /** The local client plays the player and uses the block with an empty hand: the block's menu opens. */
    private <M> M open(ServerPlayer player, BlockPos pos, Class<M> menu) {
        // The client connects first, so the menu the server opens next reaches a client player.
        LocalPlayer local = Client.get().connect(player);
        // An empty hand makes the use go to useWithoutItem, the menu path.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        // The server opened the menu; checking the client player's containerMenu also checks the
        // menu was sent across.
        return assertInstanceOf(menu, local.containerMenu, "the client's menu");
    }

    /** The player uses a held lava bucket on the tower; true if the use was taken. */
    private boolean fillWithLava(ServerPlayer player, BlockPos tower) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LAVA_BUCKET));
        // Returns whether the block consumed the use, so a caller can keep filling until the tank
        // refuses a bucket.
        return level.getBlockState(tower).useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit(tower))
                .consumesAction();
    }

    private static void edit(TowerMenu menu, TowerMenu.Edit edit, int value) {
        // Sent from the client with the menu's container id; the clamping test shows an edit whose
        // id matches no open menu is dropped.
        PacketDistributor.sendToServer(new TowerEditPayload(menu.containerId, edit, value));
    }

    // ---- tower block

    @Test
    void towerStandsTwoHighAndBreakingEitherHalfDropsOneItemCarryingItsContents() {
        ServerPlayer player = player();
        // Placing on ground gives a tower two high: the lower half at ground.above(), the upper
        // one above it.
        BlockPos first = place(player, ModBlocks.COLLECTOR_TOWER.get(), ground);
        assertEquals(TowerBlock.Part.LOWER, level.getBlockState(first).getValue(TowerBlock.HALF));
        assertEquals(TowerBlock.Part.UPPER, level.getBlockState(first.above()).getValue(TowerBlock.HALF));
        assertEquals(Direction.NORTH, level.getBlockState(first).getValue(TowerBlock.FACING), "faces the placer");
        CollectorTowerBlockEntity tower = assertInstanceOf(CollectorTowerBlockEntity.class, level.getBlockEntity(first));
        // An upgrade and 100 cobblestone, more than a normal stack of 64, give the broken tower
        // something to carry.
        tower.upgradeSlot().insertItem(0, new ItemStack(ModItems.BASIC_TOWER_UPGRADE.get()), false);
        tower.buffer().insertItem(0, new ItemStack(Items.COBBLESTONE, 100), false);

        // The upper half is broken with drops on and the player as breaker; the lower half must go
        // with it.
        level.destroyBlock(first.above(), true, player, 512);
        assertTrue(level.getBlockState(first).isAir() && level.getBlockState(first.above()).isAir(), "both halves gone");
        List<ItemEntity> drops = itemsAround(first, 2);
        // One item entity within two blocks means the halves did not drop a tower each and the
        // contents did not spill loose.
        assertEquals(1, drops.size(), "one item: " + drops);
        ItemStack dropped = drops.get(0).getItem();
        assertEquals(ModBlocks.COLLECTOR_TOWER.get().asItem(), dropped.getItem());
        assertNotNull(dropped.get(ModDataComponents.STORED_ITEMS.get()), "contents ride the item");
        List<Component> tooltip = new ArrayList<>();
        // The tooltip is built from the item's stored component; the test expects two lines, one
        // of them showing the 100.
        dropped.getItem().appendHoverText(dropped, Item.TooltipContext.of(level.registryAccess()), tooltip, TooltipFlag.NORMAL);
        String shown = tooltip.stream().map(Component::getString).toList().toString();
        assertEquals(2, tooltip.size(), shown);
        assertTrue(shown.contains("100"), shown);
        // Discarded so it cannot be counted again around the second spot.
        drops.get(0).discard();

        // Placed again, the tower has them back; breaking its lower half takes the upper one too.
        BlockPos second = place(player, dropped, ground.east(3));
        // The dropped stack, component and all, is placed three blocks east, and its contents must
        // come back into the new block entity.
        CollectorTowerBlockEntity again = assertInstanceOf(CollectorTowerBlockEntity.class, level.getBlockEntity(second));
        assertEquals(100, again.buffer().getStackInSlot(0).getCount(), "buffer back");
        assertEquals(TowerUpgrade.BASIC, again.upgrade(), "upgrade back");
        // This time the lower half is broken, the other way round from the first break.
        level.destroyBlock(second, true, player, 512);
        assertTrue(level.getBlockState(second.above()).isAir(), "upper half gone with the lower");
        assertEquals(1, itemsAround(second, 2).size(), "one item");
    }

    // ---- energy tower

    @Test
    void energyTowerChargesAMachineInRangeWithWhatIsPushedIntoIt() {
        ServerPlayer player = player();
        BlockPos pos = place(player, ModBlocks.ENERGY_TOWER.get(), ground);
        // Two blocks east of the lower half, a spot the test expects the tower to reach.
        BlockPos machineAt = pos.east(2);
        // A capacity of 100,000 leaves room for all 5,000 pushed into the tower.
        EnergyStorage machine = new EnergyStorage(100_000);
        // The storage goes into MACHINES before the stand is set, so the capability lookup for
        // that spot already finds it.
        MACHINES.put(machineAt, machine);
        level.setBlockAndUpdate(machineAt, Blocks.BREWING_STAND.defaultBlockState());
        // The tower faces north, so its south side is the rear, where energy is offered.
        IEnergyStorage rear = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.SOUTH);
        assertEquals(5_000, rear.receiveEnergy(5_000, false), "pushed in at the rear");

        TowerMenu menu = open(player, pos, TowerMenu.class);
        // A SNAPSHOT edit is sent before ticking; afterwards the target count is read from the
        // view it leaves in the menu.
        edit(menu, TowerMenu.Edit.SNAPSHOT, 0);
        tick(20);
        assertEquals(5_000, machine.getEnergyStored(), "the machine got all of it");
        // A null side asks for the tower's storage without a face, and it must be drained to zero.
        assertEquals(0, level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, null).getEnergyStored());
        assertEquals(1, menu.view().getInt("count"), "one target listed in the screen");
    }

    // ---- collector tower

    @Test
    void collectorTakesItemsOfThePickedOriginsAndPushesThemIntoTheChestBehind() {
        ServerPlayer player = player();
        BlockPos pos = place(player, ModBlocks.COLLECTOR_TOWER.get(), ground);
        // A chest behind the north-facing tower, on its south side.
        level.setBlockAndUpdate(pos.south(), Blocks.CHEST.defaultBlockState());
        TowerMenu menu = open(player, pos, TowerMenu.class);
        // The sources edit carries a bit mask; with only the player bit set, the tower must take
        // player drops and leave the rest.
        edit(menu, TowerMenu.Edit.SOURCES, DropOrigin.Source.PLAYER.bit());

        // The test expects a stack tossed by a player to count as a player's drop.
        player.drop(new ItemStack(Items.DIAMOND, 3), false); // tossed: from a player
        level.setBlockAndUpdate(pos.east(2), Blocks.COBBLESTONE.defaultBlockState());
        // No breaker is passed, so this cobblestone drop is the system's, not a player's.
        level.destroyBlock(pos.east(2), true, null, 512); // broken: from the system
        // Eight blocks east and marked by hand as a player's drop, so only its distance can keep
        // the tower from taking it.
        ItemEntity far = new ItemEntity(level, pos.getX() + 8.5, pos.getY(), pos.getZ() + 0.5, new ItemStack(Items.DIAMOND));
        DropOrigin.mark(far, DropOrigin.Source.PLAYER);
        level.addFreshEntity(far);
        tick(20);

        IItemHandler chest = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.south(), null);
        assertEquals(3, count(chest, Items.DIAMOND), "the tossed diamonds reached the chest");
        assertEquals(0, count(chest, Items.COBBLESTONE), "the broken block's drop is not a player's");
        assertTrue(far.isAlive(), "out of range");
        // Radius 0: the cobblestone drop still lies in the broken block's own box.
        assertEquals(1, itemsAround(pos.east(2), 0).size(), "the cobblestone still lies there");
    }

    // ---- infernal tower

    @Test
    void infernalTowerFilledFromALavaBucketSmeltsAGroundItemIntoTheChestBelow() {
        ServerPlayer player = player();
        // The chest sits at ground, so the tower placed on top of it has the chest right below its
        // lower half.
        level.setBlockAndUpdate(ground, Blocks.CHEST.defaultBlockState());
        BlockPos pos = place(player, ModBlocks.INFERNAL_TOWER.get(), ground);
        // The bucket is used on the upper half here; later tests use it on the lower half, so both
        // halves take lava.
        assertTrue(fillWithLava(player, pos.above()), "the bucket is used on the upper half");
        assertTrue(player.getMainHandItem().is(Items.BUCKET), "the bucket was emptied");

        // A log one block east of the tower's lower half.
        ItemEntity log = new ItemEntity(level, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, new ItemStack(Items.OAK_LOG));
        level.addFreshEntity(log);
        // 120 ticks, six game seconds, before the log must be gone.
        tick(120);
        assertTrue(!log.isAlive(), "the log was smelted");
        IItemHandler chest = level.getCapability(Capabilities.ItemHandler.BLOCK, ground, null);
        assertEquals(1, count(chest, Items.CHARCOAL), "charcoal pushed into the chest below");
    }

    @Test
    void infernalTowerInBlastModeSmeltsRawIronAndLeavesLogsAlone() {
        ServerPlayer player = player();
        level.setBlockAndUpdate(ground, Blocks.CHEST.defaultBlockState());
        BlockPos pos = place(player, ModBlocks.INFERNAL_TOWER.get(), ground);
        assertTrue(fillWithLava(player, pos.above()));
        // The mode edit carries the enum's ordinal, so BLAST travels as a number.
        edit(open(player, pos, TowerMenu.class), TowerMenu.Edit.MODE, InfernalTowerBlockEntity.Mode.BLAST.ordinal());

        ItemEntity iron = new ItemEntity(level, pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, new ItemStack(Items.RAW_IRON));
        // The log lies one block west, the iron one block east, so both sit at the same distance
        // from the tower.
        ItemEntity log = new ItemEntity(level, pos.getX() - 0.5, pos.getY(), pos.getZ() + 0.5, new ItemStack(Items.OAK_LOG));
        level.addFreshEntity(iron);
        level.addFreshEntity(log);
        tick(120);
        assertTrue(!iron.isAlive(), "the raw iron was smelted");
        IItemHandler chest = level.getCapability(Capabilities.ItemHandler.BLOCK, ground, null);
        assertEquals(1, count(chest, Items.IRON_INGOT), "an iron ingot pushed into the chest below");
        // The log must still be a live oak log, untouched by blast mode.
        assertTrue(log.isAlive() && log.getItem().is(Items.OAK_LOG), "no blasting recipe takes logs");
        assertEquals(0, count(chest, Items.CHARCOAL));
    }

    // ---- infernal pedestal

    @Test
    void pedestalFacesThePlacerOpensItsMenuAndItsBackPortOnlyTakesWhatATowerSmelts() {
        ServerPlayer player = player();
        // The tower at ground and the pedestal one block east of it, both placed by the player.
        place(player, ModBlocks.INFERNAL_TOWER.get(), ground);
        BlockPos pos = place(player, ModBlocks.INFERNAL_PEDESTAL.get(), ground.east());
        assertEquals(Direction.NORTH, level.getBlockState(pos).getValue(InfernalPedestalBlock.FACING), "faces the placer");
        tick(1);
        open(player, pos, PedestalMenu.class);

        // The pedestal faces north, so north is its front and the port answers only at the back,
        // south.
        assertNull(level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH), "no port at the front");
        IItemHandler port = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.SOUTH);
        // insertItem returns what it refused: the one cobblestone comes back whole.
        assertEquals(1, port.insertItem(0, new ItemStack(Items.COBBLESTONE), false).getCount(), "nothing smelts stone");
        assertTrue(port.insertItem(0, new ItemStack(Items.OAK_LOG, 5), false).isEmpty(), "logs go in");
        // extractItem returns empty, so the port only takes in and the five logs stay in slot 0.
        assertTrue(port.extractItem(0, 5, false).isEmpty(), "nothing comes out");
        assertEquals(5, port.getStackInSlot(0).getCount());
    }

    // ---- tower screen and payloads

    @Test
    void anEditFromTheScreenReachesTheTowerAndItsViewComesBack() {
        ServerPlayer player = player();
        BlockPos pos = place(player, ModBlocks.COLLECTOR_TOWER.get(), ground);
        CollectorTowerBlockEntity tower = (CollectorTowerBlockEntity) level.getBlockEntity(pos);
        TowerMenu menu = open(player, pos, TowerMenu.class);
        // The first view arrives with the menu opening, before any edit.
        assertTrue(menu.view().getBoolean("enabled"), "the first view arrived");

        // RANGE_X sets index 0 of the tower's range array; TOGGLE flips enabled, so the tower, on
        // as placed, turns off.
        edit(menu, TowerMenu.Edit.RANGE_X, 2);
        edit(menu, TowerMenu.Edit.TOGGLE, 0);
        // Read straight after sending, with no tick between, both on the block entity and in the
        // menu's view.
        assertEquals(2, tower.range(0));
        assertTrue(!tower.enabled());
        assertEquals(2, menu.view().getIntArray("range")[0], "the view shows the new range");
        assertTrue(!menu.view().getBoolean("enabled"), "the view shows it off");
    }

    // ---- rules the jobs rest on

    @Test
    void breakingKeepsOnlyContainerSafeStacksOnTheItemAndDropsTheRestLoose() {
        ServerPlayer player = player();
        BlockPos pos = place(player, ModBlocks.COLLECTOR_TOWER.get(), ground);
        CollectorTowerBlockEntity tower = (CollectorTowerBlockEntity) level.getBlockEntity(pos);
        // 70 towers, over a normal stack, each carrying a stored tag with a Lava entry; such
        // stacks must not ride inside another tower's stored contents.
        ItemStack full = new ItemStack(ModBlocks.COLLECTOR_TOWER.get(), 70); // towers that carry contents
        CompoundTag stored = new CompoundTag();
        stored.putInt("Lava", 5);
        full.set(ModDataComponents.STORED_ITEMS.get(), CustomData.of(stored));
        tower.buffer().insertItem(0, new ItemStack(Items.COBBLESTONE, 100), false);
        tower.buffer().insertItem(1, full, false);

        level.destroyBlock(pos, true, player, 512);
        List<Integer> loose = new ArrayList<>();
        ItemStack kept = ItemStack.EMPTY;
        for (ItemEntity item : itemsAround(pos, 2)) {
            // The kept tower is the drop whose stored tag holds an Items list; every other drop
            // counts as loose, so the 70 towers may come out in one or several entities.
            if (item.getItem().has(ModDataComponents.STORED_ITEMS) && item.getItem().get(ModDataComponents.STORED_ITEMS.get())
                    .copyTag().contains("Items")) kept = item.getItem();
            else loose.add(item.getItem().getCount());
        }
        // The loose counts must add to 70 whatever their split.
        assertEquals(70, loose.stream().mapToInt(Integer::intValue).sum(), "the towers inside drop loose: " + loose);
        assertEquals(1, kept.getCount(), "the broken tower");
        // BigStacks.list reads the kept tower's Items list; one entry, the cobblestone, shows the
        // inner towers were left out.
        assertEquals(1, BigStacks.list(kept.get(ModDataComponents.STORED_ITEMS.get()).copyTag(), "Items").size(),
                "only the cobblestone rides it");
    }

    @Test
    void creativeBreakOfTheUpperHalfDropsTheKeptTowerOnceAndClearsTheBase() {
        ServerPlayer player = player();
        // Creative mode, so the break below passes no player loot of its own.
        player.setCreative(true);
        BlockPos pos = place(player, ModBlocks.ENERGY_TOWER.get(), ground);
        ((TowerBlockEntity) level.getBlockEntity(pos)).upgradeSlot()
                .insertItem(0, new ItemStack(ModItems.ADVANCED_TOWER_UPGRADE.get()), false);
        BlockPos upper = pos.above();
        // What the game mode does for a creative player's break: playerWillDestroy, then the block goes without loot.
        BlockState state = level.getBlockState(upper);
        // playerWillDestroy runs before the removal, as the existing comment describes;
        // removeBlock with false sets air without drops, so any item must come from
        // playerWillDestroy.
        state.getBlock().playerWillDestroy(level, upper, state, player);
        level.removeBlock(upper, false);

        assertTrue(level.getBlockState(pos).isAir() && level.getBlockState(upper).isAir(), "both halves gone");
        List<ItemEntity> drops = itemsAround(pos, 2);
        // Exactly one item although both halves are gone.
        assertEquals(1, drops.size(), "dropped once: " + drops);
        assertTrue(drops.get(0).getItem().get(ModDataComponents.STORED_ITEMS.get()).copyTag().contains("Upgrade"));
    }

    @Test
    void energyTowerDrawsFromTheBlockOnTopAndNeverChargesIt() {
        ServerPlayer player = player();
        BlockPos pos = place(player, ModBlocks.ENERGY_TOWER.get(), ground);
        // Capacity, receive limit and extract limit of 10,000 each, with 3,000 stored at the
        // start.
        EnergyStorage source = new EnergyStorage(10_000, 10_000, 10_000, 3_000);
        EnergyStorage machine = new EnergyStorage(100_000);
        // Two above the lower half is the block on top of the upper half.
        MACHINES.put(pos.above(2), source);
        // Three blocks west of the lower half, a machine to charge.
        MACHINES.put(pos.west(3), machine);
        level.setBlockAndUpdate(pos.above(2), Blocks.BREWING_STAND.defaultBlockState());
        level.setBlockAndUpdate(pos.west(3), Blocks.BREWING_STAND.defaultBlockState());

        TowerMenu menu = open(player, pos, TowerMenu.class);
        edit(menu, TowerMenu.Edit.SNAPSHOT, 0);
        tick(20);
        // All 3,000 leave the top and land in the machine, none going back into the top.
        assertEquals(0, source.getEnergyStored(), "drawn from the top");
        assertEquals(3_000, machine.getEnergyStored(), "and given to the machine");
        // One target, the machine: the top is drawn from but not counted.
        assertEquals(1, menu.view().getInt("count"), "the top is not a target");
    }

    @Test
    void infernalTankTakesOnlyLavaAndEmptiesLavaContainersPutInItsMenu() {
        ServerPlayer player = player();
        BlockPos pos = place(player, ModBlocks.INFERNAL_TOWER.get(), ground);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        // A water bucket is passed on to the block's default interaction, so the tank takes none.
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, level.getBlockState(pos)
                .useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit(pos)), "water is refused");
        assertTrue(player.getMainHandItem().is(Items.WATER_BUCKET), "the bucket stays full");

        // client is the client-side menu; menu below is the server's copy of the same container.
        TowerMenu client = open(player, pos, TowerMenu.class);
        player.getInventory().setItem(0, new ItemStack(Items.LAVA_BUCKET));
        TowerMenu menu = (TowerMenu) player.containerMenu;
        // Quick-moving the lava bucket hands it to the menu, which the test expects to empty into
        // the tank within 20 ticks.
        menu.quickMoveStack(player, 27); // shift-click the hotbar's first slot
        tick(20);
        // 1,000 millibuckets, one bucket of lava, in the tank.
        assertEquals(1_000, level.getCapability(Capabilities.FluidHandler.BLOCK, pos, null).getFluidInTank(0).getAmount());
        // Slot 38 of the menu is where the test expects the emptied bucket.
        assertTrue(menu.slots.get(38).getItem().is(Items.BUCKET), "the empty bucket comes out");
        // The client menu's view carries the lava amount after the ticks.
        assertEquals(1_000, client.view().getInt("lava"), "the screen shows the lava");
    }

    @Test
    void collectorLeavesTheItemsAWorkingInfernalTowerWillSmelt() {
        ServerPlayer player = player();
        BlockPos infernal = place(player, ModBlocks.INFERNAL_TOWER.get(), ground);
        // The collector three blocks east, placed after the infernal tower.
        BlockPos collector = place(player, ModBlocks.COLLECTOR_TOWER.get(), ground.east(3));
        // Filled through the lower half, with two ticks run before any item lands.
        fillWithLava(player, infernal);
        tick(2);
        level.addFreshEntity(new ItemEntity(level, infernal.getX() + 1.5, infernal.getY(), infernal.getZ() + 0.5,
                new ItemStack(Items.OAK_LOG)));
        // The cobblestone lies one block further south than the log; the test expects the
        // collector to take it.
        level.addFreshEntity(new ItemEntity(level, infernal.getX() + 1.5, infernal.getY(), infernal.getZ() + 1.5,
                new ItemStack(Items.COBBLESTONE)));
        tick(120);
        CollectorTowerBlockEntity tower = (CollectorTowerBlockEntity) level.getBlockEntity(collector);
        assertEquals(0, count(tower.buffer(), Items.OAK_LOG), "the log was left to the infernal tower");
        assertEquals(1, count(tower.buffer(), Items.COBBLESTONE), "what it can't smelt is collected");
        // No chest sits below the infernal tower, so the charcoal stays in its own results.
        assertEquals(1, count(((InfernalTowerBlockEntity) level.getBlockEntity(infernal)).results(), Items.CHARCOAL));
    }

    @Test
    void infernalTowerSmeltsThePedestalsItemsIntoItsResults() {
        ServerPlayer player = player();
        BlockPos tower = place(player, ModBlocks.INFERNAL_TOWER.get(), ground);
        BlockPos pos = place(player, ModBlocks.INFERNAL_PEDESTAL.get(), ground.east());
        fillWithLava(player, tower);
        tick(1);
        // Two logs go in through the pedestal's capability with no side.
        level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null).insertItem(0, new ItemStack(Items.OAK_LOG, 2), false);
        InfernalPedestalBlockEntity pedestal = (InfernalPedestalBlockEntity) level.getBlockEntity(pos);
        tick(40);
        // After 40 ticks the pedestal reports WORKING and its block state shows ACTIVE.
        assertEquals(InfernalPedestalBlockEntity.State.WORKING, pedestal.state());
        assertTrue(level.getBlockState(pos).getValue(InfernalPedestalBlock.ACTIVE), "shown active while worked");
        // Another 200 ticks for both logs to be smelted into the tower's results.
        tick(200);
        assertTrue(pedestal.input().isEmpty(), "both logs smelted");
        assertEquals(2, count(((InfernalTowerBlockEntity) level.getBlockEntity(tower)).results(), Items.CHARCOAL));
    }

    @Test
    void aBulkPedestalBatchIsHeldToHalfATankOfLava() {
        ServerPlayer player = player();
        BlockPos tower = place(player, ModBlocks.INFERNAL_TOWER.get(), ground);
        BlockPos pos = place(player, ModBlocks.INFERNAL_PEDESTAL.get(), ground.east());
        while (fillWithLava(player, tower)) tick(1);
        // The loop above used lava buckets one tick apart until the tank refused one, so the tank
        // is full when the BULK edit is sent.
        edit(open(player, tower, TowerMenu.class), TowerMenu.Edit.BULK, 0);
        tick(1);
        level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null).insertItem(0, new ItemStack(Items.OAK_LOG, 64), false);
        tick(40);
        // writeView fills a tag the way the screen gets its view, and batch is read from it.
        CompoundTag view = new CompoundTag();
        ((InfernalPedestalBlockEntity) level.getBlockEntity(pos)).writeView(view);
        InfernalTowerBlockEntity infernal = (InfernalTowerBlockEntity) level.getBlockEntity(tower);
        // The lava one log costs in bulk mode: the per-item lava times the bulk factor.
        int perItem = TowerConfig.lavaPerItem() * TowerConfig.bulkLava();
        // Integer division floors: were capacity 8,000 and perItem 400, the batch would be 8,000 /
        // 800 = 10 of the 64 logs.
        assertEquals(infernal.capacity() / (2 * perItem), view.getInt("batch"), "as many logs as half the tank pays for");
    }

    @Test
    void screenEditsAreClampedToTheLimitsAndStaleOrUnknownEditsAreDropped() {
        ServerPlayer player = player();
        BlockPos pos = place(player, ModBlocks.COLLECTOR_TOWER.get(), ground);
        TowerBlockEntity tower = (TowerBlockEntity) level.getBlockEntity(pos);
        TowerMenu menu = open(player, pos, TowerMenu.class);
        // RANGE_Y sets index 1 of the range array; 100 is past the limit, so it is held at
        // rangeLimit().
        edit(menu, TowerMenu.Edit.RANGE_Y, 100);
        // A negative speed is raised to 1.
        edit(menu, TowerMenu.Edit.SPEED, -5);
        assertEquals(tower.rangeLimit(), tower.range(1), "range held at the upgrade's limit");
        assertEquals(1, tower.speed(), "speed at least 1");
        // A container id one past the open menu's matches no menu on the server.
        PacketDistributor.sendToServer(new TowerEditPayload(menu.containerId + 1, TowerMenu.Edit.TOGGLE, 0));
        // An edit number that names no edit.
        PacketDistributor.sendToServer(new TowerEditPayload(menu.containerId, 99, 0));
        // Twenty blocks east of the tower, out of reach for the last toggle.
        player.moveTo(pos.getX() + 20, pos.getY(), pos.getZ());
        edit(menu, TowerMenu.Edit.TOGGLE, 0);
        // All three toggles were dropped, so the tower is still on as placed.
        assertTrue(tower.enabled(), "no edit for another menu, an unknown edit, or from afar");
    }

    @Test
    void anOversizedBufferStackIsHandedOutOneFullStackAtATime() {
        ServerPlayer player = player();
        BlockPos pos = place(player, ModBlocks.COLLECTOR_TOWER.get(), ground);
        ((CollectorTowerBlockEntity) level.getBlockEntity(pos)).buffer().insertItem(0, new ItemStack(Items.COBBLESTONE, 100), false);
        // The buffer holds 100 cobblestone in its first slot, more than a stack of 64.
        open(player, pos, TowerMenu.class);
        TowerMenu menu = (TowerMenu) player.containerMenu;
        // The swap hands out one full stack of 64 and leaves 100 - 64 = 36 in the slot.
        menu.clicked(37, 0, ClickType.SWAP, player); // number key 1 over the first buffer slot
        assertEquals(64, player.getInventory().getItem(0).getCount(), "one full stack to the hotbar");
        assertEquals(36, menu.slots.get(37).getItem().getCount(), "the rest stays");
        player.getInventory().setItem(0, ItemStack.EMPTY);
        // Hotbar cleared and the slot reset to 100 for the second case.
        menu.slots.get(37).set(new ItemStack(Items.COBBLESTONE, 100));
        // Carrying dirt while clicking the big stack: a plain pickup click would swap them, and
        // the test expects no swap.
        menu.setCarried(new ItemStack(Items.DIRT));
        menu.clicked(37, 0, ClickType.PICKUP, player);
        assertEquals(100, menu.slots.get(37).getItem().getCount(), "no swap with a carried other item");
        assertTrue(menu.getCarried().is(Items.DIRT));
    }
}
