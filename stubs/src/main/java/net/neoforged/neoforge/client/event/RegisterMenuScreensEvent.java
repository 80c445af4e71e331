// Stand-in for NeoForge's RegisterMenuScreensEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus so mods tie their menu types to screens (kept by MenuScreens). */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    public RegisterMenuScreensEvent() {
    }

    /**
     * Takes the factory raw: javac cannot infer the screen type variable (bounded by
     * {@code Screen & MenuAccess<M>}) from an implicitly typed lambda, which is how the mod passes its factories.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <M extends AbstractContainerMenu> void register(MenuType<? extends M> menuType,
            MenuScreens.ScreenConstructor screenConstructor) {
        MenuScreens.register(menuType, screenConstructor);
    }
}
