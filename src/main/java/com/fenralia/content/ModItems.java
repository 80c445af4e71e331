/*
 * Registers the mod's items and its single creative tab. The tools share the device properties.
 * Upgrade tiers are built by towerUpgrade and upgrade, which pass each tier's enum value to one
 * item class. The tab lists every entry in ITEMS, which also holds the block items that ModBlocks
 * adds to the same register.
 */
package com.fenralia.content;

import com.fenralia.cable.CableUpgrade;
import com.fenralia.content.items.CableUpgradeItem;
import com.fenralia.content.items.NetworkPadItem;
import com.fenralia.content.items.NetworkToolItem;
import com.fenralia.content.items.TowerUpgradeItem;
import com.fenralia.content.items.WrenchItem;
import com.fenralia.tower.TowerUpgrade;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Item registrations. */
public final class ModItems {

	private ModItems() {
	}

	/**
	 * Declared first because the item fields below, and the helpers in ModBlocks, register into it
	 * during class initialization.
	 */
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("fenralia");

	public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister
			.create(Registries.CREATIVE_MODE_TAB, "fenralia");

	public static final DeferredItem<WrenchItem> WRENCH = ITEMS.registerItem("wrench", WrenchItem::new, device());

	public static final DeferredItem<NetworkToolItem> NETWORK_TOOL = ITEMS.registerItem("network_tool",
			NetworkToolItem::new, device());

	/**
	 * Built with default properties, so unlike the wrench and network tool it is not limited to
	 * one per stack and not marked uncommon.
	 */
	public static final DeferredItem<NetworkPadItem> NETWORK_PAD = ITEMS.registerItem("network_pad",
			NetworkPadItem::new);

	/**
	 * Five cable upgrade tiers, one CableUpgradeItem each, told apart only by their CableUpgrade
	 * value.
	 */
	public static final DeferredItem<CableUpgradeItem> BASIC_UPGRADE = upgrade("basic_upgrade", CableUpgrade.BASIC);

	public static final DeferredItem<CableUpgradeItem> IMPROVED_UPGRADE = upgrade("improved_upgrade", CableUpgrade.IMPROVED);

	public static final DeferredItem<CableUpgradeItem> ADVANCED_UPGRADE = upgrade("advanced_upgrade", CableUpgrade.ADVANCED);

	public static final DeferredItem<CableUpgradeItem> ELITE_UPGRADE = upgrade("elite_upgrade", CableUpgrade.ELITE);

	public static final DeferredItem<CableUpgradeItem> ULTIMATE_UPGRADE = upgrade("ultimate_upgrade", CableUpgrade.ULTIMATE);

	public static final DeferredItem<TowerUpgradeItem> BASIC_TOWER_UPGRADE = towerUpgrade("basic_tower_upgrade",
			TowerUpgrade.BASIC);

	public static final DeferredItem<TowerUpgradeItem> ADVANCED_TOWER_UPGRADE = towerUpgrade("advanced_tower_upgrade",
			TowerUpgrade.ADVANCED);

	public static final DeferredItem<TowerUpgradeItem> ULTIMATE_TOWER_UPGRADE = towerUpgrade("ultimate_tower_upgrade",
			TowerUpgrade.ULTIMATE);

	/**
	 * The icon and item list are suppliers that run when the tab is built and shown rather than
	 * here, so the wrench and the block items only need to be registered by then.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB = CREATIVE_TABS.register("main",
			() -> CreativeModeTab.builder().title(Component.translatable("itemGroup.fenralia"))
					.icon(() -> WRENCH.get().getDefaultInstance())
					.displayItems((parameters, output) -> ITEMS.getEntries()
							.forEach(item -> output.accept(item.get())))
					.build());

	public static void register(IEventBus modEventBus) {
		ITEMS.register(modEventBus);
		CREATIVE_TABS.register(modEventBus);
	}

	/**
	 * Returns a new Properties on each call, so the wrench and network tool never share one
	 * mutable instance.
	 */
	private static Item.Properties device() {
		return new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON);
	}

	/**
	 * registerItem provides the Properties and the lambda adds the tier, so one TowerUpgradeItem
	 * class covers every tower tier.
	 */
	private static DeferredItem<TowerUpgradeItem> towerUpgrade(String id, TowerUpgrade upgrade) {
		return ITEMS.registerItem(id, properties -> new TowerUpgradeItem(upgrade, properties));
	}

	private static DeferredItem<CableUpgradeItem> upgrade(String id, CableUpgrade upgrade) {
		return ITEMS.registerItem(id, properties -> new CableUpgradeItem(upgrade, properties));
	}
}
