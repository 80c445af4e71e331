/*
 * Game tests drive the wireless pad system end to end on a live server level. A test places
 * barrels, furnaces or other blocks, creates channels in the server-wide ChannelData through
 * channel(), and installs pads with PadStore.install using configs built by sending() or
 * receiving(). It then asserts at once, or lets ticks pass through succeedWhen, runAfterDelay or a
 * GameTestSequence until the network has moved items. ChannelData and its pad directory belong to
 * the server, so their state outlives a single test; tests use fresh random UUIDs and look pads up
 * by id rather than expecting an empty directory. Other tests check logic that needs no world
 * tick: slot text parsing, payload codecs, saves, and the even sharing of energy, where the nested
 * JouleStorage models a machine that keeps its energy in Joules.
 */
package com.fenralia.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import com.fenralia.cable.CablePullTimesPayload;
import com.fenralia.cable.CableSideEditPayload;
import com.fenralia.cable.CableSideEntryPayload;
import com.fenralia.cable.CableSideMenu;
import com.fenralia.cable.CableSideSyncPayload;
import com.fenralia.cable.ContentId;
import com.fenralia.cable.ListEntry;
import com.fenralia.cable.Resource;
import com.fenralia.cable.SlotSet;
import com.fenralia.content.ModDataComponents;
import com.fenralia.content.ModItems;
import com.fenralia.wireless.Channel;
import com.fenralia.wireless.ChannelAccess;
import com.fenralia.wireless.ChannelActionPayload;
import com.fenralia.wireless.ChannelData;
import com.fenralia.wireless.ChannelListPayload;
import com.fenralia.wireless.ChannelPermission;
import com.fenralia.wireless.ChannelRef;
import com.fenralia.wireless.ChannelRole;
import com.fenralia.wireless.ChannelView;
import com.fenralia.wireless.NetworkSummaryPayload;
import com.fenralia.wireless.NetworkUsagePayload;
import com.fenralia.wireless.Pad;
import com.fenralia.wireless.PadClickPayload;
import com.fenralia.wireless.PadConfig;
import com.fenralia.wireless.PadEditPayload;
import com.fenralia.wireless.PadEntry;
import com.fenralia.wireless.PadInfo;
import com.fenralia.wireless.PadInfoPayload;
import com.fenralia.wireless.PadLink;
import com.fenralia.wireless.PadMenu;
import com.fenralia.wireless.PadPos;
import com.fenralia.wireless.PadSettings;
import com.fenralia.wireless.PadStatus;
import com.fenralia.wireless.PadStatusPayload;
import com.fenralia.wireless.PadStore;
import com.fenralia.wireless.PadSummary;
import com.fenralia.wireless.PadTarget;
import com.fenralia.wireless.Pads;
import com.fenralia.wireless.ToolMessagePayload;
import com.fenralia.wireless.WirelessNetwork;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.slf4j.Logger;

@GameTestHolder("fenralia")
@PrefixGameTestTemplate(false)
public final class WirelessGameTests {
    /**
     * The structure template every test runs in. Tests build their own blocks in it with
     * helper.setBlock, so positions such as CENTER are relative to this structure and must go
     * through pad() or helper.absolutePos before reaching PadStore.
     */
    private static final String EMPTY = "gametest/empty";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The test-relative spot where single-machine tests put their block. Pad positions and
     * item-entity checks around it are turned into world coordinates through the helper.
     */
    private static final BlockPos CENTER = new BlockPos(2, 1, 2);
    /** Layers of 5 by 5 barrels in the scale test. */
    private static final int SCALE_LAYERS = 200;

    /**
     * The class holds only static test methods and helpers, so it is never instantiated.
     */
    private WirelessGameTests() {
    }

