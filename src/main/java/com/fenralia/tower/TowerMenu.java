/*
 * Container menu for a tower block, built on the server around the live block entity and on the
 * client from the block position and tower type sent when it opens. Slots are added in a fixed
 * order: 36 player slots, then the upgrade slot, then the collector buffer or the infernal
 * container and result slots. Besides vanilla slot syncing, the server sends a CompoundTag view of
 * the tower to its player, at once on open and after edits, otherwise on every fifth broadcast,
 * and only when the tag changed. The client stores each view through receive.
 */
package com.fenralia.tower;

import com.fenralia.content.ModMenus;
import com.fenralia.content.items.TowerUpgradeItem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class TowerMenu extends AbstractContainerMenu implements ViewMenu {
	public static final int UPGRADE_X = -20, UPGRADE_Y = 7;
	public static final int WIDTH = 220, INVENTORY_X = 30;
	// Collector & Infernal inventory//
	public static final int BUFFER_X = 30, BUFFER_Y = 79;
	public static final int CONTAINER_X = 50, CONTAINER_IN_Y = 65, CONTAINER_OUT_Y = 107;
	public static final int RESULTS_X = 67, RESULTS_Y = 131;

	/**
	 * The switch has no default branch, so it must cover every TowerType constant.
	 */
	public static int inventoryY(TowerType type) {
		return switch (type) {
			case ENERGY -> 152;
			case COLLECTOR -> 124;
			case INFERNAL -> 152;
		};
	}

	/**
	 * Client-side factory: it reads the fields in the order open writes them (position, then
	 * type), and with no tower every slot is backed by a new local handler that the server's slot
	 * sync fills.
	 */
	public static TowerMenu read(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
		var pos = buf.readBlockPos();
		var type = buf.readEnum(TowerType.class);
		return new TowerMenu(containerId, inventory, pos, type, null);
	}

	public static TowerMenu of(int containerId, Inventory inventory, TowerBlockEntity tower) {
		return new TowerMenu(containerId, inventory, tower.getBlockPos(), tower.type(), tower);
	}

	public static void open(ServerPlayer player, TowerBlockEntity tower) {
		var pos = tower.getBlockPos();
		// This extra-data writer must stay in step with read.
		player.openMenu(new SimpleMenuProvider((containerId, inventory, p) -> TowerMenu.of(containerId, inventory, tower),
				tower.name()), buf -> {
			buf.writeBlockPos(pos);
			buf.writeEnum(tower.type());
		});
	}

	/**
	 * PLAYER_SLOTS matches the 27 + 9 player slots added first, so menu indices 0 to 35 are the
	 * player's and the upgrade slot is index 36.
	 */
	private static final int PLAYER_SLOTS = 36, SYNC_TICKS = 5;

	private final TowerType type;
	private final BlockPos pos;
	private final Player player;
	private final @Nullable TowerBlockEntity tower;
	private final Slot upgradeSlot;

	/**
	 * On the server, the last view sent; on the client, the last view received. Starting empty,
	 * the first non-empty tower view always differs and is sent.
	 */
	private CompoundTag view = new CompoundTag();
	/**
	 * ticks counts broadcasts since the last edit, and drives the five-broadcast sync period.
	 */
	private int ticks, received;

	private TowerMenu(int containerId, Inventory inventory, BlockPos pos, TowerType type,
					  @Nullable TowerBlockEntity tower) {
		super(ModMenus.TOWER.get(), containerId);
		this.type = type;
		this.pos = pos;
		this.player = inventory.player;
		this.tower = tower;
		int playerY = inventoryY(type);
		// Rows map to inventory indices 9 to 35; for example, y = 1, x = 2 gives index 20 at x =
		// 66. The hotbar row sits at playerY + 58, four pixels below the third row, which ends at
		// playerY + 54.
		for (int y = 0; y < 3; ++y) {
			for (int x = 0; x < 9; ++x) {
				addSlot(new Slot(inventory, x + y * 9 + 9, INVENTORY_X + x * 18, playerY + y * 18));
			}
		}
		for (int x = 0; x < 9; ++x) {
			addSlot(new Slot(inventory, x, INVENTORY_X + x * 18, playerY + 58));
		}
		var upgrade = tower != null ? tower.upgradeSlot() : new ItemStackHandler(1);
		upgradeSlot = addSlot(new SlotItemHandler(upgrade, 0, UPGRADE_X, UPGRADE_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return stack.getItem() instanceof TowerUpgradeItem;
			}

			@Override
			public int getMaxStackSize() {
				return 1;
			}
		});
		if (type == TowerType.COLLECTOR) {
			var buffer = tower instanceof CollectorTowerBlockEntity collector ? collector.buffer() :
					new ItemStackHandler(CollectorTowerBlockEntity.BUFFER_SLOTS);
			for (int slot = 0; slot < CollectorTowerBlockEntity.BUFFER_SLOTS; slot++) {
				// Nine-wide grid: slot 10 lands at (48, 97). Players can only take items out.
				addSlot(new SlotItemHandler(buffer, slot, BUFFER_X + slot % 9 * 18, BUFFER_Y + slot / 9 * 18) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return false;
					}
				});
			}
		} else if (type == TowerType.INFERNAL) {
			var containers = tower instanceof InfernalTowerBlockEntity infernal ? infernal.containers() :
					new ItemStackHandler(2);
			// Slot 0 takes only lava-holding items; slot 1, added next, is take-only.
			addSlot(new SlotItemHandler(containers, 0, CONTAINER_X, CONTAINER_IN_Y) {
				@Override
				public boolean mayPlace(ItemStack stack) {
					return holdsLava(stack);
				}
			});
			addSlot(new SlotItemHandler(containers, 1, CONTAINER_X, CONTAINER_OUT_Y) {
				@Override
				public boolean mayPlace(ItemStack stack) {
					return false;
				}
			});
			var results = tower instanceof InfernalTowerBlockEntity infernal ? infernal.results() :
					new ItemStackHandler(InfernalTowerBlockEntity.RESULT_SLOTS);
			for (int slot = 0; slot < InfernalTowerBlockEntity.RESULT_SLOTS; slot++) {
				addSlot(new SlotItemHandler(results, slot, RESULTS_X + slot * 18, RESULTS_Y) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return false;
					}
				});
			}
		}
	}

	private static boolean holdsLava(ItemStack stack) {
		// An empty Optional, meaning no fluid is found, yields false.
		return FluidUtil.getFluidContained(stack).map(fluid -> fluid.is(FluidTags.LAVA)).orElse(false);
	}

	public TowerType type() {
		return type;
	}

	public BlockPos pos() {
		return pos;
	}

	public Slot upgradeSlot() {
		return upgradeSlot;
	}

	public CompoundTag view() {
		return view;
	}

	public int received() {
		return received;
	}

	@Override
	public void receive(CompoundTag view) {
		this.view = view;
		received++;
	}

	/**
	 * Only a server menu with a live tower applies edits; client menus have a null tower and
	 * return at once.
	 */
	void edit(Edit edit, int value) {
		if (tower == null || tower.isRemoved() || !(player instanceof ServerPlayer server)) {
			return;
		}
		if (tower.getLevel() != null && tower.getLevel().mayInteract(server, pos)) {
			tower.edit(server, edit, value);
			// Resetting ticks and sending at once lets the client see the edit without waiting up
			// to five broadcasts.
			ticks = 0;
			sendView(true);
		}
	}

	public enum Edit {
		TOGGLE, RANGE_X, RANGE_Y, RANGE_Z, SPEED, SNAPSHOT, CANCEL_SNAPSHOT,
		SOURCES, MODE, BULK
	}

	@Override
	public void sendAllDataToRemote() {
		super.sendAllDataToRemote();
		sendView(true);
	}

	@Override
	public void broadcastChanges() {
		super.broadcastChanges();
		sendView(false);
	}

	private void sendView(boolean now) {
		// Without now, sends happen when ticks reaches 5, 10, and so on.
		if (!(tower != null && player instanceof ServerPlayer server && (now || ++ticks % SYNC_TICKS == 0))) {
			return;
		}
		var current = new CompoundTag();
		tower.writeView(current);
		// An unchanged view sends no packet.
		if (!current.equals(view)) {
			view = current;
			PacketDistributor.sendToPlayer(server, new TowerSyncPayload(containerId, view));
		}
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		var slot = slots.get(index);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}
		var raw = slot.getItem();
		var moved = raw.copy();
		boolean done;
		// Tower slots go back to the player slots, filled from the highest index down.
		if (index >= PLAYER_SLOTS) {
			done = moveItemStackTo(raw, 0, PLAYER_SLOTS, true);
		} else if (raw.getItem() instanceof TowerUpgradeItem) {
			// From the player side, only upgrades and, on infernal towers, lava containers move;
			// other items stay put. Index upgradeSlot.index + 1 is the infernal input slot.
			done = moveItemStackTo(raw, upgradeSlot.index, upgradeSlot.index + 1, false);
		} else if (type == TowerType.INFERNAL && holdsLava(raw)) {
			done = moveItemStackTo(raw, upgradeSlot.index + 1, upgradeSlot.index + 2, false);
		} else return ItemStack.EMPTY;
		if (!done) {
			return ItemStack.EMPTY;
		}
		if (raw.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.set(raw);
		}
		// Returns the copy taken before the move, so a partial move also returns a non-empty
		// stack.
		return moved;
	}

	@Override
	public void clicked(int index, int button, ClickType type, Player player) {
		// When BigStacks.handOutTooMuch returns true, vanilla click handling is skipped.
		if (!BigStacks.handOutTooMuch(this, index, button, type, player)) {
			super.clicked(index, button, type, player);
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// 64 is 8 blocks squared.
		if (player.distanceToSqr(Vec3.atCenterOf(pos)) > 64) {
			return false;
		}
		// On the server, the menu closes if the block entity was removed or replaced. Client
		// menus, with a null tower, check only distance and block type.
		if (tower != null && (tower.isRemoved() || player.level().getBlockEntity(pos) != tower)) {
			return false;
		}
		return player.level().getBlockState(pos).getBlock() instanceof TowerBlock;
	}
}
