/*
 * Exercises cable faces end to end, with a server level and a connected client ticked together.
 * Helpers lay cables by using their item beside chests or chemical tanks, open a face's screen by
 * using its arm, send edit and entry payloads, and wrench faces into pulling. The tests then check
 * server settings, client syncs, saving across a chunk reload, collar models and outlines, the JEI
 * plug-in hooks on the screen, the config screen, and edits that are refused. Each test that joins
 * stores its player in the shared field, and leave() disconnects the client and removes that
 * player afterwards. Each test builds at its own x along row Z.
 */
package com.fenralia.cable;

import static com.fenralia.cable.Resource.ITEMS;
import static net.minecraft.core.Direction.EAST;
import static net.minecraft.core.Direction.UP;
import static net.minecraft.core.Direction.WEST;
import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenralia.FenraLia;
import com.fenralia.cable.CableBlock.Connection;
import com.fenralia.cable.CableSideMenu.Edit;
import com.fenralia.cable.CableSideMenu.Page;
import com.fenralia.cable.ListEntry.Comparison;
import com.fenralia.client.CableSideScreen;
import com.fenralia.content.ModBlocks;
import com.fenralia.content.ModItems;
import com.fenralia.content.ModMenus;
import com.fenralia.tower.EnergyTowerBlockEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.chemical.ChemicalStack;
import mekanism.common.ChemicalTankBlockEntity;
import mekanism.common.MekanismStandIn;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Host;
import standin.Plugins;

/** Cable face screens and their edits, saving and drawing, JEI on them and the configs. */
class CableJobsTest {
    /**
     * All builds share this row. Each test uses its own x (0, 32, 64 and so on), so their blocks
     * and chests do not touch.
     */
    private static final int Z = -3000;
    /**
     * A plain stone entry. Its variants made with withAmount and similar calls are compared by
     * equality with the lists the server stores.
     */
    private static final ListEntry STONE = ListEntry.of(ContentId.item(Items.STONE));
    private final Host host = Host.get();
    private final ServerLevel level = host.server.overworld();
    /**
     * Set by join(). It stays null in tests that never join, and then leave() has nothing to undo.
     */
    private ServerPlayer player;

    @AfterEach
    void leave() {
        if (player != null) {
            // Undoes join() in both places, so the next test starts with no connected client and
            // no leftover player in the level.
            Client.get().disconnect();
            level.removePlayerImmediately(player);
        }
    }

    /** A chest west (and east) of a cable placed with its item on stone; a connected player beside it. */
    private BlockPos cableByChests(int x, boolean east) {
        BlockPos pos = new BlockPos(x, 64, Z);
        // The chests are placed before the cable is laid, so the placed cable already sees them
        // and links to them.
        level.setBlockAndUpdate(pos.west(), Blocks.CHEST.defaultBlockState());
        if (east) level.setBlockAndUpdate(pos.east(), Blocks.CHEST.defaultBlockState());
        // The player must exist before lay(), because the cable is placed through the player's
        // hand.
        join(x);
        lay(pos, ModBlocks.ITEM_CABLE.get());
        return pos;
    }

