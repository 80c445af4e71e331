/*
 * Runs the wireless pads and the network tool end to end, with a logged-in server player that the
 * local client plays: client input events, payloads sent through PacketDistributor, server and
 * client ticks, then checks on the server's PadStore and ChannelData and on the client's screens
 * and menus. Helpers place a block with a pad on its north face, press attack or use through the
 * event bus, and open the pad screen. sendingToSlot sets up a barrel's pad from its client menu to
 * send items to one slot of the player, and several tests build on it. Each test uses its own
 * coordinates, and logOut disconnects the client after each test.
 */
package com.fenralia.wireless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenralia.cable.PlayerInventory;
import com.fenralia.cable.Resource;
import com.fenralia.client.NetworkToolScreen;
import com.fenralia.client.PadScreen;
import com.fenralia.client.ui.ScrollList;
import com.fenralia.client.ui.UiButton;
import com.fenralia.content.ModAttachments;
import com.fenralia.content.ModDataComponents;
import com.fenralia.content.ModItems;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import mekanism.api.Action;
import mekanism.api.chemical.ChemicalStack;
import mekanism.common.ChemicalTankBlockEntity;
import mekanism.common.MekanismStandIn;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import top.theillusivec4.curios.api.CuriosApi;

import standin.Client;
import standin.Host;

/** The wireless jobs as the game runs them: items, client input, payloads over the loopback, screens. */
class WirelessJobsTest {
    /**
     * The shared server host; minecraft is the client instance the local client drives.
     */
    private final Host host = Host.get();
    private final ServerLevel level = host.server.overworld();
    private final Minecraft minecraft = Minecraft.getInstance();

    @AfterEach
    void logOut() {
        // Only a test that joined a played player has connected the client.
        if (Client.get().connected() != null) Client.get().disconnect();
    }

