// Stand-in for Minecraft's ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** A player on the server: opens menus with fresh container ids and keeps them in sync each tick. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /**
     * Stand-in: told about every menu opened, after the server menu exists and before it sends
     * its first data, so the host can build the client menu from the written buffer.
     */
    @Nullable
    public static BiConsumer<ServerPlayer, OpenedMenu> MENU_OPENED;
    /** Stand-in: told when the server closes an open menu (the close packet), so the host can close the client's screen. */
    @Nullable
    public static Consumer<ServerPlayer> MENU_CLOSED;

    public final MinecraftServer server;
    private int containerCounter;
    @Nullable
    private OpenedMenu lastOpenedMenu;
    /** Stand-in: where open menus send their slot changes; the host may replace it. */
    public ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        // The default sends nothing; Minecraft's own synchronizer sends slot, carried-item and
        // data packets to the client.
        @Override
        public void sendInitialData(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean mayInteract(Level level, BlockPos pos) {
        return super.mayInteract(level, pos) && level.mayInteract(this, pos);
    }

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    @Override
    public void closeContainer() {
        boolean open = containerMenu != inventoryMenu;
        super.closeContainer();
        if (open && MENU_CLOSED != null) MENU_CLOSED.accept(this);
    }

    private void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    /**
     * NeoForge: closes the open menu, creates the provider's menu with a fresh container id,
     * writes the extra data for the client, then makes it the open menu and sends its data.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        if (extraDataWriter != null) extraDataWriter.accept(data);
        lastOpenedMenu = new OpenedMenu(containerCounter, menu.getType(), provider.getDisplayName(), data,
                extraDataWriter != null);
        if (MENU_OPENED != null) MENU_OPENED.accept(this, lastOpenedMenu);
        containerMenu = menu;
        menu.setSynchronizer(containerSynchronizer);
        return OptionalInt.of(containerCounter);
    }

    public record OpenedMenu(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf data,
            boolean hasExtraData) {
    }
}