    /** A connected player two blocks south of x. */
    private void join(int x) {
        player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "cabler"));
        // Two blocks south stands within reach of the cable. The refusal test moves the player to
        // Z + 9.5 to go out of reach.
        player.setPos(x + 0.5, 64, Z + 2.5);
        level.addNewPlayer(player);
        Client.get().connect(player);
    }

    /** The player places the cable with its item on stone. */
    private void lay(BlockPos pos, ItemLike cable) {
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        player.setItemInHand(MAIN_HAND, new ItemStack(cable));
        // The hit names pos.below() with face UP, so the item places the cable on top of the
        // stone, at pos.
        player.getMainHandItem().useOn(new UseOnContext(player, MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), UP, pos.below(), false)));
        // The hand is emptied so that later uses of the arm count as empty-handed.
        player.setItemInHand(MAIN_HAND, ItemStack.EMPTY);
        // The tick lets the client receive the placed cable.
        tick();
    }

    /**
     * Aims at the arm 0.45 from the centre along the side's normal. For WEST the point is (x +
     * 0.05, y + 0.5, z + 0.5), near that face, and the hit reports the side itself as its face.
     */
    private static BlockHitResult arm(BlockPos pos, Direction side) {
        Vec3 step = Vec3.atLowerCornerOf(side.getNormal()).scale(0.45);
        return new BlockHitResult(Vec3.atCenterOf(pos).add(step), side, pos, false);
    }

    /** Uses the arm with an empty hand; the screen the client opened. */
    private CableSideScreen use(BlockPos pos, Direction side) {
        // The use must consume the action. The screen is then read from the client's current
        // screen.
        assertTrue(level.getBlockState(pos).useWithoutItem(level, player, arm(pos, side)).consumesAction());
        return assertInstanceOf(CableSideScreen.class, mc().screen);
    }

    /** Sneak-uses the arm with the wrench, the held item first as the game does. */
    private void wrench(BlockPos pos, Direction side) {
        player.setItemInHand(MAIN_HAND, new ItemStack(ModItems.WRENCH.get()));
        player.setShiftKeyDown(true);
        // onItemUseFirst runs before the block's own use, as in the game. Only while sneaking does
        // the wrench act on the face; after this a face is PULL, as the later assertions on link()
        // show.
        player.getMainHandItem().onItemUseFirst(new UseOnContext(player, MAIN_HAND, arm(pos, side)));
        player.setShiftKeyDown(false);
        player.setItemInHand(MAIN_HAND, ItemStack.EMPTY);
        // The tick carries the new connection to the client.
        tick();
    }

    private CableBlockEntity cable(BlockPos pos) {
        return (CableBlockEntity) level.getBlockEntity(pos);
    }

    private Connection link(BlockPos pos, Direction side) {
        // Reads the side's Connection property from the server's block state.
        return level.getBlockState(pos).getValue(CableBlock.connection(side));
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private void tick() {
        // The server ticks first and the client second, so packets sent during the server tick are
        // handled in the same step.
        host.server.tickServer();
        Client.get().tick();
    }

    /**
     * The offsets are relative to the GUI's top-left corner. A left press and release are sent at
     * the same point.
     */
    private static void click(CableSideScreen screen, int x, int y) {
        screen.mouseClicked(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0);
        screen.mouseReleased(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0);
    }

    private static void edit(int containerId, int resource, Edit edit, int value) {
        edit(containerId, resource, edit.ordinal(), value);
    }

    /**
     * The int overload lets tests send edit ordinals that match no Edit, such as
     * Edit.values().length.
     */
    private static void edit(int containerId, int resource, int edit, int value) {
        PacketDistributor.sendToServer(new CableSideEditPayload(containerId, resource, edit, 0, value,
                Optional.empty(), SlotSet.ANY));
    }

    private static void put(int containerId, Page page, ListEntry entry) {
        PacketDistributor.sendToServer(new CableSideEntryPayload(containerId, ITEMS, page, -1, entry, null));
    }

    @Test
    void usingALinkedFaceOpensItsReceiveRulesAndEditsComeBack() {
        BlockPos pos = cableByChests(0, false);
        // No neighbour lies above the cable, so its UP side has nothing to configure.
        assertEquals(InteractionResult.PASS, level.getBlockState(pos).useWithoutItem(level, player, arm(pos, UP)),
                "a side linked to nothing opens nothing");
        assertNull(mc().screen);

        CableSideScreen screen = use(pos, WEST);
        CableSideMenu menu = screen.getMenu();
        assertEquals(ModMenus.RECEIVE_RULES.get(), menu.getType());
        assertNull(menu.upgradeSlot(), "no upgrade slot on the receive page");
        // The sync counter before any edit. The test later requires it to have grown.
        int received = menu.received();
        ResourceSettings items = cable(pos).side(WEST).of(ITEMS);

        // The priority is checked before any tick, so the server has already applied the click's
        // payload by then.
        click(screen, 164, 143); // the priority row's "+"
        assertEquals(1, items.priority(), "the server took the step");
        put(menu.containerId, Page.RECEIVE, STONE.withAmount(8));
        assertEquals(List.of(STONE.withAmount(8)), items.rules());
        // One tick brings the server's sync back into the client menu.
        tick();
        assertEquals(1, menu.syncedSettings().of(ITEMS).priority(), "synced back");
        assertEquals(List.of(STONE.withAmount(8)), menu.syncedSettings().of(ITEMS).rules());
        assertTrue(menu.received() > received, "through CableSideSyncPayload");
    }

    @Test
    void usingAPullingFaceOpensItsPullSettingsWithTheUpgradeSlot() {
        BlockPos pos = cableByChests(32, false);
        // The west face becomes pulling, so using it opens the pull settings instead of the
        // receive rules.
        wrench(pos, WEST);
        // The upgrade is put in hotbar slot 0, where the click at (16, 218) picks it up.
        player.getInventory().setItem(0, new ItemStack(ModItems.ELITE_UPGRADE.get()));

        CableSideScreen screen = use(pos, WEST);
        CableSideMenu menu = screen.getMenu();
        assertEquals(ModMenus.PULL_SETTINGS.get(), menu.getType());
        click(screen, 164, 127); // the interval row's "+": 20 (the least without upgrade) + 5
        assertEquals(25, cable(pos).side(WEST).of(ITEMS).interval());
        click(screen, 16, 218); // picks up the upgrade from the first hotbar slot
        click(screen, -12, 15); // puts it into the upgrade slot, left of the panel
        assertEquals(CableUpgrade.ELITE, cable(pos).upgrade(), "the upgrade moved into the cable");
        assertEquals(CableUpgrade.ELITE, menu.upgrade(), "and into the client menu's slot");
        // Thirty ticks is longer than the 25-tick interval, so the face has had time to pull at
        // least once.
        for (int i = 0; i < 30; i++) tick();
        assertEquals(25, menu.syncedSettings().of(ITEMS).interval());
        // Long.MIN_VALUE means the face has not pulled yet.
        assertTrue(menu.lastPull(ITEMS) > Long.MIN_VALUE, "the face pulled");
        // lastPulls is an array indexed by the Resource ordinal.
        assertEquals(cable(pos).lastPulls(WEST)[ITEMS.ordinal()], menu.lastPull(ITEMS), "through CablePullTimesPayload");
    }

    @Test
    void aGasLinePullsAChemicalFromOneTankIntoAnotherUpToTheFarFacesRule() {
        BlockPos first = new BlockPos(320, 64, Z);
        // The layout runs west to east: source tank, first cable, last cable, far tank.
        BlockPos last = first.east();
        level.setBlockAndUpdate(first.west(), MekanismStandIn.CHEMICAL_TANK.get().defaultBlockState());
        level.setBlockAndUpdate(last.east(), MekanismStandIn.CHEMICAL_TANK.get().defaultBlockState());
        join(320);
        lay(first, ModBlocks.GAS_CABLE.get());
        lay(last, ModBlocks.GAS_CABLE.get());
        ChemicalTankBlockEntity from = (ChemicalTankBlockEntity) level.getBlockEntity(first.west());
        ChemicalTankBlockEntity into = (ChemicalTankBlockEntity) level.getBlockEntity(last.east());
        from.insertChemical(new ChemicalStack(MekanismStandIn.HYDROGEN, 5000), Action.EXECUTE);
        // The rule sits on the last cable's east face, toward the far tank. It tops that tank up
        // to 1500 of anything in the mekanism fuel chemical tag.
        cable(last).side(EAST).of(Resource.GASES).addRule(ListEntry.of(ContentId.tag(ContentId.Kind.CHEMICAL,
                ResourceLocation.fromNamespaceAndPath("mekanism", "fuel"))).withAmount(1500).withComparison(Comparison.TOP_UP));
        // Only the first cable's west face pulls, from the source tank.
        wrench(first, WEST);

        // Two hundred ticks gives the transfer time to stop at the rule's amount.
        for (int i = 0; i < 200; i++) tick();
        assertEquals(MekanismStandIn.HYDROGEN.get(), into.getChemicalInTank(0).getChemical(), "hydrogen reached the far tank");
        assertEquals(1500, into.getChemicalInTank(0).getAmount(), "topped up to the far face's rule on the fuel tag");
        // 5000 - 1500 = 3500, so nothing beyond the top-up left the source tank.
        assertEquals(3500, from.getChemicalInTank(0).getAmount());
    }

    @Test
    void theWrenchWithoutSneakingLeavesTheUseToTheFaceAndLeavesOtherBlocksAlone() {
        BlockPos pos = cableByChests(256, false);
        player.setItemInHand(MAIN_HAND, new ItemStack(ModItems.WRENCH.get()));
        UseOnContext onCable = new UseOnContext(player, MAIN_HAND, arm(pos, WEST));
        // Without sneaking the wrench passes, and the face stays CONNECTED.
        assertEquals(InteractionResult.PASS, player.getMainHandItem().onItemUseFirst(onCable));
        assertEquals(Connection.CONNECTED, link(pos, WEST));
        // The block also passes the wrench on to the empty-hand use, which is why the face's
        // screen still opens.
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, level.getBlockState(pos)
                .useItemOn(player.getMainHandItem(), level, player, MAIN_HAND, arm(pos, WEST)));
        assertEquals(Page.RECEIVE, use(pos, WEST).getMenu().page(ITEMS), "the face's screen opens");

        // While sneaking, the wrench on a chest passes and leaves the chest's state unchanged.
        player.setShiftKeyDown(true);
        BlockState chest = level.getBlockState(pos.west());
        assertEquals(InteractionResult.PASS, player.getMainHandItem().onItemUseFirst(
                new UseOnContext(player, MAIN_HAND, arm(pos.west(), UP))), "a chest is no cable");
        assertEquals(chest, level.getBlockState(pos.west()));
    }

    @Test
    void settingsAndUpgradeSurviveTheChunkAndTheClientShowsTheRule() {
        BlockPos pos = cableByChests(64, true);
        wrench(pos, WEST);
        CableBlockEntity cable = cable(pos);
        // The upgrade is put straight into the server entity's slot, not through a menu.
        cable.upgradeSlot().setStackInSlot(0, new ItemStack(ModItems.ADVANCED_UPGRADE.get()));
        cable.side(WEST).of(ITEMS).setInterval(40);
        // The blacklisted dirt comes first, so the shown rule must skip it and pick the first
        // allow rule, the stone rule.
        ListEntry dirt = ListEntry.of(ContentId.item(Items.DIRT)).withBlacklist(true);
        cable.side(EAST).of(ITEMS).addRule(dirt);
        cable.side(EAST).of(ITEMS).addRule(STONE.withAmount(16));
        // The tick syncs the server entity to the client's copy, which is read next.
        tick();
        CableBlockEntity client = (CableBlockEntity) mc().level.getBlockEntity(pos);
        assertEquals(new CableBlockEntity.ShownRule(STONE.withAmount(16), ITEMS), client.shownRule(EAST),
                "the client shows the first allow rule on the east arm");
        // The west face pulls, so it shows no rule.
        assertNull(client.shownRule(WEST), "not on a pulling arm");
        Client.get().renderFrame(0, 0, 0); // the rule renderer draws it

        ChunkPos chunk = new ChunkPos(pos);
        // Unloading must succeed, and getChunk then loads the chunk again from its saved data.
        // That gives a new entity, which assertNotSame checks.
        assertTrue(level.getChunkSource().unload(chunk.x, chunk.z));
        level.getChunk(chunk.x, chunk.z);
        CableBlockEntity loaded = cable(pos);
        assertNotSame(cable, loaded);
        assertEquals(CableUpgrade.ADVANCED, loaded.upgrade());
        assertEquals(40, loaded.side(WEST).of(ITEMS).interval());
        assertEquals(List.of(dirt, STONE.withAmount(16)), loaded.side(EAST).of(ITEMS).rules());
        assertEquals(Connection.PULL, link(pos, WEST));
        // A scheduled tick after the reload shows that the pulling face keeps working.
        assertTrue(level.getBlockTicks().hasScheduledTick(pos, ModBlocks.ITEM_CABLE.get()), "it pulls on");
        // The client's entity is fetched again because the reload replaced it.
        client = (CableBlockEntity) mc().level.getBlockEntity(pos);
        assertEquals(new CableBlockEntity.ShownRule(STONE.withAmount(16), ITEMS), client.shownRule(EAST),
                "the reloaded chunk shows it again");
    }

    @Test
    void theClientDrawsCollarsOnPullingArmsAndOutlinesTheAimedArm() {
        BlockPos pos = cableByChests(96, false);
        wrench(pos, WEST);
        ClientLevel client = mc().level;
        BlockState pulling = client.getBlockState(pos);
        // The reach is worked out on the client from the pulling state, as the gap between the arm
        // and the chest.
        double reach = CableReach.reach(CableReach.reaches(client, pos, pulling), WEST);
        assertTrue(reach > 0, "the chest leaves a gap to reach across");

        // A bake where each collar has one quad from its box's min x to its max x at zero reach.
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        // Every cable state gets a base model, so the bake event has a model to replace for each
        // state.
        for (BlockState state : ModBlocks.ITEM_CABLE.get().getStateDefinition().getPossibleStates()) {
            models.put(BlockModelShaper.stateToModelLocation(state), BakedModel.EMPTY);
        }
        for (Direction side : Direction.values()) {
            // Eight ints per vertex, four vertices. Indices 0 and 8 are the x of the first and
            // second vertex, set to the collar box's min and max x.
            int[] vertices = new int[32];
            vertices[0] = Float.floatToRawIntBits((float) CableReach.collar(side, 0).minX);
            vertices[8] = Float.floatToRawIntBits((float) CableReach.collar(side, 0).maxX);
            List<BakedQuad> quads = List.of(new BakedQuad(vertices, -1, side, null, true));
            // One standalone pull-collar model for each side. It answers with its quad only when
            // no face is given.
            models.put(ModelResourceLocation.standalone(FenraLia.id("block/item_cable/modes/pull_" + side.getSerializedName())),
                    (state, face, random) -> face == null ? quads : List.of());
        }
        // Posting the event lets the mod replace entries in models. The state's model is looked up
        // only afterwards.
        host.modBus.post(new ModelEvent.ModifyBakingResult(models));
        BakedModel model = models.get(BlockModelShaper.stateToModelLocation(pulling));
        // The model data comes from getModelData for this level and position, so it carries the
        // reach the collar is stretched by.
        List<BakedQuad> quads = model.getQuads(pulling, null, RandomSource.create(),
                model.getModelData(client, pos, pulling, ModelData.EMPTY), null);
        assertEquals(1, quads.size(), "the one pulling side's collar");
        AABB reached = CableReach.collar(WEST, reach);
        assertEquals(reached.minX, Float.intBitsToFloat(quads.getFirst().getVertices()[0]), 1e-5, "stretched to the chest");
        assertEquals(reached.maxX, Float.intBitsToFloat(quads.getFirst().getVertices()[8]), 1e-5);
        // The same state with the west side only CONNECTED must give no collar quads.
        BlockState linked = pulling.setValue(CableBlock.connection(WEST), Connection.CONNECTED);
        BakedModel plain = models.get(BlockModelShaper.stateToModelLocation(linked));
        assertTrue(plain.getQuads(linked, null, RandomSource.create(),
                plain.getModelData(client, pos, linked, ModelData.EMPTY), null).isEmpty(), "no collar without pulling");

        // Aiming at the west arm with the wrench in hand: the arm's outline in the pulling colour.
        mc().player.setItemInHand(MAIN_HAND, new ItemStack(ModItems.WRENCH.get()));
        List<Float> xs = new ArrayList<>();
        int[] colour = new int[1];
        // Records every vertex x and the last colour, packed as alpha, red, green, blue from the
        // top byte down.
        VertexConsumer lines = new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { xs.add(x); return this; }
            public VertexConsumer setColor(int r, int g, int b, int a) { colour[0] = a << 24 | r << 16 | g << 8 | b; return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setUv1(int u, int v) { return this; }
            public VertexConsumer setUv2(int u, int v) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
        Minecraft mc = mc();
        // Every render type gets the recording consumer, so whatever lines the mod draws land in
        // xs.
        RenderHighlightEvent.Block event = new RenderHighlightEvent.Block(mc.levelRenderer, mc.gameRenderer.getMainCamera(),
                arm(pos, WEST), mc.getTimer(), new PoseStack(), type -> lines);
        NeoForge.EVENT_BUS.post(event);
        assertTrue(event.isCanceled(), "the whole-block outline is replaced");
        assertEquals(0xCCFFAA00, colour[0], "the pulling colour");
        // Lines are drawn relative to the camera. Adding the camera's x minus the block's x turns
        // them into block-local x, where the block's west face is 0.
        double offset = mc.gameRenderer.getMainCamera().getPosition().x - pos.getX();
        // A minimum of -reach means the outline runs past the west face as far as the chest. A
        // maximum of 6/16 is the core's west edge.
        assertEquals(-reach, xs.stream().mapToDouble(x -> x).min().orElseThrow() + offset, 1e-4, "the collar reaches the chest");
        assertEquals(6 / 16.0, xs.stream().mapToDouble(x -> x).max().orElseThrow() + offset, 1e-4, "the arm ends at the core");
    }

    @Test
    void jeiFindsTheScreensAreasAndDropsAnIngredientIntoANewEntry() {
        BlockPos pos = cableByChests(128, false);
        wrench(pos, WEST);
        CableSideScreen screen = use(pos, WEST);
        // The rectangles are matched by their toString text.
        List<String> areas = Plugins.jei().extraAreas(screen).stream().map(Rect2i::toString).toList();
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        // The upgrade slot's area spans from left - 21 to left - 3 and from top + 6 to top + 24.
        // It contains the earlier click at (-12, 15).
        assertTrue(areas.contains(new Rect2i(left - 21, top + 6, 18, 18).toString()), "the upgrade slot: " + areas);
        assertTrue(areas.contains(new Rect2i(left - 22, top + 28, 20, 20).toString()), "the first tool: " + areas);

        // An item page offers no drop targets for a fluid.
        assertTrue(Plugins.jei().ghostTargets(screen, new FluidStack(Fluids.WATER, 1000)).isEmpty(), "no fluid on items");
        var targets = Plugins.jei().ghostTargets(screen, new ItemStack(Items.STONE));
        assertEquals(2, targets.size(), "the list and its add button");
        // Dropping on the first target, the list, opens an entry editor. After that only the
        // editor's slot is offered, and Return saves the entry.
        targets.getFirst().accept(new ItemStack(Items.STONE));
        assertEquals(1, Plugins.jei().ghostTargets(screen, new ItemStack(Items.STONE)).size(), "now the editor's slot");
        screen.keyPressed(InputConstants.KEY_RETURN, 0, 0);
        // On a pulling face the entry goes into the filter, not the rules.
        assertEquals(List.of(STONE), cable(pos).side(WEST).of(ITEMS).filter());
    }

    @Test
    void theConfigScreenIsRegisteredAndAConfigValueChangesBehaviour() {
        IConfigScreenFactory factory = host.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        ConfigurationScreen screen = assertInstanceOf(ConfigurationScreen.class, factory.createScreen(host.container, null));
        // The config screen lists three configs.
        assertEquals(3, screen.configs().size());

        BlockPos pos = new BlockPos(160, 64, Z);
        level.setBlockAndUpdate(pos, ModBlocks.ENERGY_TOWER.get().defaultBlockState());
        Direction rear = ((EnergyTowerBlockEntity) level.getBlockEntity(pos)).rear();
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, rear);
        // This is only simulated: of 2,000,000 offered, 1,000,000 is accepted by the empty tower.
        assertEquals(1_000_000, energy.receiveEnergy(2_000_000, true));
        ModConfig towers = host.container.getConfigs().stream()
                .filter(config -> config.getFileName().equals("fenralia-towers-server.toml")).findFirst().orElseThrow();
        // The same capability object follows the new 5000 capacity, so the capacity is read from
        // the config when energy is offered.
        towers.getSpec().acceptConfig(Map.of("storage.energyCapacity", 5000));
        try {
            assertEquals(5000, energy.receiveEnergy(2_000_000, true), "the file's capacity");
        } finally {
            // In finally, so the reset is also reached when the assertion fails.
            towers.getSpec().acceptConfig(Map.of());
        }
    }

    @Test
    void editsFromAPlayerWhoMayNotEditOrWithBadOrdinalsAreRefused() {
        BlockPos pos = cableByChests(192, false);
        ResourceSettings items = cable(pos).side(WEST).of(ITEMS);
        int id = use(pos, WEST).getMenu().containerId;
        int res = ITEMS.ordinal();
        edit(id, res, Edit.STEP_PRIORITY, 1);
        assertEquals(1, items.priority(), "a fair edit is taken");

        // Each of the next sends has to be refused. The first uses another container id, then
        // resource indices 99 and -1, then an edit ordinal one past the end, then an entry payload
        // with page ordinal 7.
        edit(id + 1, res, Edit.STEP_PRIORITY, 1);
        edit(id, 99, Edit.STEP_PRIORITY, 1);
        edit(id, -1, Edit.STEP_PRIORITY, 1);
        edit(id, res, Edit.values().length, 1);
        PacketDistributor.sendToServer(new CableSideEntryPayload(id, res, 7, -1, STONE, Optional.empty()));
        player.setSpectator(true);
        edit(id, res, Edit.STEP_PRIORITY, 1);
        player.setSpectator(false);
        // Z + 9.5 is seven blocks further south than the usual spot.
        player.setPos(pos.getX() + 0.5, 64, Z + 9.5);
        edit(id, res, Edit.STEP_PRIORITY, 1);
        player.setPos(pos.getX() + 0.5, 64, Z + 2.5);
        assertEquals(1, items.priority(), "another menu, bad ordinals, a spectator and a player too far");
        assertTrue(items.rules().isEmpty());

        // Closing the screen closes the menu, so a later edit on its id is refused.
        mc().screen.onClose();
        edit(id, res, Edit.STEP_PRIORITY, 1);
        assertEquals(1, items.priority(), "a closed menu");
    }

    @Test
    void editsKeepToTheirPageTheirEntriesAndTheUpgradesLimits() {
        BlockPos pos = cableByChests(224, false);
        wrench(pos, WEST);
        ResourceSettings items = cable(pos).side(WEST).of(ITEMS);
        int id = use(pos, WEST).getMenu().containerId;
        int res = ITEMS.ordinal();

        // The face pulls, so a receive-page priority edit and a receive rule are both ignored.
        edit(id, res, Edit.SET_PRIORITY, 5);
        put(id, Page.RECEIVE, STONE);
        // A fluid entry does not fit the items resource and is dropped.
        put(id, Page.PULL, ListEntry.of(ContentId.fluid(Fluids.WATER)));
        assertEquals(0, items.priority(), "a receive edit on the pull page");
        assertTrue(items.rules().isEmpty() && items.filter().isEmpty(), "a rule on the pull page, a fluid on items");
        ListEntry slotted = STONE.withFrom(SlotSet.of(0)).withInto(SlotSet.of(1));
        ListEntry dirt = ListEntry.of(ContentId.item(Items.DIRT)).withBlacklist(true);
        put(id, Page.PULL, slotted);
        // The blacklist entry is stored without its slot sets, so it equals the plain dirt entry.
        put(id, Page.PULL, dirt.withFrom(SlotSet.of(0)).withInto(SlotSet.of(1)));
        assertEquals(List.of(slotted, dirt), items.filter(), "a blacklist entry takes any slots");

        // With no upgrade, 20 is the least interval. Setting it is stored as 1, while 21 is kept
        // as it is.
        edit(id, res, Edit.SET_INTERVAL, 20);
        assertEquals(1, items.interval(), "at the upgrade's least interval: as fast as it allows");
        edit(id, res, Edit.SET_INTERVAL, 21);
        assertEquals(21, items.interval());
        // 4 is at the capacity and is stored as maxAmount(ITEMS). 3 is stored as 3.
        edit(id, res, Edit.SET_AMOUNT, 4);
        assertEquals(ResourceSettings.maxAmount(ITEMS), items.amount(), "at the capacity: the most");
        edit(id, res, Edit.SET_AMOUNT, 3);
        assertEquals(3, items.amount());

        Distribution distribution = items.distribution();
        // Ordinals past either end are ignored: the distribution stays the same and the schedule
        // stays ALWAYS.
        edit(id, res, Edit.SET_DISTRIBUTION, Distribution.values().length);
        edit(id, res, Edit.SET_SCHEDULE, -1);
        assertEquals(distribution, items.distribution(), "an ordinal past the end");
        assertEquals(Schedule.ALWAYS, items.schedule());
    }
}
