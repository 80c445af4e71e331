// Stand-in host, client side: starts FenraLiaClient and connects a local client to the server over a loopback.
package standin;

import com.fenralia.client.FenraLiaClient;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * Does what the game's client does for the mod: constructs {@link FenraLiaClient}, posts the client
 * registration events, bakes (empty) models, and keeps a client level per server level in step with
 * the server (blocks, block entity update tags and packets, synced chunk attachments). A server player
 * can be played by the local client ({@link #connect}): payloads then loop back to it, and the menus
 * it opens are built on the client from the buffer the server wrote, with the registered screen.
 */
public final class Client {
    private static @Nullable Client instance;

    public final FenraLiaClient mod;
    private final IEventBus modBus;
    private final ModContainer container;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> rendererProviders = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new LinkedHashMap<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final Map<ResourceKey<Level>, ClientLevel> levels = new LinkedHashMap<>();
    private final Connection connection = new Connection();
    private @Nullable MinecraftServer server;
    private @Nullable RegistryAccess registries;
    private @Nullable ServerPlayer connected;

    private Client(IEventBus modBus, ModContainer container) {
        this.modBus = modBus;
        this.container = container;
        this.mod = new FenraLiaClient(modBus, container);
    }

    /** Host: constructs the client entry point, right after the common one. */
    public static Client construct(IEventBus modBus, ModContainer container) {
        instance = new Client(modBus, container);
        return instance;
    }

    /** The client of this JVM (started with the host). */
    public static Client get() {
        Host.get();
        if (instance == null) throw new IllegalStateException("The client was not constructed");
        return instance;
    }

    /** Host: after the registration events, once the server exists. */
    public static void start(MinecraftServer server) {
        if (instance == null) throw new IllegalStateException("The client was not constructed");
        instance.startWith(server);
    }

    private void startWith(MinecraftServer server) {
        this.server = server;
        this.registries = server.registryAccess();
        ModList.get().addContainer(container);
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers(rendererProviders));
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        bakeModels();
        reloadResources();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(
                minecraft.getItemRenderer(), minecraft.font);
        rendererProviders.forEach((type, provider) -> renderers.put(type, provider.create(context)));

        server.setBlockUpdateListener(server.blockUpdateListener().andThen(this::blockChanged));
        AttachmentHolder.setSyncListener(this::syncRequested);
        NeoForge.EVENT_BUS.addListener(this::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(this::onChunkUnload);
        ServerPlayer.MENU_OPENED = this::menuOpened;
        ServerPlayer.MENU_CLOSED = this::menuClosed;
        NetworkRegistry.setLoopback(new NetworkRegistry.Loopback() {
            @Override
            public @Nullable Player clientPlayerFor(ServerPlayer player) {
                return player == connected ? minecraft.player : null;
            }

            @Override
            public @Nullable ServerPlayer localServerPlayer() {
                return connected;
            }

            @Override
            public RegistryAccess clientRegistryAccess() {
                return registries;
            }
        });
        for (ServerLevel level : server.getAllLevels()) {
            for (LevelChunk chunk : level.getChunkSource().loadedChunks()) sendChunk(level, chunk);
        }
    }

    // ---- registrations

    /** The block entity renderers made from the registered providers, by type. */
    public Map<BlockEntityType<?>, BlockEntityRenderer<?>> blockEntityRenderers() {
        return Collections.unmodifiableMap(renderers);
    }

    /** Bakes every block state model and the additional models; nothing is loaded, so each is empty. */
    public void bakeModels() {
        Set<ModelResourceLocation> additional = new LinkedHashSet<>();
        modBus.post(new ModelEvent.RegisterAdditional(additional));
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                models.put(BlockModelShaper.stateToModelLocation(state), BakedModel.EMPTY);
            }
        }
        for (ModelResourceLocation location : additional) models.put(location, BakedModel.EMPTY);
        modBus.post(new ModelEvent.ModifyBakingResult(models));
        minecraft.getModelManager().setModels(models);
        modBus.post(new ModelEvent.BakingCompleted(minecraft.getModelManager(), models));
    }

    /** A resource reload: every registered listener runs (there are no resource packs here). */
    public void reloadResources() {
        for (PreparableReloadListener listener : reloadListeners) listener.reload(ResourceManager.EMPTY);
    }

    // ---- the client levels

    /** The client's copy of a server dimension. */
    public ClientLevel level(ResourceKey<Level> dimension) {
        // The game's client holds only the level the player is in; here a client copy is made and
        // kept for every server dimension asked for.
        return levels.computeIfAbsent(dimension, key -> {
            ServerLevel level = server.getLevel(key);
            ClientLevel client = new ClientLevel(key, registries, level.getMinBuildHeight(), level.getHeight());
            client.setGameTime(level.getGameTime());
            return client;
        });
    }

    private ClientLevel level(Level server) {
        return level(server.dimension());
    }

    /** A chunk packet: the chunk's blocks, block entities (update tags) and synced attachments. */
    private void sendChunk(ServerLevel level, LevelChunk chunk) {
        ClientLevel client = level(level);
        LevelChunk mirror = client.getChunk(chunk.getPos().x, chunk.getPos().z);
        for (Map.Entry<BlockPos, BlockState> entry : chunk.getBlockStates().entrySet()) {
            client.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
        }
        for (BlockEntity entity : chunk.getBlockEntities().values()) {
            BlockEntity copy = client.getBlockEntity(entity.getBlockPos());
            if (copy != null) copy.handleUpdateTag(entity.getUpdateTag(registries).copy(), registries);
        }
        for (AttachmentType<?> type : chunk.syncedTypes()) copyAttachment(chunk, mirror, type, true);
    }

    private void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            sendChunk(level, chunk);
        }
    }

    private void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            level(level).getChunkSource().unload(chunk.getPos().x, chunk.getPos().z);
        }
    }

    /** A block update packet, then the block entity's data packet if it sends one. */
    private void blockChanged(ServerLevel level, BlockPos pos) {
        ClientLevel client = level(level);
        client.setGameTime(level.getGameTime());
        if (client.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            sendChunk(level, level.getChunk(pos.getX() >> 4, pos.getZ() >> 4));
            return;
        }
        BlockState state = level.getBlockState(pos);
        client.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
        BlockEntity entity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        BlockEntity copy = client.getBlockEntity(pos);
        if (entity == null || copy == null) return;
        Packet<?> packet = entity.getUpdatePacket();
        if (packet instanceof ClientboundBlockEntityDataPacket data) {
            copy.onDataPacket(connection, data, registries);
        }
    }

    /** A synced attachment asked to be sent: chunk attachments go to the client chunk, the player's to the local player. */
    private void syncRequested(AttachmentHolder holder, AttachmentType<?> type) {
        if (holder instanceof LevelChunk chunk && chunk.getLevel() instanceof ServerLevel level) {
            holder.takeSyncRequests();
            LevelChunk mirror = level(level).getChunkSource().getChunkNow(chunk.getPos().x, chunk.getPos().z);
            if (mirror == null) sendChunk(level, chunk);
            else copyAttachment(chunk, mirror, type, false);
        } else if (holder == connected && minecraft.player != null) {
            holder.takeSyncRequests();
            copyAttachment(holder, minecraft.player, type, false);
        }
    }

    /** Writes the holder's value with the type's sync handler and reads it into the client holder. */
    private <T> void copyAttachment(AttachmentHolder from, AttachmentHolder to, AttachmentType<T> type, boolean initial) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        from.writeSync(type, buf, initial);
        to.readSync(type, new RegistryFriendlyByteBuf(buf, registries));
    }

    // ---- the local player

    /** The server player the local client plays, or null. */
    public @Nullable ServerPlayer connected() {
        return connected;
    }

    /** Logs the local client in as this server player: a LocalPlayer in the client copy of its level. */
    public LocalPlayer connect(ServerPlayer player) {
        if (connected != null) disconnect();
        ClientLevel level = level(player.level());
        LocalPlayer local = new LocalPlayer(level, player.getGameProfile(), player);
        local.setId(player.getId());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        local.setCreative(player.isCreative());
        local.setSpectator(player.isSpectator());
        level.addFreshEntity(local);
        ClientPacketListener listener = new ClientPacketListener(registries);
        listener.addPlayer(new PlayerInfo(player.getGameProfile()));
        connected = player;
        minecraft.level = level;
        minecraft.player = local;
        minecraft.setConnection(listener);
        minecraft.gameRenderer.getMainCamera().setPosition(local.getEyePosition());
        player.containerSynchronizer = synchronizer(local);
        player.inventoryMenu.setSynchronizer(player.containerSynchronizer);
        for (AttachmentType<?> type : player.syncedTypes()) copyAttachment(player, local, type, true);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
        return local;
    }

    /** Logs the local client out: the screen closes and the player and level go. */
    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        minecraft.setScreen(null);
        if (minecraft.player != null) minecraft.player.discard();
        minecraft.player = null;
        minecraft.level = null;
        minecraft.setConnection(null);
        connected = null;
    }

    /** What the server menus send reaches the client menu with the same container id. */
    private static ContainerSynchronizer synchronizer(LocalPlayer local) {
        return new ContainerSynchronizer() {
            private @Nullable AbstractContainerMenu target(AbstractContainerMenu menu) {
                if (local.containerMenu.containerId == menu.containerId) return local.containerMenu;
                return menu.containerId == local.inventoryMenu.containerId ? local.inventoryMenu : null;
            }

            @Override
            public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
                AbstractContainerMenu target = target(menu);
                if (target == null) return;
                List<ItemStack> copies = new ArrayList<>();
                for (ItemStack stack : items) copies.add(stack.copy());
                target.initializeContents(menu.getStateId(), copies, carried.copy());
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                AbstractContainerMenu target = target(menu);
                if (target != null) target.setItem(slot, menu.getStateId(), stack.copy());
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
                AbstractContainerMenu target = target(menu);
                if (target != null) target.setCarried(stack.copy());
            }
        };
    }

    /** The open-screen packet: the client menu from the written buffer, then its registered screen. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void menuOpened(ServerPlayer player, ServerPlayer.OpenedMenu opened) {
        LocalPlayer local = minecraft.player;
        if (player != connected || local == null) return;
        // Block changes of this tick reach the client before the screen, so the menu finds its blocks.
        for (ServerLevel level : server.getAllLevels()) level.getChunkSource().broadcastChanges();
        MenuType<?> type = opened.type();
        AbstractContainerMenu menu = opened.hasExtraData()
                ? type.create(opened.containerId(), local.getInventory(),
                        new RegistryFriendlyByteBuf(opened.data().copy(), registries))
                : type.create(opened.containerId(), local.getInventory());
        Optional<MenuScreens.ScreenConstructor> factory = (Optional) MenuScreens.getScreenFactory(type);
        if (factory.isEmpty()) {
            System.err.println("[standin] No screen registered for menu type " + BuiltInRegistries.MENU.getKey(type));
            return;
        }
        local.containerMenu = menu;
        minecraft.setScreen(factory.get().create(menu, local.getInventory(), opened.title()));
    }

    /** The close-container packet: the client's menu goes back to the inventory and the screen closes. */
    private void menuClosed(ServerPlayer player) {
        if (player == connected && minecraft.player != null) minecraft.player.clientSideCloseContainer();
    }

    // ---- ticks and frames

    /** One client tick: the levels take the server's time, the open screen ticks. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        // Unlike the game's client tick, nothing in the client levels ticks here: no entities and
        // no block entity tickers. Only the game time follows the server.
        levels.forEach((key, level) -> level.setGameTime(server.getLevel(key).getGameTime()));
        if (minecraft.screen != null) minecraft.screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One frame: block entity renderers in view, the level stages, then the open screen. Nothing is drawn. */
    public void renderFrame(int mouseX, int mouseY, float partialTick) {
        minecraft.getTimer().setPartialTick(partialTick);
        if (minecraft.player != null) minecraft.gameRenderer.getMainCamera().setPosition(minecraft.player.getEyePosition());
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        PoseStack pose = new PoseStack();
        if (minecraft.level != null) {
            for (LevelChunk chunk : minecraft.level.getChunkSource().loadedChunks()) {
                for (BlockEntity entity : chunk.getBlockEntities().values()) renderBlockEntity(entity, partialTick, pose, buffers);
            }
            // Only these two stages are posted, in this order. The game posts every stage each
            // frame, so a listener for any other stage never runs here.
            for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
                    RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, minecraft.levelRenderer, pose, 0,
                        minecraft.getTimer(), minecraft.gameRenderer.getMainCamera()));
            }
            buffers.endBatch();
        }
        if (minecraft.screen != null) minecraft.screen.render(new GuiGraphics(), mouseX, mouseY, partialTick);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void renderBlockEntity(BlockEntity entity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        BlockEntityRenderer renderer = renderers.get(entity.getType());
        if (renderer == null || !renderer.shouldRender(entity, minecraft.gameRenderer.getMainCamera().getPosition())) return;
        pose.pushPose();
        BlockPos pos = entity.getBlockPos();
        // Translated by the block's world position. The game translates by the position relative
        // to the camera, so numbers seen by a renderer differ from in-game.
        pose.translate(pos.getX(), pos.getY(), pos.getZ());
        // Always full brightness; the game passes the light level at the block's position.
        renderer.render(entity, partialTick, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