    @GameTest(template = EMPTY)
    public static void aMachineHoldsOnePadThatALeftClickTakesOff(GameTestHelper helper) {
        // A block takes one pad on any of its sides, and a left-click brings it back
        // into the clicker's inventory rather than dropping it.
        helper.setBlock(CENTER, Blocks.CHEST);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Two pads in hand make the count meaningful. The first placement leaves 1, and each
        // refused placement that follows must keep it at 1 rather than dropping it to 0.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETWORK_PAD.get(), 2));

        PadPos at = pad(helper, CENTER, Direction.NORTH);
        use(helper, player, at);
        helper.assertTrue(PadStore.get(helper.getLevel(), at) != null, "The pad should be on the chest");
        helper.assertTrue(player.getMainHandItem().getCount() == 1,
            "Putting a pad on should use one");
        helper.assertBlockPresent(Blocks.CHEST, CENTER);

        // A chest already holds one pad, whatever side it goes on.
        use(helper, player, at);
        // After the same face is tried again, the east face is tried too. This checks both a
        // duplicate on one side and a second pad on another side while the hand holds its one
        // remaining pad.
        use(helper, player, pad(helper, CENTER, Direction.EAST));
        helper.assertTrue(player.getMainHandItem().getCount() == 1,
            "A machine holds one pad, on any side");
        helper.assertTrue(PadStore.get(helper.getLevel(), pad(helper, CENTER, Direction.EAST)) == null,
            "The second pad should not go on");

        // Pads.click takes a ServerPlayer, so a fake server player is made here instead of reusing
        // the mock player. A new random profile gives a player with an empty inventory, so a count
        // of 1 can only be the pad just taken off.
        ServerPlayer clicker = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "clicker"));
        // Puts the clicker in the middle of the block north of the chest, in front of the north
        // face the pad sits on.
        clicker.moveTo(Vec3.atCenterOf(helper.absolutePos(CENTER.north())));
        // The true flag is the left-click case this test checks. The pad must come off and go
        // straight into the clicker's inventory, and the chest must stay where it is.
        Pads.click(clicker, at, true);
        helper.assertTrue(PadStore.get(helper.getLevel(), at) == null, "A left-click should take the pad off");
        helper.assertTrue(clicker.getInventory().countItem(ModItems.NETWORK_PAD.get()) == 1,
            "The pad should go to the player who clicked");
        helper.assertBlockPresent(Blocks.CHEST, CENTER);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void padsOnlyGoWhereTheyReachSomething(GameTestHelper helper) {
        // A bare stone block gives the pad nothing to connect to. The placement on its top face
        // must be refused, and the single pad must stay in hand.
        helper.setBlock(CENTER, Blocks.STONE);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETWORK_PAD.get()));
        PadPos at = pad(helper, CENTER, Direction.UP);
        use(helper, player, at);
        helper.assertTrue(PadStore.get(helper.getLevel(), at) == null,
            "Stone has nothing a pad could reach");
        helper.assertTrue(player.getMainHandItem().getCount() == 1, "The pad should stay in hand");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void padComesOffWhenItsMachineIsGone(GameTestHelper helper) {
        helper.setBlock(CENTER, Blocks.BARREL);
        PadPos at = pad(helper, CENTER, Direction.EAST);
        // Installs directly through PadStore, bypassing the item, with an empty config. The host
        // block passed here is what host() later reports, as the save test checks.
        PadStore.install(helper.getLevel(), at, Blocks.BARREL, PadConfig.EMPTY);
        // Swapping the barrel for stone leaves the pad with no machine. Removal happens on a later
        // tick, so the check below waits in succeedWhen instead of asserting at once.
        helper.setBlock(CENTER, Blocks.STONE);

        helper.succeedWhen(() -> {
            helper.assertTrue(PadStore.get(helper.getLevel(), at) == null, "The pad should come off");
            // The dropped pad item is looked for within 1.5 blocks of the block east of the
            // barrel, which is the side the pad was on.
            helper.assertItemEntityPresent(ModItems.NETWORK_PAD.get(), CENTER.east(), 1.5);
        });
    }

    @GameTest(template = EMPTY)
    public static void padsKeepEverythingThroughASave(GameTestHelper helper) {
        // The whole config - settings, filters, ids and names - should survive a round
        // trip through the chunk's saved data.
        helper.setBlock(CENTER, Blocks.BARREL);
        PadPos at = pad(helper, CENTER, Direction.DOWN);

        // These settings are built detached, with an empty runnable, and reach the pad only as the
        // tag returned by save(). Nothing here needs to react when they change.
        PadSettings settings = new PadSettings(() -> { });
        settings.setSends(Resource.ITEMS, true);
        settings.setReceives(Resource.ITEMS, true);
        settings.setReceives(Resource.FLUIDS, true);
        settings.of(Resource.ITEMS).setAmount(16);
        // A pad, a network and a group at once.
        UUID otherNetwork = UUID.randomUUID();
        // A Set is used so that the loaded targets compare equal whatever order they are stored
        // in. One target of each kind (pad, network, group) is included so that every kind goes
        // through the save.
        Set<PadTarget> targets = Set.of(
            PadTarget.pad(UUID.randomUUID()), PadTarget.network(otherNetwork), PadTarget.group(otherNetwork, "Furnaces"));
        targets.forEach(target -> settings.addTarget(Resource.ITEMS, target));
        settings.addSource(Resource.FLUIDS, PadTarget.group(otherNetwork, "Pumps"));
        settings.setSendsToOwn(Resource.ITEMS, false);
        // The whole filter entry, with its target and slots.
        PadTarget vault = PadTarget.pad(UUID.randomUUID());
        // SlotSet values are zero-based and ranges are inclusive. of(4) is the fifth slot and
        // range(0, 2) is the first three slots, the same mapping slotsReadAsPlayersTypeThem checks
        // for typed text.
        settings.of(Resource.ITEMS).addFilter(ListEntry.of(ContentId.item(Items.GOLD_INGOT))
            .withTo(vault).withFrom(SlotSet.of(4)).withInto(SlotSet.range(0, 2)));
        settings.of(Resource.ITEMS).setTakeFrom(SlotSet.range(3, 8));
        settings.of(Resource.ITEMS).setSendInto(SlotSet.of(0, 2));
        settings.of(Resource.ITEMS).setReceiveInto(SlotSet.of(1));
        // Skip marks are kept apart from the target and source sets. The group marked broken is
        // skipped without ever being added as a target, and the check below expects exactly that
        // set back.
        PadTarget broken = PadTarget.group(otherNetwork, "Broken");
        PadTarget noisy = PadTarget.pad(UUID.randomUUID());
        settings.setTargetSkipped(Resource.ITEMS, broken, true);
        settings.setSourceSkipped(Resource.FLUIDS, noisy, true);

        PadLink link = new PadLink(UUID.randomUUID(), UUID.randomUUID());
        // PadConfig takes the name, the optional link and the settings tag. install returns the
        // live pad, whose id the loaded copy must keep.
        Pad pad = PadStore.install(helper.getLevel(), at, Blocks.BARREL,
            new PadConfig("Smelter", Optional.of(link), settings.save()));

        // Written and read back through the chunk's pad store serializer.
        LevelChunk chunk = helper.getLevel().getChunkAt(at.pos());
        // read() needs both the chunk holding the pads and the tag, so the barrel's chunk is
        // fetched first. requireNonNull makes a null write result fail here instead of inside
        // read(). The loaded store is then looked up by the same PadPos.
        ListTag saved = Objects.requireNonNull(PadStore.SERIALIZER.write(
            PadStore.of(helper.getLevel(), at.pos()), helper.getLevel().registryAccess()));
        Pad loaded = PadStore.SERIALIZER.read(chunk, saved, helper.getLevel().registryAccess()).pads().get(at);

        // The null test comes first in the condition. A missing pad therefore fails this assertion
        // rather than throwing on host().
        helper.assertTrue(loaded != null && loaded.host() == Blocks.BARREL, "The pad should load on its barrel");
        helper.assertValueEqual(loaded.id(), pad.id(), "id");
        helper.assertValueEqual(loaded.name(), "Smelter", "name");
        helper.assertValueEqual(loaded.link(), link, "network");
        helper.assertTrue(loaded.settings().sends(Resource.ITEMS)
            && loaded.settings().receives(Resource.ITEMS), "The pad should still send and receive items");
        helper.assertTrue(loaded.settings().receives(Resource.FLUIDS)
            && !loaded.settings().sends(Resource.FLUIDS), "The pad should only receive fluids");
        helper.assertValueEqual(loaded.settings().targets(Resource.ITEMS), targets, "targets");
        helper.assertValueEqual(loaded.settings().sources(Resource.FLUIDS),
            Set.of(PadTarget.group(otherNetwork, "Pumps")), "sources");
        helper.assertTrue(!loaded.settings().sendsToOwn(Resource.ITEMS), "The pad should still leave its own network out");
        // getFirst() is safe because exactly one filter entry was added. That entry must come back
        // with its target and both of its slot sets.
        ListEntry entry = loaded.settings().of(Resource.ITEMS).filter().getFirst();
        helper.assertValueEqual(entry.to(), vault, "where the filter entry sends");
        helper.assertValueEqual(entry.from(), SlotSet.of(4), "the slots the filter entry takes from");
        helper.assertValueEqual(entry.into(), SlotSet.range(0, 2), "the slots the filter entry puts into");
        helper.assertValueEqual(loaded.settings().of(Resource.ITEMS).takeFrom(), SlotSet.range(3, 8), "the slots items are taken from");
        helper.assertValueEqual(loaded.settings().of(Resource.ITEMS).sendInto(), SlotSet.of(0, 2), "the slots items are sent into");
        helper.assertValueEqual(loaded.settings().of(Resource.ITEMS).receiveInto(), SlotSet.of(1), "the slots items received go into");
        helper.assertValueEqual(loaded.settings().skippedTargets(Resource.ITEMS), Set.of(broken), "targets left out");
        helper.assertValueEqual(loaded.settings().skippedSources(Resource.FLUIDS), Set.of(noisy), "sources left out");
        // The saved settings should match as a whole, not only the fields checked above
        helper.assertValueEqual(loaded.settings().save(), pad.settings().save(), "settings");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void theDirectoryKnowsThePadsOfANetwork(GameTestHelper helper) {
        helper.setBlock(CENTER, Blocks.BARREL);
        PadPos at = pad(helper, CENTER, Direction.NORTH);
        UUID channel = UUID.randomUUID();
        PadSettings settings = new PadSettings(() -> { });
        settings.setReceives(Resource.ITEMS, true);
        Pad pad = PadStore.install(helper.getLevel(), at, Blocks.BARREL,
            new PadConfig("Furnace input", Optional.of(new PadLink(channel, UUID.randomUUID())), settings.save()));

        // ChannelData comes from the server, so this is the same directory that PadStore.install
        // updated. The channel's list is searched by id rather than assumed to hold a single
        // entry.
        ChannelData channels = ChannelData.get(helper.getLevel().getServer());
        PadEntry entry = channels.padsOf(channel).stream()
            .filter(found -> found.id().equals(pad.id())).findFirst().orElse(null);
        // The directory entry has to mirror the config: the name, the receive flag for items, and
        // the world PadPos where the pad sits.
        helper.assertTrue(entry != null && entry.name().equals("Furnace input")
            && entry.receives(Resource.ITEMS) && entry.at().equals(at), "The directory should list the pad");
        // Renaming the live pad must reach the directory at once, with no save or tick in between.
        pad.rename("Smelter");
        helper.assertValueEqual(Objects.requireNonNull(channels.pad(pad.id())).name(), "Smelter", "renamed entry");

        UUID other = UUID.randomUUID();
        // setLink on the live pad moves its directory entry. The entry must leave the old
        // channel's list and appear in the new channel's list.
        pad.setLink(new PadLink(other, UUID.randomUUID()));
        helper.assertTrue(channels.padsOf(channel).stream().noneMatch(found -> found.id().equals(pad.id())),
            "A pad moved to another network should leave the old one's list");
        helper.assertTrue(channels.padsOf(other).stream().anyMatch(found -> found.id().equals(pad.id())),
            "A pad moved to another network should be on its list");

        // Removing the pad through the store must clear both the lookup by id and the channel
        // list. padsOf on the second network is expected to be empty, because this was its only
        // pad.
        PadStore.remove(helper.getLevel(), at);
        helper.assertTrue(channels.pad(pad.id()) == null, "A pad taken off should leave the directory");
        helper.assertTrue(channels.padsOf(other).isEmpty(), "A pad taken off should leave its network's list");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void padItemsKeepTheirNetworkAndSettingsButGetANewId(GameTestHelper helper) {
        helper.setBlock(CENTER, Blocks.BARREL);
        PadPos at = pad(helper, CENTER, Direction.SOUTH);
        Pad pad = PadStore.install(helper.getLevel(), at, Blocks.BARREL, PadConfig.EMPTY);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // An unconfigured pad taken back as an item must compare equal, components included, to a
        // new pad item. That is what lets it stack with fresh pads.
        helper.assertTrue(ItemStack.isSameItemSameComponents(Pads.item(pad),
            new ItemStack(ModItems.NETWORK_PAD.get())), "A new pad should stack with new pads");

        UUID channel = UUID.randomUUID();
        // The pad is linked by the mock player, renamed, and set to receive energy. Each of these
        // parts of the config can then be checked after the round trip through an item.
        pad.setLink(new PadLink(channel, player.getUUID()));
        pad.rename("Generator");
        pad.settings().setReceives(Resource.ENERGY, true);

        // Taking the pad off puts its item in the player's inventory. The stream finds that item
        // in the main inventory list and falls back to an empty stack if it is not there.
        Pads.takeOff(helper.getLevel(), at, player);
        ItemStack item = player.getInventory().items.stream()
            .filter(stack -> stack.is(ModItems.NETWORK_PAD.get())).findFirst().orElse(ItemStack.EMPTY);
        // The config travels on the item as a data component, so a null here means the item has
        // lost it.
        PadConfig config = item.get(ModDataComponents.PAD_CONFIG.get());

        helper.assertTrue(config != null && config.link().map(PadLink::channel).equals(Optional.of(channel)),
            "The item should keep the network");

        // Put back on, its settings should carry over.
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Placing the carried item again through use() must bring back the settings and the name,
        // but the pad must get a fresh id.
        use(helper, player, at);
        Pad again = PadStore.get(helper.getLevel(), at);
        helper.assertTrue(again != null && again.settings().receives(Resource.ENERGY),
            "The pad should come back with its settings");
        // again is known to be non-null here, because the assertion just before would have thrown
        // otherwise.
        helper.assertTrue(again.name().equals("Generator"), "The pad should keep its name");
        helper.assertTrue(!again.id().equals(pad.id()), "A pad put on again should get a new id");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void channelPermissionsFollowAccessAndRoles(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        UUID viewer = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        // channel() creates a channel owned by owner through ChannelData. Members are then added
        // with a display name and a role.
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        channel.putMember(member, "member", ChannelRole.MEMBER);
        channel.putMember(viewer, "viewer", ChannelRole.VIEWER);

        // The checks walk through the access levels. Private grants rights only to the owner,
        // shared grants them by role, and public lets anyone use the channel but not configure it.
        helper.assertTrue(channel.can(owner, ChannelPermission.CONFIGURE), "The owner may do anything");
        // Private ignores whoever is on the list
        helper.assertTrue(!channel.can(member, ChannelPermission.VIEW), "A private channel ignores its members");
        // edit takes the name, colour and access together. Passing back the current name and
        // colour changes the access alone.
        channel.edit(channel.name(), channel.color(), ChannelAccess.SHARED);
        helper.assertTrue(channel.can(member, ChannelPermission.SEND)
            && channel.can(member, ChannelPermission.LINK), "A member sends and links");
        helper.assertTrue(!channel.can(member, ChannelPermission.CONFIGURE), "A member does not configure");
        helper.assertTrue(channel.can(viewer, ChannelPermission.VIEW)
            && !channel.can(viewer, ChannelPermission.RECEIVE), "A viewer only sees");
        // A shared channel gives nothing to someone who has no role on it.
        helper.assertTrue(!channel.can(stranger, ChannelPermission.VIEW), "A shared channel is closed to others");

        channel.edit(channel.name(), channel.color(), ChannelAccess.PUBLIC);
        // Public lets anyone use the channel, but not configure it
        helper.assertTrue(channel.can(stranger, ChannelPermission.RECEIVE)
            && !channel.can(stranger, ChannelPermission.CONFIGURE), "Anyone uses a public channel, but only admins configure it");
        // Being made an admin is what lets the stranger configure the public channel.
        channel.putMember(stranger, "admin", ChannelRole.ADMIN);
        helper.assertTrue(channel.can(stranger, ChannelPermission.CONFIGURE), "An admin configures");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void channelsKeepEverythingThroughASave(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.SHARED);
        channel.putMember(member, "member", ChannelRole.ADMIN);

        // Saves the whole server channel store into a new tag and loads it into a separate
        // ChannelData. The live store is left alone, and only the loaded copy is checked.
        ChannelData loaded = ChannelData.load(
            ChannelData.get(helper.getLevel().getServer()).save(new CompoundTag(), helper.getLevel().registryAccess()),
            helper.getLevel().registryAccess());
        Channel again = loaded.get(channel.id());
        helper.assertTrue(again != null && again.name().equals(channel.name())
            && again.color() == channel.color(), "The channel should load");
        helper.assertValueEqual(again.access(), ChannelAccess.SHARED, "access");
        // The member was made an ADMIN, so role() must return that role after loading rather than
        // a default.
        helper.assertValueEqual(again.role(member), ChannelRole.ADMIN, "member role");
        helper.succeed();
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsSendToThePadsOfTheirChannel(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        // Sender and receiver sit two blocks apart on the same row. Both pads face up and are
        // linked by the owner, so permission plays no part in this test.
        BlockPos from = new BlockPos(1, 1, 2);
        BlockPos to = new BlockPos(3, 1, 2);
        helper.setBlock(from, Blocks.BARREL);
        helper.setBlock(to, Blocks.BARREL);
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 8));
        PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, to, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));

        // succeedWhen re-runs the check every tick until all 8 stone have arrived, or until the
        // 200-tick timeout ends the test.
        helper.succeedWhen(() -> helper.assertValueEqual(
            count(barrel(helper, to), Items.STONE), 8, "stone received"));
    }

    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void padsOnlySendWhatTheirPlayerMay(GameTestHelper helper) {
        // A pad acts with the rights of whoever linked it: a player who may not send on
        // the channel must not have pads send for them.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(1, 1, 2);
        BlockPos to = new BlockPos(3, 1, 2);
        helper.setBlock(from, Blocks.BARREL);
        helper.setBlock(to, Blocks.BARREL);
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 8));
        // linked to someone never granted anything on the channel
        PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, UUID.randomUUID(), "", Resource.ITEMS));
        // The sender above is linked by a random player with no role on this private channel,
        // while this receiver is linked by the owner. Only the sender lacks rights.
        PadStore.install(helper.getLevel(), pad(helper, to, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));

        // A fixed wait is used instead of succeedWhen. The sender already holds 8 stone at the
        // start, so a check retried every tick would pass before any tick had a chance to move
        // stone. The 50-tick wait fits inside the 60-tick timeout.
        helper.runAfterDelay(50, () -> {
            helper.assertValueEqual(count(barrel(helper, from), Items.STONE), 8, "stone kept");
            Pad sender = PadStore.get(helper.getLevel(), pad(helper, from, Direction.UP));
            // sendStatus is asked directly, for items and against the live directory. It must
            // report NO_PERMISSION rather than some idle state.
            helper.assertValueEqual(WirelessNetwork.sendStatus(helper.getLevel(),
                pad(helper, from, Direction.UP), Objects.requireNonNull(sender), Resource.ITEMS,
                ChannelData.get(helper.getLevel().getServer())), PadStatus.NO_PERMISSION, "status");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsReachOtherDimensions(GameTestHelper helper) {
        // A channel links the overworld and the nether.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(2, 1, 2);
        helper.setBlock(from, Blocks.BARREL);
        barrel(helper, from).setItem(0, new ItemStack(Items.COBBLESTONE, 4));
        PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));

        // The server returns null for a dimension it does not have, and requireNonNull turns that
        // into an immediate failure.
        ServerLevel nether = Objects.requireNonNull(helper.getLevel().getServer().getLevel(Level.NETHER));
        BlockPos far = new BlockPos(8, 100, 8);
        // Block (8, 100, 8) lies in chunk (0, 0), since 8 >> 4 is 0. Forcing that chunk keeps the
        // Nether side loaded while the items travel.
        nether.setChunkForced(0, 0, true);
        // Nether positions are world coordinates, not positions relative to the test structure.
        // The block and its PadPos are therefore built directly rather than through pad().
        nether.setBlockAndUpdate(far, Blocks.BARREL.defaultBlockState());
        PadPos farPad = new PadPos(far, Direction.UP);
        PadStore.install(nether, farPad, Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));

        // The clean-up lines run only on the call where the assertion passes. They remove the pad,
        // the barrel and the forced chunk so that later runs start clear.
        helper.succeedWhen(() -> {
            BlockEntity blockEntity = nether.getBlockEntity(far);
            helper.assertTrue(blockEntity instanceof BarrelBlockEntity barrel
                && count(barrel, Items.COBBLESTONE) == 4, "The cobblestone should reach the Nether");
            PadStore.remove(nether, farPad);
            nether.setBlockAndUpdate(far, Blocks.AIR.defaultBlockState());
            nether.setChunkForced(0, 0, false);
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 300)
    public static void padsNeverKeepTheirChunkLoaded(GameTestHelper helper) {
        // A pad's activity must never keep a chunk loaded on its own. The far pad's
        // chunk is forced for its setup, then released, and must unload again.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(2, 1, 2);
        helper.setBlock(from, Blocks.BARREL);
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 64));
        PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));

        ServerLevel nether = Objects.requireNonNull(helper.getLevel().getServer().getLevel(Level.NETHER));
        int chunkX = 40;
        int chunkZ = 40;
        // Chunk (40, 40) covers x and z from 640 to 655. 40 * 16 + 8 = 648 puts the barrel in the
        // middle of that chunk.
        BlockPos far = new BlockPos(chunkX * 16 + 8, 100, chunkZ * 16 + 8);
        // The chunk is forced only while the barrel and pad are set up, because setting blocks
        // needs the chunk loaded.
        nether.setChunkForced(chunkX, chunkZ, true);
        nether.setBlockAndUpdate(far, Blocks.BARREL.defaultBlockState());
        // Clears any pad an earlier run left there before installing a fresh one.
        PadStore.remove(nether, new PadPos(far, Direction.UP));
        PadStore.install(nether, new PadPos(far, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));
        // The setup is done: nothing may keep the chunk loaded from here on.
        helper.runAfterDelay(40, () -> nether.setChunkForced(chunkX, chunkZ, false));

        helper.succeedWhen(() -> {
            // Requires the check to fall after the release at tick 40. An unload is only counted
            // once the forced load has been lifted.
            helper.assertTrue(helper.getTick() > 40, "The chunk should be let go first");
            // hasChunk turns false once the level has let the chunk go. The sender keeps stone
            // waiting for the far receiver the whole time, and that must not hold the chunk.
            helper.assertTrue(!nether.hasChunk(chunkX, chunkZ), "The far pad's chunk should unload");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsSendOnlyToThePadsChosen(GameTestHelper helper) {
        // Two receivers share a name on one channel; only the one picked as a target
        // should get anything.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        // Three barrels stand in a row. The two receivers share the name Chest, so only a target
        // by pad id can tell them apart.
        BlockPos from = new BlockPos(0, 1, 2);
        BlockPos skipped = new BlockPos(2, 1, 2);
        BlockPos chosen = new BlockPos(4, 1, 2);
        for (BlockPos pos : List.of(from, skipped, chosen)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 8));
        PadStore.install(helper.getLevel(), pad(helper, skipped, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Chest", Resource.ITEMS));
        Pad target = PadStore.install(helper.getLevel(), pad(helper, chosen, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Chest", Resource.ITEMS));
        Pad sender = PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));
        // With sending to its own network turned off, the target list is all the sender has. If it
        // were left on, both receivers on the channel would be open to the sender.
        sender.settings().setSendsToOwn(Resource.ITEMS, false);
        // The target is the receiver's id, taken from the pad that install returned.
        sender.settings().addTarget(Resource.ITEMS, PadTarget.pad(target.id()));

        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(barrel(helper, chosen), Items.STONE), 8, "stone in the chosen barrel");
            helper.assertValueEqual(count(barrel(helper, skipped), Items.STONE), 0, "stone in the other barrel");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsSendToAListOfNetworks(GameTestHelper helper) {
        // Only the networks the linking player may use should receive.
        UUID owner = UUID.randomUUID();
        Channel mine = channel(helper, owner, ChannelAccess.PRIVATE);
        Channel storage = channel(helper, owner, ChannelAccess.PRIVATE);
        Channel factory = channel(helper, owner, ChannelAccess.PRIVATE);
        // This channel is owned by another random player, so owner has no rights on it. Its
        // receiver is linked by that channel's own owner, so it could accept items if anything
        // were sent to it.
        Channel closed = channel(helper, UUID.randomUUID(), ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(0, 1, 0);
        BlockPos sameNetwork = new BlockPos(2, 1, 0);
        BlockPos toStorage = new BlockPos(0, 1, 2);
        BlockPos toFactory = new BlockPos(2, 1, 2);
        BlockPos toClosed = new BlockPos(4, 1, 2);
        for (BlockPos pos : List.of(from, sameNetwork, toStorage, toFactory, toClosed)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        barrel(helper, from).setItem(0, new ItemStack(Items.RAW_IRON, 8));
        Pad sender = PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(mine, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, sameNetwork, Direction.UP), Blocks.BARREL,
            receiving(mine, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, toStorage, Direction.UP), Blocks.BARREL,
            receiving(storage, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, toFactory, Direction.UP), Blocks.BARREL,
            receiving(factory, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, toClosed, Direction.UP), Blocks.BARREL,
            receiving(closed, closed.owner(), "", Resource.ITEMS));

        // Own network left out: it is also where the sending pad lives.
        sender.settings().setSendsToOwn(Resource.ITEMS, false);
        // One target is added per network, and the closed network is listed too. The test
        // therefore shows that a listed network still needs the linking player's rights.
        sender.settings().addTarget(Resource.ITEMS, PadTarget.network(storage.id()));
        sender.settings().addTarget(Resource.ITEMS, PadTarget.network(factory.id()));
        sender.settings().addTarget(Resource.ITEMS, PadTarget.network(closed.id()));

        // The 8 raw iron must split between the storage and factory networks, with some in each.
        // None may reach the sender's own network or the closed one.
        helper.succeedWhen(() -> {
            int delivered = count(barrel(helper, toStorage), Items.RAW_IRON)
                + count(barrel(helper, toFactory), Items.RAW_IRON);
            helper.assertValueEqual(delivered, 8, "raw iron in the two networks");
            helper.assertTrue(count(barrel(helper, toStorage), Items.RAW_IRON) > 0
                && count(barrel(helper, toFactory), Items.RAW_IRON) > 0, "Both networks should get some");
            helper.assertValueEqual(count(barrel(helper, sameNetwork), Items.RAW_IRON), 0,
                "raw iron left in the sender's own network");
            helper.assertValueEqual(count(barrel(helper, toClosed), Items.RAW_IRON), 0,
                "raw iron in the closed network");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsSendToAGroupOfPadsWithOneName(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(0, 1, 2);
        BlockPos input = new BlockPos(2, 1, 2);
        BlockPos otherInput = new BlockPos(4, 1, 2);
        BlockPos output = new BlockPos(2, 1, 4);
        for (BlockPos pos : List.of(from, input, otherInput, output)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        barrel(helper, from).setItem(0, new ItemStack(Items.RAW_GOLD, 8));
        PadStore.install(helper.getLevel(), pad(helper, input, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Input", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, otherInput, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Input", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, output, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Output", Resource.ITEMS));
        Pad sender = PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));
        // Sending to its own network is off again, so only the group target counts. The Output pad
        // is on the same channel but outside the group.
        sender.settings().setSendsToOwn(Resource.ITEMS, false);
        // A group is every pad on the channel that shares the pad's display name.
        sender.settings().addTarget(Resource.ITEMS, PadTarget.group(channel.id(), "Input"));

        // Both Input pads must share the 8 raw gold, each getting some, and Output must stay
        // empty.
        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(barrel(helper, input), Items.RAW_GOLD)
                + count(barrel(helper, otherInput), Items.RAW_GOLD), 8, "raw gold in the group");
            helper.assertTrue(count(barrel(helper, input), Items.RAW_GOLD) > 0
                && count(barrel(helper, otherInput), Items.RAW_GOLD) > 0, "Both pads of the group should get some");
            helper.assertValueEqual(count(barrel(helper, output), Items.RAW_GOLD), 0,
                "raw gold outside the group");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsTakeDeliveriesOnlyFromTheirSources(GameTestHelper helper) {
        // One sending pad is named "Ore", the other "Junk": a receiver asking only for Ore
        // must never pull the junk, however much space it has.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos ore = new BlockPos(0, 1, 2);
        BlockPos junk = new BlockPos(4, 1, 2);
        BlockPos to = new BlockPos(2, 1, 2);
        for (BlockPos pos : List.of(ore, junk, to)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        barrel(helper, ore).setItem(0, new ItemStack(Items.IRON_ORE, 8));
        barrel(helper, junk).setItem(0, new ItemStack(Items.DIRT, 8));
        PadStore.install(helper.getLevel(), pad(helper, ore, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "Ore", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, junk, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "Junk", Resource.ITEMS));
        Pad receiver = PadStore.install(helper.getLevel(), pad(helper, to, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));
        // Adds a source limit to the receiver. Only pads in the group named Ore on this channel
        // may deliver to it, even though both senders are on the channel and sending.
        receiver.settings().addSource(Resource.ITEMS, PadTarget.group(channel.id(), "Ore"));

        // A fixed 100-tick wait is used because succeedWhen would pass the moment the ore arrived,
        // before any dirt had a chance to follow. The dirt checks only mean something after time
        // has passed.
        helper.runAfterDelay(100, () -> {
            helper.assertValueEqual(count(barrel(helper, to), Items.IRON_ORE), 8, "iron ore taken");
            helper.assertValueEqual(count(barrel(helper, to), Items.DIRT), 0, "dirt taken");
            helper.assertValueEqual(count(barrel(helper, junk), Items.DIRT), 8, "dirt kept");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void filterEntriesSendWhatTheyMatchWhereTheyPoint(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(0, 1, 2);
        BlockPos smelter = new BlockPos(2, 1, 2);
        BlockPos vault = new BlockPos(4, 1, 2);
        BlockPos misc = new BlockPos(2, 1, 4);
        for (BlockPos pos : List.of(from, smelter, vault, misc)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        // Three items with entries - the fourth item has no entry and must stay put.
        barrel(helper, from).setItem(0, new ItemStack(Items.IRON_ORE, 4));
        barrel(helper, from).setItem(1, new ItemStack(Items.GOLD_INGOT, 4));
        barrel(helper, from).setItem(2, new ItemStack(Items.COBBLESTONE, 4));
        barrel(helper, from).setItem(3, new ItemStack(Items.DIRT, 4));
        // Each receiver is named for the group that the sender's entries point at, so the name is
        // what routes the items.
        PadStore.install(helper.getLevel(), pad(helper, smelter, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Smelters", Resource.ITEMS));
        Pad vaultPad = PadStore.install(helper.getLevel(), pad(helper, vault, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Vault", Resource.ITEMS));
        // Where entries without a target of their own send.
        PadStore.install(helper.getLevel(), pad(helper, misc, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Misc", Resource.ITEMS));

        Pad sender = PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));
        sender.settings().setSendsToOwn(Resource.ITEMS, false);
        // The Misc group is the sender's general target. The cobblestone entry names no target of
        // its own, so it is expected to follow this one.
        sender.settings().addTarget(Resource.ITEMS, PadTarget.group(channel.id(), "Misc"));
        // Entries with withTo send what they match to their own target instead: iron ore to the
        // Smelters group, and gold to a single pad by its id.
        sender.settings().of(Resource.ITEMS).addFilter(
            ListEntry.of(ContentId.item(Items.IRON_ORE)).withTo(PadTarget.group(channel.id(), "Smelters")));
        // Gold goes to one pad, by its id.
        sender.settings().of(Resource.ITEMS).addFilter(
            ListEntry.of(ContentId.item(Items.GOLD_INGOT)).withTo(PadTarget.pad(vaultPad.id())));
        // This entry has only an item, so it lets cobblestone through. Dirt has no entry at all
        // and must stay in the sender, which means the entries act as the list of what may leave.
        sender.settings().of(Resource.ITEMS).addFilter(ListEntry.of(ContentId.item(Items.COBBLESTONE)));

        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(barrel(helper, smelter), Items.IRON_ORE), 4,
                "iron ore in the smelter");
            helper.assertValueEqual(count(barrel(helper, vault), Items.GOLD_INGOT), 4, "gold in the vault");
            helper.assertValueEqual(count(barrel(helper, misc), Items.COBBLESTONE), 4,
                "cobblestone where the pad sends");
            // Dirt staying in the sender, in full, shows that an item without an entry is held
            // back rather than sent to the general target.
            helper.assertValueEqual(count(barrel(helper, from), Items.DIRT), 4, "dirt kept");
            // Gold should reach the vault only.
            helper.assertValueEqual(count(barrel(helper, smelter), Items.GOLD_INGOT)
                + count(barrel(helper, misc), Items.GOLD_INGOT), 0, "gold anywhere but the vault");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsSendAndReceiveOneResourceAtOnce(GameTestHelper helper) {
        // A pad both sending and receiving the same resource moves items on to further
        // pads, like a chain.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos first = new BlockPos(0, 1, 2);
        BlockPos middle = new BlockPos(2, 1, 2);
        BlockPos last = new BlockPos(4, 1, 2);
        for (BlockPos pos : List.of(first, middle, last)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        barrel(helper, first).setItem(0, new ItemStack(Items.STONE, 8));
        // The start and the relay both come from sending(). The relay is then also set to receive,
        // which makes it the only pad doing both.
        Pad start = PadStore.install(helper.getLevel(), pad(helper, first, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "First", Resource.ITEMS));
        Pad relay = PadStore.install(helper.getLevel(), pad(helper, middle, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "Middle", Resource.ITEMS));
        relay.settings().setReceives(Resource.ITEMS, true);
        PadStore.install(helper.getLevel(), pad(helper, last, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Last", Resource.ITEMS));

        // Each step targets only the next group by name. Stone can therefore reach Last only by
        // passing through the relay's barrel.
        start.settings().setSendsToOwn(Resource.ITEMS, false);
        start.settings().addTarget(Resource.ITEMS, PadTarget.group(channel.id(), "Middle"));
        relay.settings().setSendsToOwn(Resource.ITEMS, false);
        relay.settings().addTarget(Resource.ITEMS, PadTarget.group(channel.id(), "Last"));

        // Only the last barrel is checked, because 8 stone there means both hops ran.
        helper.succeedWhen(() -> helper.assertValueEqual(
            count(barrel(helper, last), Items.STONE), 8, "stone passed on"));
    }

    @GameTest(template = EMPTY, timeoutTicks = 500)
    public static void filterEntriesPutWhatTheySendIntoOneSlot(GameTestHelper helper) {
        // An entry's input slots steer what it sends. Logs into the ingredient slot and
        // coal into the fuel slot - the charcoal only happens if both entries reach their
        // own slot.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(1, 1, 2);
        BlockPos furnace = new BlockPos(3, 1, 2);
        helper.setBlock(from, Blocks.BARREL);
        // In a vanilla furnace, slot 0 is the ingredient, slot 1 is the fuel and slot 2 is the
        // result.
        helper.setBlock(furnace, Blocks.FURNACE);
        barrel(helper, from).setItem(0, new ItemStack(Items.COAL, 2));
        barrel(helper, from).setItem(1, new ItemStack(Items.OAK_LOG, 4));
        // The furnace's receiver is on its east face and has no slot rules. The slots are decided
        // only by the sender's entries.
        PadStore.install(helper.getLevel(), pad(helper, furnace, Direction.EAST), Blocks.FURNACE,
            receiving(channel, owner, "Furnace", Resource.ITEMS));

        Pad sender = PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));
        // Logs are steered into slot 0, the ingredient slot.
        sender.settings().of(Resource.ITEMS).addFilter(
            ListEntry.of(ContentId.item(Items.OAK_LOG)).withInto(SlotSet.of(0)));
        // Coal is steered into slot 1, the fuel slot. If either item went anywhere else, no
        // charcoal would form.
        sender.settings().of(Resource.ITEMS).addFilter(
            ListEntry.of(ContentId.item(Items.COAL)).withInto(SlotSet.of(1)));

        // The timeout is 500 ticks because a vanilla furnace needs 200 ticks to smelt one item.
        // Charcoal can only appear after the items have arrived and one smelt has finished.
        helper.succeedWhen(() -> helper.assertTrue(furnace(helper, furnace).getItem(2).is(Items.CHARCOAL),
            "The furnace should make charcoal"));
    }

    @GameTest(template = EMPTY, timeoutTicks = 500)
    public static void receiveEntriesPutWhatComesIntoOneSlot(GameTestHelper helper) {
        // The same furnace as above, but the slot rules stand on the receiving pad.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(1, 1, 2);
        BlockPos furnace = new BlockPos(3, 1, 2);
        helper.setBlock(from, Blocks.BARREL);
        helper.setBlock(furnace, Blocks.FURNACE);
        barrel(helper, from).setItem(0, new ItemStack(Items.COAL, 2));
        barrel(helper, from).setItem(1, new ItemStack(Items.OAK_LOG, 4));
        PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));

        // Here the sender has no entries. The receiver's rules steer logs into slot 0 and coal
        // into slot 1.
        Pad receiver = PadStore.install(helper.getLevel(), pad(helper, furnace, Direction.UP), Blocks.FURNACE,
            receiving(channel, owner, "Furnace", Resource.ITEMS));
        receiver.settings().of(Resource.ITEMS).addRule(
            ListEntry.of(ContentId.item(Items.OAK_LOG)).withInto(SlotSet.of(0)));
        receiver.settings().of(Resource.ITEMS).addRule(
            ListEntry.of(ContentId.item(Items.COAL)).withInto(SlotSet.of(1)));

        helper.succeedWhen(() -> helper.assertTrue(furnace(helper, furnace).getItem(2).is(Items.CHARCOAL),
            "The furnace should make charcoal"));
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsTakeFromTheSideOfTheirMachineThatGives(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos composter = new BlockPos(1, 1, 2);
        BlockPos to = new BlockPos(3, 1, 2);
        // A full composter has bone meal to give.
        helper.setBlock(composter, Blocks.COMPOSTER.defaultBlockState()
            .setValue(ComposterBlock.LEVEL, 8));
        helper.setBlock(to, Blocks.BARREL);

        // The sender sits on top of the composter. A full composter yields one bone meal, so
        // exactly 1 must arrive.
        PadStore.install(helper.getLevel(), pad(helper, composter, Direction.UP), Blocks.COMPOSTER,
            sending(channel, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, to, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));

        helper.succeedWhen(() -> helper.assertValueEqual(
            count(barrel(helper, to), Items.BONE_MEAL), 1, "bone meal sent"));
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsSendWhatAFurnaceGivesOut(GameTestHelper helper) {
        // From the result slot only: the logs must stay in the furnace and the charcoal go
        // out.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos furnace = new BlockPos(1, 1, 2);
        BlockPos to = new BlockPos(3, 1, 2);
        helper.setBlock(furnace, Blocks.FURNACE);
        helper.setBlock(to, Blocks.BARREL);
        // The pad is given no slot setting, so what leaves depends on how the pad treats a furnace
        // by default. Only the 4 charcoal may arrive, and the logs must stay in slot 0.
        furnace(helper, furnace).setItem(0, new ItemStack(Items.OAK_LOG, 4));
        furnace(helper, furnace).setItem(2, new ItemStack(Items.CHARCOAL, 4));
        PadStore.install(helper.getLevel(), pad(helper, furnace, Direction.UP), Blocks.FURNACE,
            sending(channel, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, to, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));

        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(barrel(helper, to), Items.CHARCOAL), 4, "charcoal sent");
            helper.assertValueEqual(count(barrel(helper, to), Items.OAK_LOG), 0, "logs sent");
            helper.assertTrue(furnace(helper, furnace).getItem(0).is(Items.OAK_LOG),
                "The logs should stay in the furnace");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsTakeOnlyFromTheSlotsTheyPick(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos furnace = new BlockPos(1, 1, 2);
        BlockPos to = new BlockPos(3, 1, 2);
        helper.setBlock(furnace, Blocks.FURNACE);
        helper.setBlock(to, Blocks.BARREL);
        furnace(helper, furnace).setItem(0, new ItemStack(Items.OAK_LOG, 4));
        furnace(helper, furnace).setItem(2, new ItemStack(Items.CHARCOAL, 4));

        Pad sender = PadStore.install(helper.getLevel(), pad(helper, furnace, Direction.UP), Blocks.FURNACE,
            sending(channel, owner, "", Resource.ITEMS));
        // This is the same furnace as the previous test, but the slot choice is explicit. takeFrom
        // limits the sender to the listed slots, whatever the machine would give by default.
        sender.settings().of(Resource.ITEMS).setTakeFrom(SlotSet.of(2)); // the result slot only
        PadStore.install(helper.getLevel(), pad(helper, to, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));

        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(barrel(helper, to), Items.CHARCOAL), 4, "charcoal taken from the result");
            helper.assertValueEqual(count(barrel(helper, to), Items.OAK_LOG), 0, "logs taken from the input");
            helper.assertTrue(furnace(helper, furnace).getItem(0).is(Items.OAK_LOG),
                "The logs should stay in the furnace");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsLeaveOutGroupsAndPadsOfWhatTheyTick(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(0, 1, 2);
        BlockPos keep = new BlockPos(2, 1, 0);
        BlockPos keepSkipped = new BlockPos(2, 1, 4);
        BlockPos junkTicked = new BlockPos(4, 1, 0);
        BlockPos junk = new BlockPos(4, 1, 4);
        for (BlockPos pos : List.of(from, keep, keepSkipped, junkTicked, junk)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 8));
        PadStore.install(helper.getLevel(), pad(helper, keep, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Keep", Resource.ITEMS));
        Pad skippedPad = PadStore.install(helper.getLevel(), pad(helper, keepSkipped, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Keep", Resource.ITEMS));
        Pad tickedPad = PadStore.install(helper.getLevel(), pad(helper, junkTicked, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Junk", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, junk, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Junk", Resource.ITEMS));

        Pad sender = PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));
        // Leaves out the whole Junk group and one of the two Keep pads. Sending to its own network
        // stays on, as sending() leaves it, so the rest of the channel can still receive.
        sender.settings().setTargetSkipped(Resource.ITEMS, PadTarget.group(channel.id(), "Junk"), true);
        sender.settings().setTargetSkipped(Resource.ITEMS, PadTarget.pad(skippedPad.id()), true);
        // One pad of the left-out group, ticked on its own, should still get some.
        sender.settings().addTarget(Resource.ITEMS, PadTarget.pad(tickedPad.id()));

        // The 8 stone must be split between the Keep pad that is left in and the explicitly
        // targeted Junk pad, each getting some. The skipped Keep pad and the rest of the Junk
        // group get none.
        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(barrel(helper, keep), Items.STONE) + count(barrel(helper, junkTicked), Items.STONE),
                8, "stone sent");
            helper.assertTrue(count(barrel(helper, keep), Items.STONE) > 0
                && count(barrel(helper, junkTicked), Items.STONE) > 0, "Both pads left in should get some");
            helper.assertValueEqual(count(barrel(helper, keepSkipped), Items.STONE) + count(barrel(helper, junk), Items.STONE),
                0, "stone left out");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void aTargetCanBeTheOnlyOne(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(0, 1, 2);
        BlockPos other = new BlockPos(2, 1, 2);
        BlockPos only = new BlockPos(4, 1, 2);
        for (BlockPos pos : List.of(from, other, only)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 8));
        PadStore.install(helper.getLevel(), pad(helper, other, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Chest", Resource.ITEMS));
        Pad target = PadStore.install(helper.getLevel(), pad(helper, only, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "Chest", Resource.ITEMS));

        Pad sender = PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));
        // Something left out first; making one pad the only target should clear it.
        sender.settings().setTargetSkipped(Resource.ITEMS, PadTarget.group(channel.id(), "Chest"), true);
        // setOnlyTarget is expected to leave this pad as the only target. It clears the skip set
        // just above and turns off sending to the own network, as the checks below confirm.
        sender.settings().setOnlyTarget(Resource.ITEMS, PadTarget.pad(target.id()), false);

        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(barrel(helper, only), Items.STONE), 8, "stone in the only target");
            helper.assertValueEqual(count(barrel(helper, other), Items.STONE), 0, "stone elsewhere");
            // Nothing else is left ticked or left out.
            helper.assertTrue(!sender.settings().sendsToOwn(Resource.ITEMS)
                && sender.settings().skippedTargets(Resource.ITEMS).isEmpty(), "Only the target should be left");
        });
    }

    @GameTest(template = EMPTY)
    public static void slotsReadAsPlayersTypeThem(GameTestHelper helper) {
        // Players type slots as people count them: from one.
        helper.assertValueEqual(SlotSet.parse("1, 2, 3,4"), SlotSet.range(0, 3), "a list");
        // Slots are typed one-based and stored zero-based. Typed 1 to 100 is stored as 0 to 99,
        // the same mapping as the list above, where typed 1 to 4 became 0 to 3.
        helper.assertValueEqual(SlotSet.parse("1-100"), SlotSet.range(0, 99), "a range");
        // What was typed is shown back as ranges
        SlotSet mixed = Objects.requireNonNull(SlotSet.parse("1,2, 5 - 20, 22 - 40"));
        // Typed 1-2, 5-20 and 22-40 become slots 0-1, 4-19 and 21-39. text() turns them back into
        // one-based ranges joined by a comma and a space.
        helper.assertValueEqual(mixed.text(), "1-2, 5-20, 22-40", "a list of ranges, as shown");
        // Slot 19 is typed 20, the top of 5-20. Slot 20 is typed 21, which falls in the gap. Slot
        // 39 is typed 40, and slot 40 would be typed 41, which is past the end.
        helper.assertTrue(mixed.contains(0) && mixed.contains(19) && !mixed.contains(20)
            && mixed.contains(39) && !mixed.contains(40), "slots of the ranges");
        // Back to front spells the same slots...
        helper.assertValueEqual(SlotSet.parse("20-5"), SlotSet.range(4, 19), "a range typed backwards");
        // ...and typing nothing means any slot
        helper.assertValueEqual(SlotSet.parse("  "), SlotSet.ANY, "nothing typed");
        // A trailing comma is accepted, so "3," reads as the single slot 2.
        helper.assertValueEqual(SlotSet.parse("3,"), SlotSet.of(2), "a trailing comma");
        // Text that is not slots reads as nothing.
        for (String wrong : List.of("0", "abc", "5-", "-3", "1--2", "999999", "1-2-3")) {
            // Each bad input must give null, not an empty set. 0 has no one-based meaning, 999999
            // is too large to be accepted, and the rest are malformed ranges or words.
            helper.assertTrue(SlotSet.parse(wrong) == null, "\"" + wrong + "\" should not read as slots");
        }
        // Two sets together keep only the slots both allow
        helper.assertValueEqual(SlotSet.range(0, 9).and(SlotSet.range(5, 20)), SlotSet.range(5, 9), "slots both allow");
        // none() reports a set with no slots. The values 1 and 2 here are zero-based slots passed
        // to of(), not typed text.
        helper.assertTrue(SlotSet.of(1).and(SlotSet.of(2)).none(), "No slot in common should leave none");
        // Any slot, limited by a set, is that set
        helper.assertValueEqual(SlotSet.ANY.and(SlotSet.of(3)), SlotSet.of(3), "any slot, limited");
        // Stepping walks the set, in order, and stops at the end
        helper.assertValueEqual(mixed.next(2), 4, "the next slot of the set");
        // Slot 2 is not in the set, so next(2) gives 4, the first slot of 4-19. Nothing lies past
        // slot 39, so next(40) gives -1.
        helper.assertValueEqual(mixed.next(40), -1, "no slot past the last");
        // And it crosses the wire as it was
        ByteBuf buf = Unpooled.buffer();
        // A plain Unpooled buffer is enough here, because the slot codec reads and writes without
        // registry access.
        SlotSet.STREAM_CODEC.encode(buf, mixed);
        helper.assertValueEqual(SlotSet.STREAM_CODEC.decode(buf), mixed, "slots sent over the network");
        // No slot at all, sent and read back, reads as any slot
        SlotSet.STREAM_CODEC.encode(buf, SlotSet.of(1).and(SlotSet.of(2)));
        // An intersection with no slots in common is expected to read back as ANY, not as an empty
        // set.
        helper.assertValueEqual(SlotSet.STREAM_CODEC.decode(buf), SlotSet.ANY, "no slot, sent over the network");
        // A count the packet does not carry is refused.
        buf.clear();
        // After clear() the buffer holds only a var-int of Integer.MAX_VALUE, a count no real slot
        // set carries. decode must throw rather than try to read that many entries.
        ByteBufCodecs.VAR_INT.encode(buf, Integer.MAX_VALUE);
        boolean refused;
        try {
            SlotSet.STREAM_CODEC.decode(buf);
            refused = false;
        } catch (RuntimeException e) {
            refused = true;
        }
        helper.assertTrue(refused, "A forged count should be refused");
        buf.release();
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void everythingSentOverTheNetworkReadsBackTheSame(GameTestHelper helper) {
        // Every payload should read back equal to what was written, and to its end.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.SHARED);
        CompoundTag data = new CompoundTag();
        data.putInt("minecraft:damage", 3);
        // One entry with every optional part set: data, target, from and into slots, comparison,
        // amount and cooldown. Every field of ListEntry is therefore encoded, and the entry is
        // reused in several payloads below.
        ListEntry entry = ListEntry.of(ContentId.item(Items.OAK_LOG)).withData(data)
            .withTo(PadTarget.group(channel.id(), "Furnaces"))
            .withFrom(SlotSet.of(2)).withInto(SlotSet.range(0, 1))
            .withComparison(ListEntry.Comparison.TOP_UP).withAmount(32).withCooldown(40);
        PadSettings settings = new PadSettings(() -> { });
        settings.setSends(Resource.ITEMS, true);
        settings.of(Resource.ITEMS).addFilter(entry);

        // The field values are arbitrary. Each one, including the negative y of the block
        // position, must come back equal.
        PadInfo.PadView padView = new PadInfo.PadView(UUID.randomUUID(), "Furnace",
            ResourceLocation.withDefaultNamespace("furnace"), 3, ResourceLocation.withDefaultNamespace("overworld"),
            new BlockPos(1, -60, 2), 1, 2);
        // The status lists mix several PadStatus values in each direction, so more than one enum
        // constant crosses the wire.
        PadInfo info = new PadInfo(UUID.randomUUID(), "Smelter",
            new PadInfo.LinkView(true, Optional.of(ChannelRef.of(channel)), "owner"),
            List.of(PadStatus.SENDING, PadStatus.IDLE, PadStatus.NO_PERMISSION, PadStatus.WAITING),
            List.of(PadStatus.RECEIVING, PadStatus.IDLE, PadStatus.IDLE, PadStatus.UNAVAILABLE),
            List.of(new PadInfo.NetworkView(ChannelRef.of(channel), true, false, List.of(padView), channel.section(owner))));

        roundTrip(helper, CableSideEditPayload.STREAM_CODEC,
            new CableSideEditPayload(3, 0, 1, 2, 5, Optional.of(entry), SlotSet.of(1, 3)));
        roundTrip(helper, CableSideEntryPayload.STREAM_CODEC,
            new CableSideEntryPayload(3, Resource.ITEMS, CableSideMenu.Page.PULL, -1, entry, entry));
        roundTrip(helper, CableSideSyncPayload.STREAM_CODEC, new CableSideSyncPayload(3, settings.save()));
        // Long.MIN_VALUE among the times checks that the most negative long survives the encoding
        // next to small values.
        roundTrip(helper, CablePullTimesPayload.STREAM_CODEC, new CablePullTimesPayload(3,
            List.of(1L, 2L, Long.MIN_VALUE, 4L)));
        roundTrip(helper, PadEditPayload.STREAM_CODEC,
            new PadEditPayload(3, PadEditPayload.Action.SKIP_TARGET, Resource.ITEMS, true,
                PadTarget.group(channel.id(), "Junk"), "Name"));
        roundTrip(helper, PadClickPayload.STREAM_CODEC,
            new PadClickPayload(new BlockPos(1, 2, 3), Direction.EAST, true));
        roundTrip(helper, PadInfoPayload.STREAM_CODEC, new PadInfoPayload(3, info));
        roundTrip(helper, PadStatusPayload.STREAM_CODEC, new PadStatusPayload(3, info.sending(), info.receiving()));
        roundTrip(helper, ChannelActionPayload.STREAM_CODEC,
            new ChannelActionPayload(3, 1, Optional.of(channel.id()), Optional.of(owner), "Name", 2));
        roundTrip(helper, ChannelListPayload.STREAM_CODEC,
            new ChannelListPayload(3, List.of(ChannelView.of(channel, owner)),
                Optional.of(channel.id()), List.of(padView), List.of(padView.id())));
        // Tool messages cross the wire as translatable components.
        roundTrip(helper, ToolMessagePayload.STREAM_CODEC,
            new ToolMessagePayload(3, Component.translatable("gui.fenralia.slots.title")));
        // The moved totals include a zero and values too large for a single byte, so both small
        // and large numbers make the round trip.
        roundTrip(helper, NetworkUsagePayload.STREAM_CODEC, new NetworkUsagePayload(3, channel.id(),
            new WirelessNetwork.Usage(0.25, 1.5, List.of(128L, 4_000L, 0L, 150_000L), 12)));
        // A summary, once as lines and once with one pad's detail.
        PadSummary summary = new PadSummary(padView.id(), List.of(
            new PadSummary.Line(Resource.ITEMS, true, PadStatus.SENDING, Component.literal("Test"), 1, 128L, 1, 2560L),
            new PadSummary.Line(Resource.ENERGY, false, PadStatus.RECEIVING,
                Component.translatable("gui.fenralia.tool.summary.anyone"), 0, 0L, 0, 108_000L)));
        // The summary payload is sent twice: once with lines and no detail, and once with no lines
        // and a detail. Both sides of the Optional are read back.
        roundTrip(helper, NetworkSummaryPayload.STREAM_CODEC,
            new NetworkSummaryPayload(3, channel.id(), List.of(summary), Optional.empty()));
        roundTrip(helper, NetworkSummaryPayload.STREAM_CODEC, new NetworkSummaryPayload(3, channel.id(),
            List.of(), Optional.of(new NetworkSummaryPayload.Detail(padView.id(), settings.save(),
            Map.of(channel.id(), Component.literal("Test")), "owner",
            List.of(new Pad.Moving(Resource.ITEMS, false, ContentId.item(Items.COAL), 64L))))));
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void theSummaryTellsWhereEachPadSendsAndWhoFrom(GameTestHelper helper) {
        // Names of networks the viewer may not see should show as hidden.
        UUID owner = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        ChannelData channels = ChannelData.get(helper.getLevel().getServer());
        Channel mine = channel(helper, owner, ChannelAccess.PRIVATE);
        // The stranger's channel is private and named Secret. create can return null, and
        // requireNonNull turns that into a failure.
        Channel theirs = Objects.requireNonNull(
            channels.create(stranger, "stranger", "Secret", DyeColor.RED, ChannelAccess.PRIVATE));
        BlockPos from = new BlockPos(0, 1, 2);
        BlockPos to = new BlockPos(2, 1, 2);
        helper.setBlock(from, Blocks.BARREL);
        helper.setBlock(to, Blocks.BARREL);

        // A sender with one filter entry, and a receiver taking items from it
        Pad sender = PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(mine, owner, "Source", Resource.ITEMS));
        // Sending to its own network is left on. The summary therefore lists the sender's targets
        // in this order: its own network, the Furnaces group, and the stranger's network.
        sender.settings().addTarget(Resource.ITEMS, PadTarget.group(mine.id(), "Furnaces"));
        sender.settings().addTarget(Resource.ITEMS, PadTarget.network(theirs.id()));
        sender.settings().of(Resource.ITEMS).addFilter(ListEntry.of(ContentId.item(Items.COAL)));
        Pad receiver = PadStore.install(helper.getLevel(), pad(helper, to, Direction.UP), Blocks.BARREL,
            receiving(mine, owner, "Sink", Resource.ITEMS));
        receiver.settings().setReceives(Resource.ENERGY, true);
        receiver.settings().addSource(Resource.ITEMS, PadTarget.pad(sender.id()));

        Component test = Component.literal("Test");
        Component hidden = Component.translatable("gui.fenralia.tool.summary.hidden");

        // Builds the summary as the owner sees it, from the directory entry, the live settings and
        // the level. A pad with one sending resource gives a single line.
        PadSummary sent = PadSummary.of(Objects.requireNonNull(channels.pad(sender.id())), sender.settings(),
            channels, owner, helper.getLevel(), sender);
        helper.assertValueEqual(sent.lines().size(), 1, "lines of the sending pad");
        PadSummary.Line sends = sent.lines().getFirst();
        helper.assertTrue(sends.sending() && sends.resource() == Resource.ITEMS && sends.entries() == 1,
            "The pad should send items with one filter entry");
        // The expected siblings are: the own network as Test (the name channel() gives every
        // channel), a comma, the group together with its network name, another comma, and the
        // stranger's network shown as hidden because the owner has no rights there.
        helper.assertValueEqual(sends.where().getSiblings(), List.of(test, Component.literal(", "),
            Component.translatable("gui.fenralia.tool.summary.group", "Furnaces", test),
            Component.literal(", "), hidden), "where it sends");

        PadSummary received = PadSummary.of(Objects.requireNonNull(channels.pad(receiver.id())), receiver.settings(),
            channels, owner, helper.getLevel(), receiver);
        // The summary has two lines, one for items and one for energy, because receiving energy
        // was switched on after install.
        helper.assertValueEqual(received.lines().size(), 2, "lines of the receiving pad");
        // The owner sees the sender's name and short id
        helper.assertValueEqual(received.lines().get(0).where().getSiblings(),
            List.of(Component.literal("Source " + Pad.shortId(sender.id()))), "whom it takes items from");
        // Energy has no source limit, so the line reads as taking from anyone.
        helper.assertValueEqual(received.lines().get(1).where(),
            Component.translatable("gui.fenralia.tool.summary.anyone"), "whom it takes energy from");

        // names() maps each network that the pad's settings mention to the name the given viewer
        // is allowed to see.
        Map<UUID, Component> ownerSees = PadSummary.names(Objects.requireNonNull(channels.pad(sender.id())),
            sender.settings(), channels, owner);
        helper.assertValueEqual(ownerSees.get(mine.id()), test, "the name of the owner's network");
        helper.assertValueEqual(ownerSees.get(theirs.id()), hidden, "the name of a network the owner may not see");
        // The stranger sees their own network and nothing of the owner's
        Map<UUID, Component> strangerSees = PadSummary.names(Objects.requireNonNull(channels.pad(sender.id())),
            sender.settings(), channels, stranger);
        helper.assertValueEqual(strangerSees.get(theirs.id()), Component.literal("Secret"), "the name of the stranger's network");
        helper.assertValueEqual(strangerSees.get(mine.id()), hidden, "the name of a network the stranger may not see");
        helper.succeed();
    }

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void padsNeverFeedTheirOwnMachine(GameTestHelper helper) {
        // A furnace whose pad sends and receives should not take back the charcoal it
        // gives out.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos furnace = new BlockPos(1, 1, 2);
        BlockPos to = new BlockPos(3, 1, 2);
        helper.setBlock(furnace, Blocks.FURNACE);
        helper.setBlock(to, Blocks.BARREL);
        // 8 charcoal wait in the result slot. The pad on the furnace both sends and receives
        // items, and the barrel is the only other receiver.
        furnace(helper, furnace).setItem(2, new ItemStack(Items.CHARCOAL, 8));
        PadStore.install(helper.getLevel(), pad(helper, to, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));

        Pad both = PadStore.install(helper.getLevel(), pad(helper, furnace, Direction.UP), Blocks.FURNACE,
            sending(channel, owner, "", Resource.ITEMS));
        both.settings().setReceives(Resource.ITEMS, true);

        // The barrel must get all 8 charcoal and the ingredient slot must stay empty. The
        // furnace's own receiving side must never have taken its output back.
        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(barrel(helper, to), Items.CHARCOAL), 8, "charcoal in the barrel");
            helper.assertTrue(furnace(helper, furnace).getItem(0).isEmpty(),
                "The furnace should not get its own charcoal back");
        });
    }

    @GameTest(template = EMPTY)
    public static void fromAfarOnlyWhoeverPutAPadThereChangesWhatItDoes(GameTestHelper helper) {
        UUID linker = UUID.randomUUID();
        UUID admin = UUID.randomUUID();
        PadLink link = new PadLink(UUID.randomUUID(), linker);

        // The first argument picks next to the pad (false) or from afar (true), as the messages
        // describe. The second field of the link is the player who put the pad there.
        helper.assertTrue(PadMenu.steers(false, link, admin), "Next to the pad, whoever may open it should change it");
        helper.assertTrue(PadMenu.steers(true, link, linker), "From afar, whoever put the pad there should change it");
        // From afar an admin may look and turn it off, but not steer it.
        helper.assertFalse(PadMenu.steers(true, link, admin), "From afar, a network's admin should only look and turn it off");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void publicNetworksKeepWherePadsAreFromOthers(GameTestHelper helper) {
        // Public networks tell anyone that they exist; the place a pad sits is not that.
        UUID owner = UUID.randomUUID();
        UUID linker = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        ChannelData channels = ChannelData.get(helper.getLevel().getServer());
        Channel open = channel(helper, owner, ChannelAccess.PUBLIC);
        helper.setBlock(CENTER, Blocks.BARREL);
        // The pad is linked by linker, not by the owner, so the three viewers below are the
        // linker, the owner and an outsider.
        Pad pad = PadStore.install(helper.getLevel(), pad(helper, CENTER, Direction.UP), Blocks.BARREL,
            new PadConfig("", Optional.of(new PadLink(open.id(), linker)), new CompoundTag()));
        PadEntry entry = Objects.requireNonNull(channels.pad(pad.id()));

        helper.assertTrue(PadInfo.placeShown(open, entry, linker, channels), "Whoever put the pad there should see where it is");
        helper.assertTrue(PadInfo.placeShown(open, entry, owner, channels), "The network's owner should see where it is");
        helper.assertFalse(PadInfo.placeShown(open, entry, stranger, channels), "Anyone else should not see where it is");
        // A hidden place is left out of the view entirely
        PadInfo.PadView hidden = PadInfo.PadView.of(entry, false);
        // PadView.of with false gives the hidden form. placeShown is off, and the position is
        // reported as BlockPos.ZERO instead of the real one.
        helper.assertTrue(!hidden.placeShown() && hidden.pos().equals(BlockPos.ZERO),
            "A pad kept from the viewer should say nothing of its place");

        // A shared network's member is among its own: members see their pads' places
        Channel shared = channel(helper, owner, ChannelAccess.SHARED);
        // The same pad entry is checked against a different, shared channel where the stranger is
        // a member. The answer changes with the channel passed in.
        shared.putMember(stranger, "member", ChannelRole.MEMBER);
        helper.assertTrue(PadInfo.placeShown(shared, entry, stranger, channels), "A shared network's member should see where its pads are");
        helper.succeed();
    }

    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void padsCountWhatGoesThroughThemOnlyWhileWatched(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(0, 1, 2);
        BlockPos to = new BlockPos(2, 1, 2);
        helper.setBlock(from, Blocks.BARREL);
        helper.setBlock(to, Blocks.BARREL);
        // The receiver is installed before the sender, and the stone is placed last, so both pads
        // exist before there is anything to move.
        Pad receiver = PadStore.install(level, pad(helper, to, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));
        Pad sender = PadStore.install(level, pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 16));

        // flow gives the amount that moved over the last second in one direction (false for in,
        // true for out) at the given game time. The wait ends once all 16 stone count as received.
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertValueEqual(receiver.flow(Resource.ITEMS, false, level.getGameTime()),
                16L, "stone in over the last second"))
            .thenExecute(() -> {
                helper.assertValueEqual(sender.flow(Resource.ITEMS, true, level.getGameTime()),
                    16L, "stone out over the last second");
                // Nobody watching: nothing is counted by content.
                helper.assertTrue(receiver.moving(level.getGameTime()).isEmpty()
                    && sender.moving(level.getGameTime()).isEmpty(), "Nobody watching, nothing should be counted by content");
                // watch takes a game time until which the pad records what moves, by content.
                // Adding 200 ticks gives the coal below time to cross while it is being recorded.
                receiver.watch(level.getGameTime() + 200);
                sender.watch(level.getGameTime() + 200);
                // Fresh stock to move while watched.
                barrel(helper, from).setItem(0, new ItemStack(Items.COAL, 8));
            })
            .thenWaitUntil(() -> {
                // moving lists each content with its direction and amount. Only the 8 coal is
                // expected, because the earlier stone moved before anyone was watching.
                long now = level.getGameTime();
                helper.assertValueEqual(receiver.moving(now),
                    List.of(new Pad.Moving(Resource.ITEMS, false, ContentId.item(Items.COAL), 8L)), "what came in");
                helper.assertValueEqual(sender.moving(now),
                    List.of(new Pad.Moving(Resource.ITEMS, true, ContentId.item(Items.COAL), 8L)), "what went out");
            })
            .thenSucceed();
    }

    /** Encodes a value and reads it back, checking it matches and nothing is left over. */
    private static <T> void roundTrip(GameTestHelper helper, StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        // Uses a registry-aware buffer, because payload codecs can encode registry-backed values
        // such as items and components. NEOFORGE is passed as the connection type.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
            Unpooled.buffer(), helper.getLevel().registryAccess(), ConnectionType.NEOFORGE);
        try {
            codec.encode(buf, value);
            T read = codec.decode(buf);
            String name = value.getClass().getSimpleName();
            // The payload's simple class name labels the failure, so a mismatch points to the
            // payload that broke.
            helper.assertValueEqual(read, value, name);
            // Every byte written should be read back.
            helper.assertTrue(buf.readableBytes() == 0, name + " should be read to its end");
        } finally {
            // Released in finally so that the buffer is freed even when one of the assertions
            // above throws.
            buf.release();
        }
    }

    @GameTest(template = EMPTY)
    public static void energyIsSharedEvenly(GameTestHelper helper) {
        // The test expects the first machine to take its full room of 10 and the other two to
        // split the remaining 90, giving 45 each.
        helper.assertValueEqual(shares(100, 10, 50, 50), List.of(10, 45, 45),
            "one takes less, the others share the rest");
        // What does not split evenly goes to the front of the line
        helper.assertValueEqual(shares(10, 100, 100, 100), List.of(4, 3, 3),
            "what does not split goes to the first");
        // Never more than each takes, and no overflow
        helper.assertValueEqual(shares(Integer.MAX_VALUE, 5, 7), List.of(5, 7),
            "as much as there is, without overflow");
        // With nothing to share, each machine gets 0, one entry per room.
        helper.assertValueEqual(shares(0, 5, 7), List.of(0, 0), "nothing to share");
        // With no rooms given, the result is an empty array.
        helper.assertValueEqual(shares(5), List.of(), "nobody to share with");
        // A full machine takes nothing, and its share is not lost
        helper.assertValueEqual(shares(6, 0, 9), List.of(0, 6), "a full machine takes nothing");
        // One FE over three machines: 1 / 3 is 0 each, and the leftover 1 goes to the first
        // machine.
        helper.assertValueEqual(shares(1, 5, 5, 5), List.of(1, 0, 0), "a single FE");
        // A negative amount is treated the same as nothing to share.
        helper.assertValueEqual(shares(-3, 5), List.of(0), "less than nothing");
        helper.succeed();
    }

    /**
     * Wraps evenShares, which takes an amount and one room per machine and returns a share per
     * machine in the same order. The array is boxed into a List so assertValueEqual can compare
     * it.
     */
    private static List<Integer> shares(int amount, int... rooms) {
        return Arrays.stream(WirelessNetwork.evenShares(amount, rooms)).boxed().toList();
    }

    @GameTest(template = EMPTY)
    public static void everyMachineGetsThePadsEnergyPerTick(GameTestHelper helper) {
        // Machines that store Joules should each still get the full 100 FE a tick.
        IEnergyStorage[] machines = jouleMachines(54);
        // EnergyStorage takes capacity, maxReceive, maxExtract and stored energy. This gives a
        // full cube of 10,000,000 FE that accepts nothing and can give all of its energy at once.
        EnergyStorage cube = new EnergyStorage(10_000_000, 0, 10_000_000, 10_000_000);
        // One-element arrays act as out values for shareOut. The test reads the total amount moved
        // from moved[0].
        long[] moved = new long[1];
        // feed offers 100 FE per machine: 54 * 100 = 5,400 FE. Each of the 54 machines must end up
        // with 100, and the cube must drop by 5,400.
        long[] took = feed(machines, cube, 100, moved);
        helper.assertTrue(Arrays.stream(took).allMatch(amount -> amount == 100L),
            "Every machine should get 100 FE, not " + Arrays.toString(took));
        helper.assertValueEqual(moved[0], 5_400L, "FE sent");
        helper.assertValueEqual(cube.getEnergyStored(), 10_000_000 - 5_400, "FE left in the cube");

        // A cube that gives only 100 a tick should have all of it taken.
        EnergyStorage slow = new EnergyStorage(10_000_000, 0, 100, 10_000_000);
        long[] sentSlowly = new long[1];
        // The slow cube gives at most 100 FE per call. 55 machines asking for 100 each must share
        // just those 100 FE, and every unit offered must be taken.
        long[] shared = feed(jouleMachines(55), slow, 100, sentSlowly);
        helper.assertValueEqual(sentSlowly[0], 100L, "FE sent by a cube that gives 100 a tick");
        helper.assertValueEqual(Arrays.stream(shared).sum(), 100L, "FE the machines took from it");

        // A source that stores Joules should still give the other machines their shares.
        JouleStorage joules = new JouleStorage(1_000_000);
        // 400,000 FE at 5/2 Joules per FE is 1,000,000 Joules, exactly the capacity, so the source
        // starts full.
        joules.receiveEnergy(400_000, false);
        IEnergyStorage[] plain = { new EnergyStorage(1_000), new EnergyStorage(1_000), new EnergyStorage(1_000) };
        // A simulated extract of 100 FE needs 250 Joules. The source holds them, and 250 Joules
        // converts back to 100 FE, so the supply is 100.
        int[] supplied = { joules.extractEnergy(100, true) };
        long[] sent = new long[1];
        // Shares of 1, 50 and 49 add up to the 100 FE supplied, and each plain storage has room
        // for 1,000. sent must reach at least 99 FE.
        WirelessNetwork.shareOut(new int[] { 1, 50, 49 }, new int[] { 1_000, 1_000, 1_000 },
            plain, new IEnergyStorage[] { joules }, supplied, sent);
        helper.assertTrue(sent[0] >= 99L, "A source in Joules should still give the other machines"
            + " their shares, not " + sent[0]);
        helper.succeed();
    }

    /**
     * Each machine holds 1,000,000 Joules, which it reports as 400,000 FE. That is far above the
     * 100 FE per tick offered, so room never limits them.
     */
    private static IEnergyStorage[] jouleMachines(int count) {
        IEnergyStorage[] machines = new IEnergyStorage[count];
        for (int i = 0; i < count; i++) {
            machines[i] = new JouleStorage(1_000_000L);
        }
        return machines;
    }

    /**
     * Runs one round of sharing. It asks the source how much it could give at perTick FE per
     * machine, and caps each machine at the smaller of its room and perTick. It then splits the
     * supply with evenShares and lets shareOut move the energy, which writes the total into moved.
     */
    private static long[] feed(IEnergyStorage[] machines, IEnergyStorage source, int perTick, long[] moved) {
        // The extract is simulated, so nothing leaves the source until shareOut runs. The supply
        // is wrapped in a one-element array for shareOut.
        int[] supply = { source.extractEnergy(perTick * machines.length, true) };
        int[] caps = new int[machines.length];
        for (int i = 0; i < machines.length; i++) {
            // Simulating Integer.MAX_VALUE asks for the machine's full room. For a new Joule
            // machine that is 400,000 FE, which is then cut down to perTick.
            caps[i] = Math.min(machines[i].receiveEnergy(Integer.MAX_VALUE, true), perTick);
        }
        return WirelessNetwork.shareOut(WirelessNetwork.evenShares(supply[0], caps), caps, machines,
                new IEnergyStorage[] { source }, supply, moved);
    }

    /** An energy storage that keeps Joules, at 2.5 Joules per FE. */
    private static final class JouleStorage implements IEnergyStorage {
        /**
         * Both fields are in Joules. Every FE value reported is converted by multiplying by 2 and
         * dividing by 5.
         */
        private final long capacity;
        private long joules;

        JouleStorage(long capacity) {
            this.capacity = capacity;
        }

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // The 5L literal forces long arithmetic, so even Integer.MAX_VALUE FE (about 5.4
            // billion Joules) cannot overflow. Rounding goes down in both directions: 3 FE is
            // stored as 7 Joules but reported back as 2 FE.
            long inserted = Math.min(toReceive * 5L / 2L, capacity - joules);
            // Simulated calls report the amount without changing the stored Joules.
            if (!simulate) {
                joules += inserted;
            }
            return (int) (inserted * 2L / 5L);
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            // The amount is limited by the Joules held. Asking for 100 FE wants 250 Joules and,
            // when they are available, reports exactly 100 FE back.
            long extracted = Math.min(toExtract * 5L / 2L, joules);
            if (!simulate) {
                joules -= extracted;
            }
            return (int) (extracted * 2L / 5L);
        }

        @Override
        public int getEnergyStored() {
            // 1,000,000 Joules reads as 400,000 FE.
            return (int) (joules * 2L / 5L);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) (capacity * 2L / 5L);
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void padsShareItemsEvenly(GameTestHelper helper) {
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(0, 1, 2);
        List<BlockPos> to = List.of(new BlockPos(2, 1, 0), new BlockPos(2, 1, 2), new BlockPos(2, 1, 4));
        helper.setBlock(from, Blocks.BARREL);
        to.forEach(pos -> helper.setBlock(pos, Blocks.BARREL));
        // 9 stone over three receivers on one network: an even split is 3 each, and that is what
        // every barrel must end up with.
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 9));
        to.forEach(pos -> PadStore.install(helper.getLevel(), pad(helper, pos, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS)));
        PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));

        helper.succeedWhen(() -> {
            for (BlockPos pos : to) {
                helper.assertValueEqual(count(barrel(helper, pos), Items.STONE), 3, "stone in each barrel");
            }
            // The network's usage counts what moved too.
            helper.assertTrue(WirelessNetwork.usage(channel.id()).moved(Resource.ITEMS) >= 9,
                "The network's usage should count what moved");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void aFullMachineLeavesItsShareToTheOthers(GameTestHelper helper) {
        // A full barrel's share should go to the barrel with room.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(0, 1, 2);
        BlockPos full = new BlockPos(2, 1, 0);
        BlockPos empty = new BlockPos(2, 1, 4);
        for (BlockPos pos : List.of(from, full, empty)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        // Fills every slot of the full barrel with 64 dirt, leaving it no room for stone.
        for (int slot = 0; slot < barrel(helper, full).getContainerSize(); slot++) {
            barrel(helper, full).setItem(slot, new ItemStack(Items.DIRT, 64));
        }
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 10));
        PadStore.install(helper.getLevel(), pad(helper, full, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, empty, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));

        helper.succeedWhen(() -> {
            // All 10 stone must reach the barrel with room. An even split would be 5 each, so the
            // full barrel's 5 have to move over to the other.
            helper.assertValueEqual(count(barrel(helper, empty), Items.STONE), 10, "stone in the barrel with room");
            helper.assertValueEqual(count(barrel(helper, from), Items.STONE), 0, "stone left in the sender");
            helper.assertValueEqual(count(barrel(helper, full), Items.STONE), 0, "stone in the full barrel");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void aRuleAskingForMoreThanItsShareStillGetsIt(GameTestHelper helper) {
        // One barrel asks for exactly 48 stone, more than an even share of 64; it should
        // still get them all.
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(0, 1, 2);
        BlockPos exact = new BlockPos(2, 1, 0);
        BlockPos any = new BlockPos(2, 1, 4);
        for (BlockPos pos : List.of(from, exact, any)) {
            helper.setBlock(pos, Blocks.BARREL);
        }
        // An even split of 64 over the two receivers would be 32 each.
        barrel(helper, from).setItem(0, new ItemStack(Items.STONE, 64));
        // The other barrel has room for only 16 more stone.
        barrel(helper, any).setItem(0, new ItemStack(Items.STONE, 48));
        // With every other slot full of dirt, the second barrel can take only 16 more stone, on
        // top of the 48 in slot 0 (64 - 48).
        for (int slot = 1; slot < barrel(helper, any).getContainerSize(); slot++) {
            barrel(helper, any).setItem(slot, new ItemStack(Items.DIRT, 64));
        }
        Pad askingPad = PadStore.install(helper.getLevel(), pad(helper, exact, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));
        // EQUAL 48 asks for exactly 48 stone. Once the other barrel takes its 16, the 48 that
        // remain are exactly what this rule wants, even though 48 is more than the even share of
        // 32.
        askingPad.settings().of(Resource.ITEMS).addRule(
            ListEntry.of(ContentId.item(Items.STONE)).withComparison(ListEntry.Comparison.EQUAL).withAmount(48));
        PadStore.install(helper.getLevel(), pad(helper, any, Direction.UP), Blocks.BARREL,
            receiving(channel, owner, "", Resource.ITEMS));
        PadStore.install(helper.getLevel(), pad(helper, from, Direction.UP), Blocks.BARREL,
            sending(channel, owner, "", Resource.ITEMS));

        helper.succeedWhen(() -> {
            helper.assertValueEqual(count(barrel(helper, exact), Items.STONE), 48, "stone in the barrel that asks for 48");
            // 48 in the asking barrel and 64 in the other account for all 64 stone sent.
            helper.assertValueEqual(count(barrel(helper, any), Items.STONE), 64, "stone in the other barrel");
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void padsStayOnMachinesReplacedInPlace(GameTestHelper helper) {
        // A pad stays on a machine that takes the old one's place, and drops off a block
        // that takes no pad.
        ServerLevel level = helper.getLevel();
        helper.setBlock(CENTER, Blocks.BARREL);
        PadPos at = pad(helper, CENTER, Direction.EAST);
        Pad pad = PadStore.install(level, at, Blocks.BARREL, PadConfig.EMPTY);

        // Swaps the barrel for a chest in place. The pad is expected to move to the new host on a
        // later tick, which the sequence waits for.
        helper.setBlock(CENTER, Blocks.CHEST);
        helper.startSequence()
            // The pad follows the new block a little later.
            .thenWaitUntil(() -> helper.assertTrue(pad.host() == Blocks.CHEST, "The pad should now be on the chest"))
            .thenExecute(() -> {
                // The pad in the store must be the same instance, not a copy: the store has to
                // keep the live pad.
                helper.assertTrue(PadStore.get(level, at) == pad, "The pad should stay on the machine that took the barrel's place");
                // The directory shows the machine now sitting there.
                helper.assertValueEqual(Objects.requireNonNull(ChannelData.get(level.getServer()).pad(pad.id())).host(),
                    BuiltInRegistries.BLOCK.getKey(Blocks.CHEST), "the machine the directory shows");
                // Stone takes no pad, so the next wait expects the store to drop the pad and a pad
                // item to appear east of the block.
                helper.setBlock(CENTER, Blocks.STONE);
            })
            .thenWaitUntil(() -> helper.assertTrue(PadStore.get(level, at) == null, "A block that takes no pad should drop it"))
            .thenExecute(() -> helper.assertItemEntityPresent(ModItems.NETWORK_PAD.get(), CENTER.east(), 1.5))
            .thenSucceed();
    }

    @GameTest(template = EMPTY)
    public static void onlyOwnersAdminsAndLinkersReachPadsFromAfar(GameTestHelper helper) {
        // Only the owner, admins and whoever put a pad there reach it from afar.
        ServerLevel level = helper.getLevel();
        ChannelData channels = ChannelData.get(level.getServer());
        UUID owner = UUID.randomUUID();
        UUID admin = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        UUID viewer = UUID.randomUUID();
        UUID linker = UUID.randomUUID();
        Channel open = channel(helper, owner, ChannelAccess.PUBLIC);
        open.putMember(admin, "admin", ChannelRole.ADMIN);
        open.putMember(member, "member", ChannelRole.MEMBER);
        open.putMember(viewer, "viewer", ChannelRole.VIEWER);

        PadLink link = new PadLink(open.id(), linker);
        // mayReachFromAfar takes the directory, the pad's link and the player. The owner and
        // admins reach the pad, members reach only pads they placed themselves, and viewers and
        // outsiders are refused.
        helper.assertTrue(Pads.mayReachFromAfar(channels, link, owner), "The owner should reach it");
        helper.assertTrue(Pads.mayReachFromAfar(channels, link, admin), "An admin should reach it");
        helper.assertFalse(Pads.mayReachFromAfar(channels, link, member), "Another member should not reach it");
        // A member reaches the pads they put there themselves.
        helper.assertTrue(Pads.mayReachFromAfar(channels, new PadLink(open.id(), member), member),
            "A member should reach the pads they put there");
        helper.assertTrue(Pads.mayReachFromAfar(channels, link, linker), "Whoever put it there should reach it");
        helper.assertFalse(Pads.mayReachFromAfar(channels, link, viewer), "A viewer should not reach it");
        helper.assertFalse(Pads.mayReachFromAfar(channels, link, UUID.randomUUID()), "Anyone else should not, public or not");
        helper.assertFalse(Pads.mayReachFromAfar(channels, null, owner), "A pad on no network is reached by nobody");
        // A private network ignores its members here too.
        Channel closed = channel(helper, owner, ChannelAccess.PRIVATE);
        closed.putMember(member, "member", ChannelRole.MEMBER);
        // The owner linked this pad, yet the member is refused, because the channel is private.
        helper.assertFalse(Pads.mayReachFromAfar(channels, new PadLink(closed.id(), owner), member), "A private network ignores its members");

        helper.setBlock(CENTER, Blocks.BARREL);
        Pad pad = PadStore.install(level, pad(helper, CENTER, Direction.UP), Blocks.BARREL,
            new PadConfig("", Optional.of(link), new CompoundTag()));
        ServerPlayer stranger = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "stranger"));
        // openFromAfar returns null when it opens the pad and a translatable refusal otherwise:
        // not_member for an outsider, and gone for an id the directory does not know.
        helper.assertValueEqual(Pads.openFromAfar(stranger, pad.id()),
            Component.translatable("message.fenralia.pad.not_member"), "a stranger's try");
        ServerPlayer owning = FakePlayerFactory.get(level, new GameProfile(owner, "owner"));
        helper.assertTrue(Pads.openFromAfar(owning, pad.id()) == null, "The owner should open it");
        helper.assertValueEqual(Pads.openFromAfar(owning, UUID.randomUUID()),
            Component.translatable("message.fenralia.pad.gone"), "a pad never seen");
        helper.succeed();
    }

    /**
     * This test runs in its own batch, scale_pads, so its 5,000 pads are not mixed with other
     * tests. 1,200 ticks cover the setup, the 160 ticks of restocks and the 120 idle ticks.
     */
    @GameTest(template = EMPTY, batch = "scale_pads", timeoutTicks = 1_200)
    public static void fiveThousandPadsStayLight(GameTestHelper helper) {
        // 5,000 pads on one network, timed while items move and while idle.
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        List<BlockPos> machines = new ArrayList<>();
        // Wall-clock time for placing the pads, used only for the log line.
        long started = System.nanoTime();
        // 200 layers of 5 by 5 make 5,000 barrels, each with one pad. Layers 0, 5, ..., 195 send,
        // which is 40 layers or 1,000 pads; the other 4,000 pads receive.
        for (int layer = 0; layer < SCALE_LAYERS; layer++) {
            for (int x = 0; x < 5; x++) {
                for (int z = 0; z < 5; z++) {
                    BlockPos pos = new BlockPos(x, 1 + layer, z);
                    helper.setBlock(pos, Blocks.BARREL);
                    // Every fifth layer sends, stocked with stone.
                    boolean sends = layer % 5 == 0;
                    if (sends) {
                        BarrelBlockEntity barrel = barrel(helper, pos);
                        // Every slot of a sending barrel starts with 64 stone.
                        for (int slot = 0; slot < barrel.getContainerSize(); slot++) {
                            barrel.setItem(slot, new ItemStack(Items.STONE, 64));
                        }
                    }
                    // Every pad sits on the north face. Clean-up later rebuilds the same PadPos
                    // through pad() to remove each one.
                    PadStore.install(level, pad(helper, pos, Direction.NORTH), Blocks.BARREL,
                        sends ? sending(channel, owner, "", Resource.ITEMS) : receiving(channel, owner, "", Resource.ITEMS));
                    machines.add(pos);
                }
            }
        }
        LOGGER.info("Scale: placed {} pads in {} ms", machines.size(), (System.nanoTime() - started) / 1_000_000);
        // A one-element array, because the lambda below may capture only effectively final locals
        // but must hand its sample on to a later step.
        WirelessNetwork.Usage[] moving = new WirelessNetwork.Usage[1];
        GameTestSequence sequence = helper.startSequence();
        // Restock the sending barrels every second for eight seconds.
        for (int second = 0; second < 8; second++) {
            // Eight restocks, 20 ticks apart, keep stone flowing for 160 ticks before the moving
            // sample is taken.
            sequence.thenIdle(20).thenExecute(() -> {
                for (int layer = 0; layer < SCALE_LAYERS; layer += 5) {
                    for (int x = 0; x < 5; x++) {
                        for (int z = 0; z < 5; z++) {
                            BarrelBlockEntity barrel = barrel(helper, new BlockPos(x, 1 + layer, z));
                            for (int slot = 0; slot < barrel.getContainerSize(); slot++) {
                                barrel.setItem(slot, new ItemStack(Items.STONE, 64));
                            }
                        }
                    }
                }
            });
        }
        // Sample the timings while items move.
        sequence.thenExecute(() -> {
            // Sampled right after the last restock, while items are still moving.
            moving[0] = WirelessNetwork.usage(channel.id());
            // Drain the stock: an idle network must not still have something to send.
            for (int layer = 0; layer < SCALE_LAYERS; layer += 5) {
                for (int x = 0; x < 5; x++) {
                    for (int z = 0; z < 5; z++) {
                        barrel(helper, new BlockPos(x, 1 + layer, z)).clearContent();
                    }
                }
            }
        }).thenIdle(120).thenExecute(() -> {
            // Sampled after 120 idle ticks with empty senders, giving the network time to settle
            // first.
            WirelessNetwork.Usage idle = WirelessNetwork.usage(channel.id());
            // Clean-up runs before any assertion, so the 5,000 pads and their barrels are removed
            // even when a timing bound fails.
            machines.forEach(pos -> {
                PadStore.remove(level, pad(helper, pos, Direction.NORTH));
                barrel(helper, pos).clearContent();
                helper.setBlock(pos, Blocks.AIR);
            });
            LOGGER.info("Scale, 5000 pads moving: {} ms per tick on average, {} ms at most, {} items in the last second",
                moving[0].averageMillis(), moving[0].peakMillis(), moving[0].moved(Resource.ITEMS));
            LOGGER.info("Scale, 5000 pads idle: {} ms per tick on average, {} ms at most",
                idle.averageMillis(), idle.peakMillis());
            // loadedPads must count all 5,000 pads, so every pad took part in the timing.
            helper.assertValueEqual(moving[0].loadedPads(), machines.size(), "loaded pads");
            helper.assertTrue(moving[0].moved(Resource.ITEMS) > 0,
                "Items should be moving");
            // The bounds are under 8 ms per tick on average while items move, and under 2 ms when
            // idle.
            helper.assertTrue(moving[0].averageMillis() < 8.0,
                "5000 pads should take under 8 ms per tick while moving, not " + moving[0].averageMillis());
            helper.assertTrue(idle.averageMillis() < 2.0,
                "5000 idle pads should take under 2 ms per tick, not " + idle.averageMillis());
        }).thenSucceed();
    }

    @GameTest(template = EMPTY)
    public static void padsReachedFromAfarAreTheLivePadWhileLoaded(GameTestHelper helper) {
        // While its chunk is loaded, reaching a pad from afar gives the pad itself.
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(owner, "owner"));
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        helper.setBlock(CENTER, Blocks.BARREL);
        PadPos at = pad(helper, CENTER, Direction.UP);
        Pad pad = PadStore.install(level, at, Blocks.BARREL, sending(channel, owner, "", Resource.ITEMS));

        // reachFromAfar returns an Either: left is the reached pad and right is a refusal.
        // orElse(null) turns a refusal into a failed assertion on the next line.
        Pads.Reached reached = Pads.reachFromAfar(player, pad.id()).left().orElse(null);
        helper.assertTrue(reached != null && reached.loaded() && reached.pad() == pad, "The owner should reach the pad itself");
        // reached is non-null here, because the assertion just before would have thrown otherwise.
        // A barrel has 27 slots.
        helper.assertTrue(reached.supported().contains(Resource.ITEMS) && reached.slots() == 27, "The screen should know the barrel");

        PadStore.remove(level, at);
        // Once the pad has been removed, opening it by the same id reports gone.
        helper.assertValueEqual(Pads.openFromAfar(player, pad.id()),
            Component.translatable("message.fenralia.pad.gone"), "a pad taken off");
        helper.succeed();
    }

    @GameTest(template = EMPTY, timeoutTicks = 4_000)
    public static void padsInUnloadedChunksTakeChangesMadeFromAfar(GameTestHelper helper) {
        // Changes made from afar to a pad in an unloaded chunk should reach it when the
        // chunk loads again.
        UUID owner = UUID.randomUUID();
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(owner, "owner"));
        Channel channel = channel(helper, owner, ChannelAccess.PRIVATE);
        ServerLevel nether = Objects.requireNonNull(helper.getLevel().getServer().getLevel(Level.NETHER));
        ChannelData channels = ChannelData.get(helper.getLevel().getServer());
        // Chunk (44, 44) puts the barrel at 44 * 16 + 8 = 712 on both x and z.
        int chunkX = 44;
        int chunkZ = 44;
        BlockPos far = new BlockPos(chunkX * 16 + 8, 100, chunkZ * 16 + 8);
        PadPos at = new PadPos(far, Direction.UP);

        nether.setChunkForced(chunkX, chunkZ, true);
        nether.setBlockAndUpdate(far, Blocks.BARREL.defaultBlockState());
        // Clears any pad an earlier run left there before installing a fresh one.
        PadStore.remove(nether, at);
        // Only the id is kept, because the live pad object is no longer the one to use once the
        // chunk unloads.
        UUID id = PadStore.install(nether, at, Blocks.BARREL, receiving(channel, owner, "Far", Resource.ITEMS)).id();

        // The first wait passes only after the directory has learned the barrel's 27 slots. The
        // failure message reports whether the chunk is ticking.
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(Objects.requireNonNull(channels.pad(id)).slots() == 27,
                "The directory should learn the barrel, not " + channels.pad(id).slots() + " slots; ticking: "
                    + nether.getChunkSource().isPositionTicking(ChunkPos.asLong(far))))
            .thenExecute(() -> nether.setChunkForced(chunkX, chunkZ, false))
            .thenWaitUntil(() -> helper.assertFalse(nether.hasChunk(chunkX, chunkZ)
                || Pads.reachFromAfar(player, id).left().map(Pads.Reached::loaded).orElse(true),
                "The far chunk should unload"))
            .thenExecute(() -> {
                // The wait before passes once the chunk is gone or the reach reports a copy; a
                // refusal keeps it waiting through orElse(true). Here a refusal is turned into an
                // assertion failure that carries its message.
                Pads.Reached reached = Pads.reachFromAfar(player, id)
                    .mapRight(refused -> {
                        throw new GameTestAssertException("The owner should reach it, not: " + refused.getString());
                    })
                    .left().orElseThrow();
                // The chunk is not loaded, so reached.pad() is a copy, still named Far as it was
                // installed.
                helper.assertTrue(!reached.loaded() && reached.pad().name().equals("Far"), "The owner should reach a copy, not the pad itself");
                helper.assertTrue(reached.slots() == 27 && reached.supported().contains(Resource.ITEMS), "The copy should know the barrel");
                // PadInfo built for the copy must report UNLOADED as the status for receiving
                // items.
                PadInfo info = PadInfo.of(nether, at, reached.pad(), player, false);
                helper.assertValueEqual(info.receiveStatus(Resource.ITEMS), PadStatus.UNLOADED, "the status of an unloaded pad");
                // An edit on the copy must reach the directory at once, and a new reach must see
                // it, all without loading the chunk.
                reached.pad().settings().setSends(Resource.FLUIDS, true);
                helper.assertTrue(Objects.requireNonNull(channels.pad(id)).sends(Resource.FLUIDS),
                    "The directory should show the change at once");
                helper.assertTrue(Pads.reachFromAfar(player, id).left()
                    .map(again -> again.pad().settings().sends(Resource.FLUIDS)).orElse(false), "Reaching it again should show the change");
                // A rename made through a fresh reach. After the reload, the test checks both the
                // fluid change and the new name.
                Pads.reachFromAfar(player, id).left().orElseThrow().pad().rename("Far away");
                // A stranger may not open it.
                helper.assertValueEqual(
                    Pads.openFromAfar(FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "other")), id),
                    Component.translatable("message.fenralia.pad.not_member"), "a stranger's try");
            })
            .thenIdle(20)
            // The chunk should still be unloaded; then load it to check the changes.
            .thenExecute(() -> {
                // Twenty ticks later the chunk must still be unloaded, so none of the edits loaded
                // it.
                helper.assertFalse(nether.hasChunk(chunkX, chunkZ), "Nothing done from afar may load the chunk");
                // Forcing the chunk again loads the stored pad. That pad must apply both edits and
                // still receive items.
                nether.setChunkForced(chunkX, chunkZ, true);
            })
            .thenWaitUntil(() -> {
                // get returns null until the chunk has loaded, so the wait keeps retrying until
                // then.
                Pad loaded = PadStore.get(nether, at);
                helper.assertTrue(loaded != null && loaded.settings().sends(Resource.FLUIDS)
                    && loaded.settings().receives(Resource.ITEMS) && loaded.name().equals("Far away"),
                    "The pad should take both changes as its chunk loads, and keep the rest");
            })
            .thenExecute(() -> nether.setChunkForced(chunkX, chunkZ, false))
            .thenSucceed();
    }

    private static AbstractFurnaceBlockEntity furnace(GameTestHelper helper, BlockPos pos) {
        // getBlockEntity returns the block entity as the type the caller expects. requireNonNull
        // fails at once when there is no block entity at the position.
        return Objects.requireNonNull(helper.getBlockEntity(pos));
    }

    private static Channel channel(GameTestHelper helper, UUID owner, ChannelAccess access) {
        // Every channel made here is named Test and coloured cyan, and the summary test depends on
        // that name. requireNonNull turns a refused create into a failure.
        return Objects.requireNonNull(ChannelData.get(helper.getLevel().getServer())
            .create(owner, "owner", "Test", DyeColor.CYAN, access));
    }

    /** A pad that sends one resource, on a channel and linked by a player. */
    private static PadConfig sending(Channel channel, UUID player, String name, Resource resource) {
        // Only sending is switched on, for the one resource. Everything else keeps the defaults of
        // a new PadSettings, which the tests show includes sending to the pad's own network.
        PadSettings settings = new PadSettings(() -> { });
        settings.setSends(resource, true);
        // The player is the pad's linker. padsOnlySendWhatTheirPlayerMay shows that the pad acts
        // with that player's rights on the channel.
        return new PadConfig(name, Optional.of(new PadLink(channel.id(), player)), settings.save());
    }

    /** A pad that receives one resource, on a channel and linked by a player. */
    private static PadConfig receiving(Channel channel, UUID player, String name, Resource resource) {
        PadSettings settings = new PadSettings(() -> { });
        // Only receiving is switched on, and no sources are set. Deliveries are taken from any
        // sender on the channel unless a test adds sources.
        settings.setReceives(resource, true);
        return new PadConfig(name, Optional.of(new PadLink(channel.id(), player)), settings.save());
    }

    private static BarrelBlockEntity barrel(GameTestHelper helper, BlockPos pos) {
        return Objects.requireNonNull(helper.getBlockEntity(pos));
    }

    /**
     * Adds up the stack sizes in every slot holding the item, so stone split across several stacks
     * still counts as one total.
     */
    private static int count(BarrelBlockEntity barrel, Item item) {
        int count = 0;
        for (int slot = 0; slot < barrel.getContainerSize(); slot++) {
            if (barrel.getItem(slot).is(item)) {
                count += barrel.getItem(slot).getCount();
            }
        }
        return count;
    }

    private static PadPos pad(GameTestHelper helper, BlockPos pos, Direction face) {
        // PadStore, ChannelData and PadPos all work in world positions, so the test-relative
        // position is made absolute here.
        return new PadPos(helper.absolutePos(pos), face);
    }

    /** Right-clicks the side of a block where a pad would go, with whatever is in hand. */
    private static void use(GameTestHelper helper, Player player, PadPos at) {
        // The centre of the block, moved half a block along the face, is a point on that face's
        // surface, where a player's click would land.
        Vec3 hit = Vec3.atCenterOf(at.pos()).relative(at.face(), 0.5);
        // rightClick takes a test-relative position, so the absolute position stored in the PadPos
        // is converted back.
        CableGameTests.rightClick(helper, helper.relativePos(at.pos()), player,
            new BlockHitResult(hit, at.face(), at.pos(), false));
    }
}
