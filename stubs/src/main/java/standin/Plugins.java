// Stand-in host part: does JEI's and Jade's work for the mod's plug-ins and keeps what they registered.
package standin;

import com.fenralia.client.jei.FenraLiaJeiPlugin;
import com.fenralia.jade.FenraLiaJadePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * JEI's and Jade's part: constructs the mod's plug-ins, calls their registration steps with
 * the registrations below, and answers from what they registered.
 */
public final class Plugins {

    private static Jei jei;
    private static Jade jade;

    private Plugins() {
    }

    /** Loads both plug-ins as JEI and Jade do when the game starts (once). */
    public static synchronized void start() {
        if (jei != null) {
            return;
        }
        IModPlugin jeiPlugin = new FenraLiaJeiPlugin();
        Jei jeiRegistration = new Jei();
        jeiRegistration.uids.add(jeiPlugin.getPluginUid().toString());
        // JEI calls every registration step of a plug-in. Only the GUI handler step runs here, so
        // categories, recipes and the rest are never registered.
        jeiPlugin.registerGuiHandlers(jeiRegistration);

        IWailaPlugin jadePlugin = new FenraLiaJadePlugin();
        Jade jadeRegistration = new Jade();
        jadePlugin.register(jadeRegistration);
        jadePlugin.registerClient(jadeRegistration);
        jei = jeiRegistration;
        jade = jadeRegistration;
    }

    /** What JEI's plug-ins registered (null before {@link #start()}). */
    public static Jei jei() {
        return jei;
    }

    /** What Jade's plug-ins registered (null before {@link #start()}). */
    public static Jade jade() {
        return jade;
    }

    /** JEI's GUI handler registration: screen class to handler, in registration order. */
    public static final class Jei implements IGuiHandlerRegistration {
        public final List<String> uids = new ArrayList<>();
        public final List<Map.Entry<Class<?>, IGuiContainerHandler<?>>> containerHandlers = new ArrayList<>();
        public final List<Map.Entry<Class<?>, IGhostIngredientHandler<?>>> ghostHandlers = new ArrayList<>();

        @Override
        public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> handler) {
            containerHandlers.add(Map.entry(guiClass, handler));
        }

        @Override
        public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
            ghostHandlers.add(Map.entry(guiClass, handler));
        }

        /** The extra areas every container handler of the screen's class (or a supertype) reports. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public List<Rect2i> extraAreas(AbstractContainerScreen<?> screen) {
            List<Rect2i> areas = new ArrayList<>();
            for (Map.Entry<Class<?>, IGuiContainerHandler<?>> entry : containerHandlers) {
                if (entry.getKey().isInstance(screen)) {
                    areas.addAll(((IGuiContainerHandler) entry.getValue()).getGuiExtraAreas(screen));
                }
            }
            return areas;
        }

        /** The ghost handler for a screen: the one of its exact class, else the first of a supertype. */
        public IGhostIngredientHandler<?> ghostHandler(Screen screen) {
            IGhostIngredientHandler<?> found = null;
            for (Map.Entry<Class<?>, IGhostIngredientHandler<?>> entry : ghostHandlers) {
                if (entry.getKey() == screen.getClass()) {
                    return entry.getValue();
                }
                if (found == null && entry.getKey().isInstance(screen)) {
                    found = entry.getValue();
                }
            }
            return found;
        }

        /** Starts dragging an ingredient over a screen: the drop targets its ghost handler offers. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <I> List<IGhostIngredientHandler.Target<I>> ghostTargets(Screen screen, I ingredient) {
            IGhostIngredientHandler handler = ghostHandler(screen);
            if (handler == null) {
                return List.of();
            }
            ITypedIngredient<I> typed = () -> ingredient;
            return handler.getTargetsTyped(screen, typed, true);
        }
    }

    /** Jade's common and client registration: classes to providers, in registration order. */
    public static final class Jade implements IWailaCommonRegistration, IWailaClientRegistration {
        private static final IPluginConfig CONFIG = new IPluginConfig() {
        };
        public final List<Map.Entry<Class<? extends BlockEntity>, IServerDataProvider<BlockAccessor>>> blockDataProviders = new ArrayList<>();
        public final List<Map.Entry<Class<? extends Block>, IBlockComponentProvider>> blockComponents = new ArrayList<>();

        @Override
        public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> dataProvider, Class<? extends BlockEntity> blockEntityClass) {
            blockDataProviders.add(Map.entry(blockEntityClass, dataProvider));
        }

        @Override
        public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
            blockComponents.add(Map.entry(blockClass, provider));
        }

        /** The tooltip of the hit block when server and client share one level and player. */
        public List<Component> tooltip(Level level, Player player, BlockHitResult hit) {
            return tooltip(level, player, level, player, hit);
        }

        /**
         * As Jade does: the server fills the data with the providers of its block entity's class
         * (only when a block entity is there), then the client components of the block's class
         * write the lines from the client level, player and that data.
         */
        public List<Component> tooltip(Level serverLevel, Player serverPlayer, Level clientLevel, Player clientPlayer, BlockHitResult hit) {
            CompoundTag data = new CompoundTag();
            BlockEntity serverEntity = serverLevel.getBlockEntity(hit.getBlockPos());
            if (serverEntity != null) {
                BlockAccessor onServer = new BlockAccessor(serverLevel, serverPlayer, hit,
                        serverLevel.getBlockState(hit.getBlockPos()), serverEntity, data);
                // Jade asks the server for this data over the network, at intervals. Here it is
                // filled in within the same call.
                for (Map.Entry<Class<? extends BlockEntity>, IServerDataProvider<BlockAccessor>> entry : blockDataProviders) {
                    if (entry.getKey().isInstance(serverEntity)) {
                        entry.getValue().appendServerData(data, onServer);
                    }
                }
            }
            BlockState state = clientLevel.getBlockState(hit.getBlockPos());
            BlockAccessor onClient = new BlockAccessor(clientLevel, clientPlayer, hit, state,
                    clientLevel.getBlockEntity(hit.getBlockPos()), data);
            ITooltip tooltip = new ITooltip();
            // Jade orders component providers by priority, while here they run in registration
            // order.
            for (Map.Entry<Class<? extends Block>, IBlockComponentProvider> entry : blockComponents) {
                if (entry.getKey().isInstance(state.getBlock())) {
                    entry.getValue().appendTooltip(tooltip, onClient, CONFIG);
                }
            }
            return tooltip.lines();
        }
    }
}
