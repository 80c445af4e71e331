package com.fenralia.cable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.PlayerArmorInvWrapper;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;
import net.neoforged.neoforge.items.wrapper.PlayerOffhandInvWrapper;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the slots of a player. A slot number is an index into
 * {@link #slots}, the player's vanilla inventory and worn pieces first, worn
 * Curios slots after.
 */
public final class PlayerInventory {
    private PlayerInventory() {
    }

    /** How a player place stays attached to its player. */
    public record Place(Player player, int slot, LongSupplier allowance) {
        /** False once the player is dead, removed, or a spectator. */
        public boolean reachable() {
            return player.isAlive() && !player.isRemoved() && !player.isSpectator();
        }
    }

    /** The worn armor slot names, feet to head, in slot index order. */
    private static final String[] ARMOR = {"feet", "legs", "chest", "head"};

    /** The name of slot {@code slot} of a player, readable without the player there. */
    public static Component name(int slot, @Nullable String place) {
        // The hotbar size comes from Inventory.getSelectionSize(), so with the usual 9 slot 0
        // reads "hotbar 1" and slot 9 reads "inventory 1".
        int hotbar = Inventory.getSelectionSize();
        if (slot < hotbar) {
            return Component.translatable("gui.fenralia.slot.hotbar", slot + 1);
        }
        // Slot 36 is the first index past the main inventory, so these numbers only line up while
        // the main inventory holds 36 stacks.
        if (slot < Inventory.INVENTORY_SIZE) {
            return Component.translatable("gui.fenralia.slot.inventory", slot - hotbar + 1);
        }
        // Slots 36 to 39 map onto ARMOR in feet-to-head order, so slot 38 is named "chest".
        if (slot < Inventory.INVENTORY_SIZE + ARMOR.length) {
            return Component.translatable("gui.fenralia.slot.armor." + ARMOR[slot - Inventory.INVENTORY_SIZE]);
        }
        // The offhand sits right after the armor at slot 40; anything past it is a curio.
        if (slot == Inventory.INVENTORY_SIZE + ARMOR.length) {
            return Component.translatable("gui.fenralia.slot.offhand");
        }
        // A place such as "curios/ring/0" names the curio kind and its index, and that index is
        // shown one-based.
        String[] parts = place == null ? new String[0] : place.split("/");
        if (parts.length == 3 && parts[0].equals("curios")) {
            try {
                return Component.translatable("curios.identifier." + parts[1]).append(" " + (Integer.parseInt(parts[2]) + 1));
            } catch (NumberFormatException ignored) {
                // an unreadable place falls back to the curio name below
            }
        }
        // When the place is missing or malformed, the name falls back to the curio's offset after
        // the offhand, so slot 41 reads as curio 0.
        return Component.translatable("gui.fenralia.slot.curio", slot - Inventory.INVENTORY_SIZE - ARMOR.length);
    }

    // server listings are cached per tick, keyed by player identity, and only
    // used from the server's own thread
    private static final Map<Player, List<Slot>> LISTED = new IdentityHashMap<>();
    private static long listedTick = Long.MIN_VALUE;

    // the client caches the listing of one player for one level tick
    @Nullable
    private static Player clientPlayer;
    private static long clientTick;
    @Nullable
    private static List<Slot> clientSlots;

    /** Whether the Curios mod, its slots among those of a player, is installed. */
    public static boolean hasCurios() {
        return ModList.get().isLoaded("curios");
    }

    /** The player's slots, fixed to one tick so a place number means one slot. */
    public static List<Slot> slots(Player player) {
        MinecraftServer server = player.getServer();
        // The client has no server, so it keys its single cached listing on the level's game time
        // instead.
        if (server == null && player.level().isClientSide()) {
            // the client caches through its level tick
            long tick = player.level().getGameTime();
            // A listing is reused only for the same player instance within the same tick; a new
            // tick or a new player entity builds a fresh one.
            if (player != clientPlayer || tick != clientTick || clientSlots == null) {
                clientPlayer = player;
                clientTick = tick;
                clientSlots = list(player);
            }
            return clientSlots;
        }
        // only the server's own tick thread may touch its cache; racing that
        // map across threads could corrupt it, so any other thread relists
        if (server == null || !server.isSameThread()) {
            // A listing built off the tick thread is never cached, so each call pays for a full
            // rebuild.
            return list(player);
        }
        long tick = server.getTickCount();
        // The whole map is cleared on the first call of a new tick, so cached listings never
        // outlive that tick.
        if (tick != listedTick) {
            LISTED.clear();
            listedTick = tick;
        }
        // The map compares players by identity, so a respawned player entity gets its own listing.
        return LISTED.computeIfAbsent(player, PlayerInventory::list);
    }

    /** Drops the cached client listing. */
    public static void forgetClient() {
        clientPlayer = null;
        clientSlots = null;
    }

    /** Drops the cached server listings. */
    public static void forget() {
        LISTED.clear();
        // Long.MIN_VALUE never matches a real tick count, so the next call always starts a fresh
        // cache.
        listedTick = Long.MIN_VALUE;
    }

    private static List<Slot> list(Player player) {
        List<Slot> slots = new ArrayList<>();
        Inventory inventory = player.getInventory();
        PlayerMainInvWrapper main = new PlayerMainInvWrapper(inventory);
        // hotbar first, then the rest of the main inventory
        add(slots, new RangedWrapper(main, 0, Inventory.getSelectionSize()), Zone.HOTBAR, null);
        // The main inventory range runs from the end of the hotbar to the end of inventory.items,
        // normally slots 9 to 35.
        add(slots, new RangedWrapper(main, Inventory.getSelectionSize(), inventory.items.size()), Zone.INVENTORY, null);
        add(slots, new Worn(new PlayerArmorInvWrapper(inventory), player), Zone.ARMOR, null);
        add(slots, new PlayerOffhandInvWrapper(inventory), Zone.OFFHAND, null);
        // curios come after the vanilla groups
        if (hasCurios()) {
            // Curio handlers are added after the offhand, so vanilla slot numbers stay fixed
            // whether Curios is installed or not.
            CuriosSlots.of(player).forEach((kind, handler) -> add(slots, handler, Zone.CURIOS, kind));
        }
        // The listing is returned as an unmodifiable copy, because it may be cached and shared by
        // every caller in the same tick.
        return List.copyOf(slots);
    }

    /**
     * A worn armor handler with binding respected: a {@code Curse of Binding}
     * piece cannot be taken out of its slot. Filling an empty slot is still
     * possible, only removal is refused; in creative the curse does not bind.
     */
    private record Worn(IItemHandlerModifiable worn, Player player) implements IItemHandlerModifiable {
        @Override
        public int getSlots() {
            return worn.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return worn.getStackInSlot(slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            worn.setStackInSlot(slot, stack);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // armor takes a single piece and only into an empty slot
            if (stack.isEmpty() || !worn.getStackInSlot(slot).isEmpty()) {
                return stack;
            }
            ItemStack rest = worn.insertItem(slot, stack.copyWithCount(1), simulate);
            // A successful insert places exactly one piece, so offering 3 helmets leaves 2 with
            // the caller.
            return rest.isEmpty() ? stack.copyWithCount(stack.getCount() - 1) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // A bound piece yields nothing even when simulating, so callers never plan to move it
            // out.
            return bound(worn.getStackInSlot(slot), player) ? ItemStack.EMPTY : worn.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return worn.isItemValid(slot, stack);
        }
    }

    /** Whether a worn piece is bound and may not be removed. */
    static boolean bound(ItemStack stack, Player player) {
        return !stack.isEmpty() && !player.isCreative()
                && EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE);
    }

    private static void add(List<Slot> slots, IItemHandlerModifiable handler, Zone zone, @Nullable String curio) {
        // Numbering continues within the zone, so each curio kind's slots follow on from those of
        // the kinds added before it.
        int first = (int) slots.stream().filter(slot -> slot.zone() == zone).count();
        for (int i = 0; i < handler.getSlots(); i++) {
            slots.add(new Slot(handler, i, zone, first + i, curio));
        }
    }

    /** A live view of one slot: reading refetches it, writing sets it. */
    public record Slot(IItemHandlerModifiable handler, int index, Zone zone, int number, @Nullable String curio) {
        public ItemStack get() {
            return handler.getStackInSlot(index);
        }

        /** Readable display name of this slot. */
        public Component name() {
            return switch (zone) {
                case HOTBAR -> Component.translatable("gui.fenralia.slot.hotbar", number + 1);
                case INVENTORY -> Component.translatable("gui.fenralia.slot.inventory", number + 1);
                // The clamp keeps an out-of-range number from indexing past the ARMOR names.
                case ARMOR -> Component.translatable("gui.fenralia.slot.armor." + ARMOR[Math.clamp(number, 0, ARMOR.length - 1)]);
                case OFFHAND -> Component.translatable("gui.fenralia.slot.offhand");
                // Curio slots are numbered from their own handler index, not from the zone-wide
                // number.
                case CURIOS -> Component.translatable("curios.identifier." + curio).append(" " + (index + 1));
            };
        }

        /** Stable address of this slot. */
        public String place() {
            // a curio slot names its own kind and identifier index so its place
            // follows the identifier rather than the rebuildable group slot
            return zone == Zone.CURIOS ? "curios/" + curio + "/" + index : zone.name().toLowerCase(Locale.ROOT) + "/" + number;
        }

        public void set(ItemStack stack) {
            handler.setStackInSlot(index, stack);
        }

        /** The curio identifier when this is a curio slot, else null. */
        @Nullable
        public String curio() {
            return curio;
        }
    }

    /** The group a slot belongs to, also the prefix of its place. */
    public enum Zone {
        HOTBAR,
        INVENTORY,
        ARMOR,
        OFFHAND,
        CURIOS;
    }

    /** The player slot at {@code index}, null when there is none. */
    @Nullable
    public static Slot slot(Player player, int index) {
        List<Slot> slots = slots(player);
        return index >= 0 && index < slots.size() ? slots.get(index) : null;
    }

    /** An item handler over the one slot, null when there is none. */
    @Nullable
    public static IItemHandler items(Player player, int index) {
        Slot slot = slot(player, index);
        return slot == null ? null : new RangedWrapper(slot.handler(), slot.index(), slot.index() + 1);
    }

    /** The slot when it holds exactly one item, else null. */
    @Nullable
    public static Slot single(Player player, int index) {
        Slot slot = slot(player, index);
        // Only a stack of exactly one is accepted, because fluid and energy capabilities act on
        // the whole stack as a single container.
        return slot != null && slot.get().getCount() == 1 ? slot : null;
    }

    /**
     * A live view of the slot's fluid container, null when there is none. The
     * slot is rewritten only when the container changes.
     */
    @Nullable
    public static IFluidHandler fluids(Player player, int index) {
        Slot slot = single(player, index);
        IFluidHandlerItem handler = slot == null ? null : slot.get().getCapability(Capabilities.FluidHandler.ITEM);
        return handler == null ? null : new Tanks(slot, handler);
    }

    /** The energy storage of the slot's item, null when there is none. */
    @Nullable
    public static IEnergyStorage energy(Player player, int index) {
        Slot slot = single(player, index);
        return slot == null ? null : slot.get().getCapability(Capabilities.EnergyStorage.ITEM);
    }

    /** Rewrites a slot only when its container actually changed. */
    private record Tanks(Slot slot, IFluidHandlerItem handler) implements IFluidHandler {
        /**
         * Sets the container back only when the tank reshaped it, since a
         * contained capability may reshape its stack between calls, leaving
         * the slot holding a stale copy.
         */
        private void update() {
            ItemStack container = handler.getContainer();
            // This is an identity check: the slot is rewritten only when the handler returns a
            // different stack object.
            if (container != slot.get()) {
                slot.set(container);
            }
        }

        @Override
        public int getTanks() {
            return handler.getTanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return handler.getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank) {
            return handler.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return handler.isFluidValid(tank, stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            int filled = handler.fill(resource, action);
            // The slot is synced only after executed transfers that moved something, so
            // simulations never write to the player's inventory.
            if (filled > 0 && action.execute()) {
                update();
            }
            return filled;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            FluidStack drained = handler.drain(resource, action);
            if (!drained.isEmpty() && action.execute()) {
                update();
            }
            return drained;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            FluidStack drained = handler.drain(maxDrain, action);
            if (!drained.isEmpty() && action.execute()) {
                update();
            }
            return drained;
        }
    }
}