    /** A player logged in (standing at x, y, z looking south) with the local client playing it. */
    private ServerPlayer join(String name, double x, double y, double z) {
        // A random UUID gives each player its own identity under the given name.
        ServerPlayer player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), name));
        player.moveTo(x, y, z, 0, 0);
        // placeNewPlayer logs the player in as a real login does; the test expects the personal
        // pad to exist once this returns.
        host.server.getPlayerList().placeNewPlayer(player);
        // Connected after the login, so the client plays this player.
        Client.get().connect(player);
        return player;
    }

    /** Another player logged in, not played by the local client. */
    private ServerPlayer other(String name) {
        ServerPlayer player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), name));
        // Logged in on the server only, not played by the local client.
        player.moveTo(3100, 64, 3100);
        host.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A barrel at pos with a pad put on its north face by the player's pad item. */
    private PadPos barrelWithPad(ServerPlayer player, BlockPos pos) {
        // A fresh network pad item, placed through withPad.
        return withPad(player, pos, Blocks.BARREL, new ItemStack(ModItems.NETWORK_PAD.get()));
    }

    /** The block at pos with the pad item put on its north face by the player. */
    private PadPos withPad(ServerPlayer player, BlockPos pos, Block block, ItemStack pad) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        // The held item is remembered and put back after placing, so a caller's hand is left as it
        // was.
        ItemStack held = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, pad);
        // A pad is keyed by its block position and face.
        PadPos at = new PadPos(pos, Direction.NORTH);
        // onItemUseFirst runs the pad item's placement; the hit point is the centre of the north
        // face, half a block north of the block's centre.
        player.getMainHandItem().onItemUseFirst(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.NORTH, 0.5), Direction.NORTH, pos, false)));
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // One tick before checking, and the store must then hold the pad.
        host.server.tickServer();
        assertNotNull(PadStore.get(level, at), "the pad is placed");
        return at;
    }

    /** The client chunk's copy of the pads of the chunk holding at, or null. */
    private PadStore clientPads(PadPos at) {
        // The pads attachment on the client's copy of the chunk; null when that chunk holds none.
        return minecraft.level.getChunkAt(at.pos()).getExistingDataOrNull(ModAttachments.PADS);
    }

    /** The local player presses attack (left) or use (right); true when the mod took the click. */
    private boolean press(boolean attack) {
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(
                attack ? 0 : 1, attack ? minecraft.options.keyAttack : minecraft.options.keyUse, InteractionHand.MAIN_HAND);
        // Posted on the bus, where the mod's handler takes a click by cancelling the event.
        NeoForge.EVENT_BUS.post(event);
        // The held attack and the wait after a use run out over the next client ticks.
        for (int i = 0; i < 12; i++) Client.get().tick();
        // Cancelled means the mod took the click; false leaves it to the game, as for a spectator.
        return event.isCanceled();
    }

    @Test
    void clicksOnAPadOpenItsScreenOrTakeItOff() {
        // PadClicks finds the pad on the client chunk, PadClickPayload carries the click, Pads.click acts.
        ServerPlayer player = join("clicker", 3000.5, 63, 2998.5);
        // The player stands one and a half blocks north of the barrel, eyes within the barrel's
        // height, looking south at its north face, where the pad is.
        PadPos at = barrelWithPad(player, new BlockPos(3000, 64, 3000));
        // The pad reached the client chunk during the tick withPad ran.
        assertNotNull(clientPads(at).pads().get(at), "the client chunk holds the pad");

        // A right click opens the pad screen on the client and a PadMenu on the server.
        assertTrue(press(false), "the use is taken by the pad");
        PadScreen screen = assertInstanceOf(PadScreen.class, minecraft.screen);
        PadMenu menu = assertInstanceOf(PadMenu.class, player.containerMenu, "server menu");
        assertSame(screen.getMenu(), minecraft.player.containerMenu);
        assertEquals(at.pos(), ((PadMenu) screen.getMenu()).facedPos());
        assertEquals(PadStore.get(level, at).id(), ((PadMenu) screen.getMenu()).info().id(), "the client menu shows the pad");
        // The same container id on both sides shows the client screen is the server menu's
        // counterpart.
        assertEquals(menu.containerId, screen.getMenu().containerId);
        // Closing on the server alone also clears the client screen.
        player.closeContainer();
        assertNull(minecraft.screen, "closed on both sides");

        assertTrue(press(true), "the attack is taken by the pad");
        assertNull(PadStore.get(level, at), "a left click takes the pad off");
        assertEquals(1, player.getInventory().countItem(ModItems.NETWORK_PAD.get()), "into the clicker's inventory");
        // One more tick before the client chunk loses the pad.
        host.server.tickServer();
        assertNull(clientPads(at).pads().get(at), "nor does the client chunk");
    }

    @Test
    void padScreenSetsUpAPadAndHearsItsStatusBack() {
        // PadScreen's setup and send toggle go out as PadEditPayloads; PadInfo and PadStatus come back.
        ServerPlayer player = join("setter", 3010.5, 63, 3008.5);
        // A private channel owned by the player, so the player may link the pad to it.
        Channel channel = ChannelData.get(host.server).create(player.getUUID(), "setter", "Kitchen",
                DyeColor.ORANGE, ChannelAccess.PRIVATE);
        PadPos at = barrelWithPad(player, new BlockPos(3010, 64, 3010));
        assertTrue(press(false));
        PadScreen screen = assertInstanceOf(PadScreen.class, minecraft.screen);
        PadMenu menu = (PadMenu) screen.getMenu();

        // Step one lists the player's networks under a heading: pick the network, type a name, press Done.
        ScrollList networks = (ScrollList) screen.children().stream().filter(ScrollList.class::isInstance)
                .findFirst().orElseThrow();
        // 10 and 5 pixels into row 1, the row the test expects to hold the Kitchen channel below
        // the heading.
        screen.mouseClicked(networks.rowX() + 10, networks.rowY(1) + 5, 0);
        // Typed characters go into the pad's name field.
        for (char c : "Fridge".toCharArray()) screen.charTyped(c, 0);
        screen.mouseClicked(screen.getGuiLeft() + 320 - 36, screen.getGuiTop() + 212 + 6, 0); // Done, bottom right
        // The Done click sent the setup, and the server holds it straight after, with no tick.
        Pad pad = PadStore.get(level, at);
        assertEquals("Fridge", pad.name(), "renamed on the server");
        assertEquals(new PadLink(channel.id(), player.getUUID()), pad.link(), "joined on the server");

        // A server tick sends the updated pad info, and a client tick takes it in.
        host.server.tickServer();
        Client.get().tick();
        assertEquals("Fridge", menu.info().name(), "the name comes back");
        assertEquals(channel.id(), menu.info().link().channel().orElseThrow().id(), "the link comes back");

        // The first sidebar row is the send row of items; its toggle turns sending on.
        AbstractWidget send = (AbstractWidget) screen.children().stream()
                .filter(child -> child.getClass().getSimpleName().equals("ResourceRow")).findFirst().orElseThrow();
        // Six pixels in from the row's right edge is where the toggle is clicked.
        screen.mouseClicked(send.getX() + send.getWidth() - 6, send.getY() + 5, 0);
        assertTrue(pad.settings().sends(Resource.ITEMS), "sending switched on on the server");
        // Eight ticks for the sending pad to run before its status is compared.
        for (int i = 0; i < 8; i++) host.server.tickServer();
        // The server's own status is computed for the pad and compared with the client menu's, so
        // the test needs no fixed status value.
        PadStatus status = WirelessNetwork.sendStatus(level, at, pad, Resource.ITEMS, ChannelData.get(host.server));
        assertEquals(status, menu.info().sending().get(Resource.ITEMS.ordinal()), "the status comes back");
        // No pad on the channel receives, so the status must not be IDLE.
        assertTrue(status != PadStatus.IDLE, "a sending pad with nowhere to send says so: " + status);
    }

    @Test
    void networkToolCreatesAndSelectsChannels() {
        // Using the tool opens its screen; New, a name and Enter send CREATE; "You" sends SELECT;
        // the ChannelListPayloads sent back update the screen's menu.
        ServerPlayer player = join("tooler", 3020.5, 64, 3020.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETWORK_TOOL.get()));
        // The tool's use is called on the server player directly, and its screen must open on the
        // client.
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        NetworkToolScreen screen = assertInstanceOf(NetworkToolScreen.class, minecraft.screen);
        NetworkToolMenu menu = screen.getMenu();
        assertInstanceOf(NetworkToolMenu.class, player.containerMenu, "server menu");
        // The personal channel's id is the player's UUID.
        assertTrue(menu.channels().stream().anyMatch(view -> view.id().equals(player.getUUID())),
                "the personal channel is listed from the start");

        // buttons keeps the screen's children order, in which 0 is New and 1 is You.
        click(screen, buttons(screen).get(0)); // New
        for (char c : "Garden".toCharArray()) screen.charTyped(c, 0);
        // Enter submits the typed name as a CREATE.
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        // The selection lives on the tool stack as a component, set on the server at once.
        ChannelRef picked = player.getMainHandItem().get(ModDataComponents.SELECTED_CHANNEL);
        assertNotNull(picked, "the new channel is the tool's selection");
        Channel created = ChannelData.get(host.server).get(picked.id());
        assertEquals("Garden", created.name());
        assertEquals(player.getUUID(), created.owner());

        host.server.tickServer();
        // A server tick sends the channel list back and a client tick takes it in.
        Client.get().tick();
        assertEquals(created.id(), menu.selected(), "the selection comes back");
        assertEquals("Garden", menu.channel(created.id()).name(), "the channel list comes back");

        click(screen, buttons(screen).get(1)); // You
        host.server.tickServer();
        Client.get().tick();
        // You selects the personal channel, whose id is the player's UUID.
        assertEquals(player.getUUID(), player.getMainHandItem().get(ModDataComponents.SELECTED_CHANNEL).id());
        assertEquals(player.getUUID(), menu.selected(), "the personal channel is selected on the screen");
    }

    private static List<UiButton> buttons(AbstractContainerScreen<?> screen) {
        // Only the UiButton children, in the order the screen holds them, so an index picks the
        // same button each run.
        return screen.children().stream().filter(UiButton.class::isInstance).map(UiButton.class::cast).toList();
    }

    private static void click(AbstractContainerScreen<?> screen, AbstractWidget widget) {
        // A left click (button 0) at the widget's centre.
        screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    /** Opens the pad's screen with a right click and returns the client menu. */
    private PadMenu openPad() {
        // A right click on the pad in front; the client menu comes from the screen that opens.
        assertTrue(press(false), "the use is taken by the pad");
        return (PadMenu) assertInstanceOf(PadScreen.class, minecraft.screen).getMenu();
    }

    @Test
    void padsDeliverIntoTheirPlayersOffhand() {
        // The login makes the personal pad; a barrel's pad sends items to the player's offhand slot pad.
        ServerPlayer player = join("wearer", 3030.5, 63, 3028.5);
        // The personal pad exists as soon as join returns.
        assertNotNull(ChannelData.get(host.server).personalPad(player.getUUID()), "made at login");
        BlockPos barrel = new BlockPos(3030, 64, 3030);
        // 16 cobblestone in the barrel's slot 0 for its pad to send.
        sendingToSlot(player, barrel, Inventory.SLOT_OFFHAND).setItem(0, new ItemStack(Items.COBBLESTONE, 16));

        // Ticks until the offhand holds all 16 or 60 ticks pass, so a slow transfer fails on the
        // counts below instead of hanging.
        for (int i = 0; i < 60 && player.getOffhandItem().getCount() < 16; i++) host.server.tickServer();
        assertEquals(Items.COBBLESTONE, player.getOffhandItem().getItem(), "items reach the offhand");
        // The offhand count plus what stays in the barrel must be 16: nothing lost, nothing made.
        assertEquals(16, player.getOffhandItem().getCount()
                + ((BarrelBlockEntity) level.getBlockEntity(barrel)).getItem(0).getCount(), "taken from the barrel");
        // Cobblestone across the whole inventory equals the offhand count, so no other slot got
        // any.
        assertEquals(player.getOffhandItem().getCount(), player.getInventory().countItem(Items.COBBLESTONE),
                "only the offhand slot receives");

        // A respawn makes a new player object; its slot pads go on receiving.
        ServerPlayer respawned = host.server.getPlayerList().respawn(player);
        ((BarrelBlockEntity) level.getBlockEntity(barrel)).setItem(0, new ItemStack(Items.COBBLESTONE, 8));
        // The respawned player is a new object, and the same slot pads must reach it.
        for (int i = 0; i < 60 && respawned.getOffhandItem().getCount() < 8; i++) host.server.tickServer();
        assertEquals(8, respawned.getOffhandItem().getCount(), "items reach the respawned player's offhand");
    }

    /** A barrel at pos whose pad, set up from its screen, sends items to one slot of the player only. */
    private BarrelBlockEntity sendingToSlot(ServerPlayer player, BlockPos pos, int slot) {
        // A fresh private channel named Mine on each call.
        Channel channel = ChannelData.get(host.server).create(player.getUUID(), player.getGameProfile().getName(), "Mine",
                DyeColor.RED, ChannelAccess.PRIVATE);
        PadPos at = barrelWithPad(player, pos);
        // What the screen's worn-slot picker sends, through the client menu.
        PadMenu menu = openPad();
        // The target is the slot pad id built from the player's UUID, the slot index and that
        // slot's place from PlayerInventory.
        PadTarget target = PadTarget.pad(Pad.slotPadId(player.getUUID(), slot, PlayerInventory.slots(player).get(slot).place()));
        // Join, then sending on, then the target, each a separate edit from the client menu.
        menu.send(PadEditPayload.Action.JOIN, Resource.ITEMS, false, PadTarget.network(channel.id()), "");
        menu.send(PadEditPayload.Action.SET_SENDS, Resource.ITEMS, true, null, "");
        menu.send(PadEditPayload.Action.ADD_TARGET, Resource.ITEMS, false, target, "");
        // Checked straight after sending, with no tick between.
        assertEquals(Set.of(target), PadStore.get(level, at).settings().targets(Resource.ITEMS));
        // Adding the target also sets the player's slot pad to receive items.
        assertTrue(ChannelData.get(host.server).personalPad(player.getUUID()).slotPad(slot)
                .settings().receives(Resource.ITEMS), "the targeted slot receives");
        return (BarrelBlockEntity) level.getBlockEntity(pos);
    }

    @Test
    void aPadSendsIntoACuriosRingOnlyWhatIsTaggedForRings() {
        ServerPlayer player = join("ringer", 3090.5, 63, 3088.5);
        List<PlayerInventory.Slot> slots = PlayerInventory.slots(player);
        // The first slot whose curio type is ring; orElseThrow fails the test if the player has
        // none.
        int ring = IntStream.range(0, slots.size()).filter(i -> "ring".equals(slots.get(i).curio())).findFirst().orElseThrow();
        BarrelBlockEntity barrel = sendingToSlot(player, new BlockPos(3090, 64, 3090), ring);
        barrel.setItem(0, new ItemStack(Items.COBBLESTONE, 4));
        barrel.setItem(1, new ItemStack(Items.EMERALD, 3));

        // A fixed 60 ticks, since the test also checks that some items stay put.
        for (int i = 0; i < 60; i++) host.server.tickServer();
        ItemStack worn = CuriosApi.getCuriosInventory(player).orElseThrow().getCurios().get("ring").getStacks().getStackInSlot(0);
        assertEquals(Items.EMERALD, worn.getItem(), "the ring-tagged emerald is worn");
        // One of the three emeralds moves, leaving two in the barrel's slot 1.
        assertEquals(1, worn.getCount(), "one to a curio slot");
        assertEquals(4, barrel.getItem(0).getCount(), "the untagged cobblestone stays in the barrel");
        assertEquals(2, barrel.getItem(1).getCount());
    }

    @Test
    void aPadSendsIntoAnArmourSlotOnlyWhatIsWornThere() {
        ServerPlayer player = join("hatter", 3100.5, 63, 3098.5);
        int head = 39; // the last of the armour slots, feet to head
        BarrelBlockEntity barrel = sendingToSlot(player, new BlockPos(3100, 64, 3100), head);
        barrel.setItem(0, new ItemStack(Items.COBBLESTONE, 4));
        // A player head, an item that can be worn in the head slot.
        barrel.setItem(1, new ItemStack(Items.PLAYER_HEAD));

        for (int i = 0; i < 60; i++) host.server.tickServer();
        assertEquals(Items.PLAYER_HEAD, player.getInventory().getItem(head).getItem(), "a head is worn on the head");
        assertEquals(4, barrel.getItem(0).getCount(), "cobblestone is not");
    }

    @Test
    void aPadOnOneTankSendsItsChemicalToAPadOnAnother() {
        ServerPlayer player = join("chemist", 3110.5, 63, 3108.5);
        Channel channel = ChannelData.get(host.server).create(player.getUUID(), "chemist", "Gas",
                DyeColor.WHITE, ChannelAccess.PRIVATE);
        BlockPos from = new BlockPos(3110, 64, 3110);
        BlockPos into = from.east(2);
        // Each pad item carries its link and gas settings, so the placed pads come already linked,
        // one sending and one receiving.
        withPad(player, from, MekanismStandIn.CHEMICAL_TANK.get(), linkedPad(channel, player, true));
        withPad(player, into, MekanismStandIn.CHEMICAL_TANK.get(), linkedPad(channel, player, false));
        ((ChemicalTankBlockEntity) level.getBlockEntity(from)).insertChemical(
                new ChemicalStack(MekanismStandIn.OXYGEN, 2000), Action.EXECUTE);

        // 100 ticks for the 2,000 units to cross.
        for (int i = 0; i < 100; i++) host.server.tickServer();
        ChemicalStack arrived = ((ChemicalTankBlockEntity) level.getBlockEntity(into)).getChemicalInTank(0);
        assertEquals(MekanismStandIn.OXYGEN.get(), arrived.getChemical());
        assertEquals(2000, arrived.getAmount(), "all the oxygen crossed");
    }

    /** A pad item linked to the channel by the player, sending or receiving gases. */
    private static ItemStack linkedPad(Channel channel, ServerPlayer player, boolean sends) {
        // The change callback does nothing; these settings only feed the item's saved tag.
        PadSettings settings = new PadSettings(() -> { });
        if (sends) settings.setSends(Resource.GASES, true);
        else settings.setReceives(Resource.GASES, true);
        ItemStack pad = new ItemStack(ModItems.NETWORK_PAD.get());
        // An empty name, a link to the channel by the player, and the saved settings.
        pad.set(ModDataComponents.PAD_CONFIG, new PadConfig("", Optional.of(new PadLink(channel.id(), player.getUUID())),
                settings.save()));
        return pad;
    }

    @Test
    void clientPadsWearTheirChannelsColour() {
        // The chunk's PadStore reaches the client with the channel's colour; a recolour from the
        // tool resyncs it and redraws the pad's section.
        ServerPlayer player = join("painter", 3040.5, 63, 3038.5);
        Channel channel = ChannelData.get(host.server).create(player.getUUID(), "painter", "Paint",
                DyeColor.CYAN, ChannelAccess.PRIVATE);
        ItemStack linked = new ItemStack(ModItems.NETWORK_PAD.get());
        // A pad named Brush, linked to the cyan channel, with empty settings.
        linked.set(ModDataComponents.PAD_CONFIG, new PadConfig("Brush",
                Optional.of(new PadLink(channel.id(), player.getUUID())), new CompoundTag()));
        PadPos at = withPad(player, new BlockPos(3040, 64, 3040), Blocks.BARREL, linked);
        assertEquals(PadStore.get(level, at).id(), clientPads(at).pads().get(at).id(), "the client holds the pad");
        // The client colour is the dye's diffuse colour with the top byte masked off by &
        // 0xFFFFFF.
        assertEquals(DyeColor.CYAN.getTextureDiffuseColor() & 0xFFFFFF, clientPads(at).color(at));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETWORK_TOOL.get()));
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        NetworkToolMenu tool = assertInstanceOf(NetworkToolScreen.class, minecraft.screen).getMenu();
        // Takes the renderer's dirty sections now, so the later call sees only sections marked
        // after the recolour.
        minecraft.levelRenderer.takeDirtySections();
        // EDIT keeps the name Paint and packs lime and private into one value.
        tool.send(NetworkToolMenu.Action.EDIT, channel.id(), null, "Paint",
                NetworkToolMenu.pack(DyeColor.LIME, ChannelAccess.PRIVATE));
        // The channel object on the server changed at once.
        assertEquals(DyeColor.LIME, channel.color());
        for (int i = 0; i < 10; i++) host.server.tickServer();
        assertEquals(DyeColor.LIME.getTextureDiffuseColor() & 0xFFFFFF, clientPads(at).color(at),
                "the new colour reaches the client");
        // The pad's section key: block coordinates shifted right by 4 give section 190, 4, 190.
        assertTrue(minecraft.levelRenderer.takeDirtySections().contains(SectionPos.asLong(3040 >> 4, 64 >> 4, 3040 >> 4)),
                "the pad's section is redrawn");
    }

    @Test
    void clicksOutOfReachOrFromSpectatorsDoNothing() {
        ServerPlayer player = join("reacher", 3050.5, 63, 3048.5);
        PadPos at = barrelWithPad(player, new BlockPos(3050, 64, 3050));
        player.moveTo(3050.5, 63, 3042.5, 0, 0); // 7.5 blocks off, beyond the 4.5 reach
        // Sent straight, without press, so only the server decides what to do with the clicks.
        PacketDistributor.sendToServer(new PadClickPayload(at.pos(), at.face(), false));
        PacketDistributor.sendToServer(new PadClickPayload(at.pos(), at.face(), true));
        // The player's menu is still its inventory menu, so no pad menu opened.
        assertSame(player.inventoryMenu, player.containerMenu, "no menu out of reach");
        assertNotNull(PadStore.get(level, at), "no taking off out of reach");

        player.moveTo(3050.5, 63, 3048.5, 0, 0);
        // Spectator on both sides: the server player and the client's own player.
        player.setSpectator(true);
        minecraft.player.setSpectator(true);
        assertFalse(press(true), "the client leaves a spectator's click to the game");
        PacketDistributor.sendToServer(new PadClickPayload(at.pos(), at.face(), false));
        PacketDistributor.sendToServer(new PadClickPayload(at.pos(), at.face(), true));
        assertSame(player.inventoryMenu, player.containerMenu, "no menu for a spectator");
        assertNotNull(PadStore.get(level, at), "no taking off by a spectator");
    }

    @Test
    void padEditsRefuseWhatThePlayerMayNotDo() {
        // The stranger exists only on the server; their private channel gives the editor no
        // rights.
        ServerPlayer stranger = other("stranger");
        Channel foreign = ChannelData.get(host.server).create(stranger.getUUID(), "stranger", "Theirs",
                DyeColor.BLACK, ChannelAccess.PRIVATE);
        ServerPlayer player = join("editor", 3060.5, 63, 3058.5);
        PadPos at = barrelWithPad(player, new BlockPos(3060, 64, 3060));
        Pad pad = PadStore.get(level, at);
        PadMenu menu = openPad();

        menu.send(PadEditPayload.Action.JOIN, Resource.ITEMS, false, PadTarget.network(foreign.id()), "");
        // The player's own UUID names their personal channel, which may not be joined either.
        menu.send(PadEditPayload.Action.JOIN, Resource.ITEMS, false, PadTarget.network(player.getUUID()), "");
        assertNull(pad.link(), "neither a channel without LINK nor a personal channel is joined");
        // A barrel's pad may not send fluids, so the setting stays off.
        menu.send(PadEditPayload.Action.SET_SENDS, Resource.FLUIDS, true, null, "");
        assertFalse(pad.settings().sends(Resource.FLUIDS), "a barrel sends no fluids");
        // A random UUID names no pad.
        menu.send(PadEditPayload.Action.ADD_TARGET, Resource.ITEMS, false, PadTarget.pad(UUID.randomUUID()), "");
        assertTrue(pad.settings().targets(Resource.ITEMS).isEmpty(), "an unknown pad is no target");
        // A container id one past the open menu's.
        PacketDistributor.sendToServer(new PadEditPayload(menu.containerId + 1, PadEditPayload.Action.RENAME,
                Resource.ITEMS, false, null, "Stale"));
        assertEquals("", pad.name(), "an edit for another container is dropped");
    }

    @Test
    void toolActionsNeedTheRightRole() {
        ServerPlayer boss = other("boss");
        Channel theirs = ChannelData.get(host.server).create(boss.getUUID(), "boss", "Vault",
                DyeColor.GRAY, ChannelAccess.PRIVATE);
        ServerPlayer player = join("guest", 3070.5, 64, 3070.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETWORK_TOOL.get()));
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        NetworkToolMenu menu = assertInstanceOf(NetworkToolScreen.class, minecraft.screen).getMenu();

        // SELECT of another player's private channel leaves the tool with no selection.
        menu.send(NetworkToolMenu.Action.SELECT, theirs.id(), null, "", 0);
        assertNull(player.getMainHandItem().get(ModDataComponents.SELECTED_CHANNEL), "a private channel is not selected");
        menu.send(NetworkToolMenu.Action.EDIT, theirs.id(), null, "Mine", NetworkToolMenu.pack(DyeColor.RED, ChannelAccess.PUBLIC));
        // Edit and delete are both tried on the boss's channel and must change nothing.
        menu.send(NetworkToolMenu.Action.DELETE, theirs.id(), null, "", 0);
        assertSame(theirs, ChannelData.get(host.server).get(theirs.id()), "only the owner deletes");
        assertEquals("Vault", theirs.name(), "only configurers edit");
        // The player's UUID is the id of their personal channel.
        menu.send(NetworkToolMenu.Action.DELETE, player.getUUID(), null, "", 0);
        assertNotNull(ChannelData.get(host.server).get(player.getUUID()), "a personal channel is never deleted");

        // CREATE makes a shared channel and selects it on the tool, which the next line reads.
        menu.send(NetworkToolMenu.Action.CREATE, null, null, "Shed", NetworkToolMenu.pack(DyeColor.BLUE, ChannelAccess.SHARED));
        UUID shed = player.getMainHandItem().get(ModDataComponents.SELECTED_CHANNEL).id();
        // nobody is a name with no player online.
        menu.send(NetworkToolMenu.Action.ADD_MEMBER, shed, null, "nobody", 0);
        assertEquals(1, menu.messages(), "adding a player who is not online is refused with a message");
        assertTrue(ChannelData.get(host.server).get(shed).members().isEmpty());
    }

    @Test
    void menusCloseOnceTheirPadOrToolIsGone() {
        ServerPlayer player = join("leaver", 3080.5, 63, 3078.5);
        PadPos at = barrelWithPad(player, new BlockPos(3080, 64, 3080));
        openPad();
        // Ten blocks south of the barrel, out of reach; one tick is enough to close the menu.
        player.moveTo(3080.5, 63, 3068.5, 0, 0);
        host.server.tickServer();
        assertSame(player.inventoryMenu, player.containerMenu, "walking away closes the pad's menu");
        assertNull(minecraft.screen);

        player.moveTo(3080.5, 63, 3078.5, 0, 0);
        for (int i = 0; i < 5; i++) host.server.tickServer();
        openPad();
        // The pad is taken off on the server directly, with no player.
        Pads.takeOff(level, at, null);
        host.server.tickServer();
        assertSame(player.inventoryMenu, player.containerMenu, "a pad taken off closes its menu");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETWORK_TOOL.get()));
        // The tool is held for OPEN_TICKS server ticks before its use is called.
        for (int i = 0; i < NetworkToolMenu.OPEN_TICKS; i++) host.server.tickServer();
        player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        assertInstanceOf(NetworkToolMenu.class, player.containerMenu);
        // The tool leaves the hand, and one tick later its menu is closed.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.server.tickServer();
        assertSame(player.inventoryMenu, player.containerMenu, "putting the tool away closes its menu");
    }
}
