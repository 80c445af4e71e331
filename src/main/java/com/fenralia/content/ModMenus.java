/*
 * Registers the mod's menu types under fenralia. Each one is made with IMenuTypeExtension.create,
 * whose factory receives the window id, the player inventory and a buffer of extra data. The
 * client-side menu is therefore rebuilt from what the server writes when it opens the screen.
 */
package com.fenralia.content;

import com.fenralia.cable.CableSideMenu;
import com.fenralia.tower.PedestalMenu;
import com.fenralia.tower.TowerMenu;
import com.fenralia.wireless.NetworkToolMenu;
import com.fenralia.wireless.PadMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Menu type registrations. */
public final class ModMenus {

	private ModMenus() {
	}

	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "fenralia");

	/**
	 * Pull settings and receive rules both produce a CableSideMenu and differ only in the factory
	 * method that reads the buffer.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<CableSideMenu>> PULL_SETTINGS = MENUS.register(
			"pull_settings", () -> IMenuTypeExtension.create(CableSideMenu::pullSettings));

	public static final DeferredHolder<MenuType<?>, MenuType<CableSideMenu>> RECEIVE_RULES = MENUS.register(
			"receive_rules", () -> IMenuTypeExtension.create(CableSideMenu::receiveRules));

	public static final DeferredHolder<MenuType<?>, MenuType<NetworkToolMenu>> NETWORK_TOOL = MENUS.register(
			"network_tool", () -> IMenuTypeExtension.create(NetworkToolMenu::read));

	/**
	 * Typed as a CableSideMenu menu type, so PadMenu.read has to produce a CableSideMenu.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<CableSideMenu>> PAD_SETTINGS = MENUS.register("pad_settings",
			() -> IMenuTypeExtension.create(PadMenu::read));

	public static final DeferredHolder<MenuType<?>, MenuType<TowerMenu>> TOWER = MENUS.register("tower",
			() -> IMenuTypeExtension.create(TowerMenu::read));

	public static final DeferredHolder<MenuType<?>, MenuType<PedestalMenu>> PEDESTAL = MENUS.register(
			"infernal_pedestal", () -> IMenuTypeExtension.create(PedestalMenu::read));

	/**
	 * The menu holders resolve only after this register is attached to the mod bus.
	 */
	public static void register(IEventBus modEventBus) {
		MENUS.register(modEventBus);
	}
}
