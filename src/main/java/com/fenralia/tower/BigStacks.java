package com.fenralia.tower;

import com.fenralia.client.ui.Format;
import com.fenralia.content.ModDataComponents;

import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * An item buffer whose slots may hold more than an item's own max stack size, up to a
 * configurable limit.
 *
 * <p>Stacks are saved as one item plus a separate count, so counts past the usual stack
 * size survive saving and loading.
 */
public class BigStacks extends ItemStackHandler {
    /** Key of the stored-items entries inside the stored-items component's tag. */
    public static final String STORED = "Items";

    /** Key of the retained upgrade inside the stored-items component's tag. */
    public static final String UPGRADE = "Upgrade";

    /** Key of the retained lava inside the stored-items component's tag. */
    public static final String LAVA = "Lava";

    private final IntSupplier limit;
    private final Runnable onChange;

    public BigStacks(int size, IntSupplier limit, Runnable onChange) {
        super(size);
        this.limit = limit;
        this.onChange = onChange;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Read on every call, so a changed config limit applies at once, including to slots
        // already over it.
        return limit.getAsInt();
    }

    @Override
    protected int getStackLimit(int slot, ItemStack stack) {
        // Ignores the item's own max stack size.
        return getSlotLimit(slot);
    }

    @Override
    protected void onContentsChanged(int slot) {
        onChange.run();
    }

    /** Everything inside, for putting into the NBT or into a component of a container item. */
    public ListTag save(HolderLookup.Provider registries) {
        return save(registries, stack -> true);
    }

    /**
     * Every non-empty stack that {@code keep} lets through, as slot, single item and count.
     */
    public ListTag save(HolderLookup.Provider registries, Predicate<ItemStack> keep) {
        ListTag saved = new ListTag();
        for (int slot = 0; slot < getSlots(); slot++) {
            ItemStack stack = getStackInSlot(slot);
            if (stack.isEmpty() || !keep.test(stack)) {
                continue;
            }
            CompoundTag row = new CompoundTag();
            // A byte slot index limits this to 128 slots; larger indices would wrap negative and
            // be skipped by load.
            row.putByte("Slot", (byte) slot);
            // The item is saved with count 1 and the real count apart, so counts over the item's
            // max stack size or past a byte survive.
            row.put("Item", stack.copyWithCount(1).save(registries));
            row.putInt("Count", stack.getCount());
            saved.add(row);
        }
        return saved;
    }

    public void load(HolderLookup.Provider registries, ListTag saved) {
        for (int slot = 0; slot < getSlots(); slot++) {
            // Writes the backing list directly, so no change callback fires per slot; onLoad runs
            // once after all rows are read.
            stacks.set(slot, ItemStack.EMPTY);
        }
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag row = saved.getCompound(i);
            int slot = row.getByte("Slot");
            ItemStack stack = ItemStack.parseOptional(registries, row.getCompound("Item"));
            // Rows for out-of-range slots, unknown items or non-positive counts are dropped, and a
            // later row for the same slot overwrites an earlier one.
            if (slot >= 0 && slot < getSlots() && !stack.isEmpty() && row.getInt("Count") > 0) {
                stacks.set(slot, stack.copyWithCount(row.getInt("Count")));
            }
        }
        onLoad();
    }

    /** Whether {@code stack} may go into {@code slot} at all: right kind, within the limit. */
    public boolean fits(int slot, ItemStack stack) {
        ItemStack there = getStackInSlot(slot);
        return stack.isEmpty()
                || (there.isEmpty() && stack.getCount() <= getSlotLimit(slot))
                || (ItemStack.isSameItemSameComponents(there, stack)
                        && there.getCount() + stack.getCount() <= getSlotLimit(slot));
    }

    // --- Client/server divergence ---

    /**
     * Whether a click on a slot holding more than its item's max stack size must be
     * declined, because vanilla click handling would move the oversized stack as is.
     *
     * <p>A hotbar or offhand swap into an empty slot is handled here by handing out one
     * regular stack; any swap is then declined. Picking up while carrying a different item
     * is declined as well.
     */
    public static boolean handOutTooMuch(AbstractContainerMenu menu, int index, int button, ClickType type, Player player) {
        // Out-of-range indices, such as clicks outside the window, are left to vanilla handling.
        if (index < 0 || index >= menu.slots.size()) {
            return false;
        }
        Slot slot = menu.slots.get(index);
        ItemStack there = slot.getItem();
        // Only oversized stacks are intercepted; stacks within the item's max size click normally.
        if (there.getCount() <= there.getMaxStackSize()) {
            return false;
        }
        if (type == ClickType.SWAP) {
            // Move one regular stack into an empty hotbar or offhand (40) slot.
            Inventory inv = player.getInventory();
            // Hotbar buttons are 0 to 8; 40 is the offhand index in the player inventory.
            if ((button >= 0 && button < Inventory.getSelectionSize() || button == Inventory.SLOT_OFFHAND)
                    && inv.getItem(button).isEmpty()) {
                // Taking exactly the max stack size keeps the handed-out stack legal; the rest
                // stays in the slot.
                inv.setItem(button, slot.remove(there.getMaxStackSize()));
            }
            // Always declined, even when nothing was handed out, since the vanilla swap would move
            // the whole oversized stack.
            return true;
        }
        // Clicking with a different carried item would swap the oversized stack onto the cursor.
        return type == ClickType.PICKUP
                && !menu.getCarried().isEmpty()
                && !ItemStack.isSameItemSameComponents(menu.getCarried(), there);
    }

    // --- Items carried in a component ----

    /** The compound list stored under {@code key} in {@code tag}. */
    public static ListTag list(CompoundTag tag, String key) {
        return tag.getList(key, Tag.TAG_COMPOUND);
    }

    /** Saved items wrapped for carrying in an item component. */
    public static net.minecraft.world.item.component.CustomData stored(ListTag saved) {
        CompoundTag tag = new CompoundTag();
        tag.put(STORED, saved);
        return net.minecraft.world.item.component.CustomData.of(tag);
    }

    // --- Drops out of a removed machine ---

    /**
     * Drops {@code item} at the center of {@code at}, carrying the components of
     * {@code holder}.
     */
    public static void dropKept(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos at,
            net.minecraft.world.level.block.entity.BlockEntity holder, ItemStack item) {
        // Copies the block entity's components onto the dropped item, so stored contents travel
        // with it.
        item.applyComponents(holder.collectComponents());
        net.minecraft.world.entity.item.ItemEntity entity = new net.minecraft.world.entity.item.ItemEntity(
                level, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, item);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    /** How many of the stored entries get spelled out directly. */
    private static final int TOOLTIP_LINES = 4;

    /**
     * Tooltip lines for a machine item with stored contents: the kept upgrade, the lava,
     * and the first stored stacks.
     */
    public static void appendStored(ItemStack block, Item.TooltipContext context, java.util.List<Component> tooltip) {
        net.minecraft.world.item.component.CustomData stored = block.get(ModDataComponents.STORED_ITEMS.get());
        HolderLookup.Provider registries = context.registries();
        // Without registries the saved items can't be parsed, so nothing is shown.
        if (stored == null || registries == null) {
            return;
        }
        CompoundTag saved = stored.copyTag();
        if (saved.contains(UPGRADE)) {
            ItemStack upgrade = ItemStack.parseOptional(registries, saved.getCompound(UPGRADE));
            tooltip.add(Component.translatable("tooltip.fenralia.stored_upgrade", upgrade.getHoverName())
                    .withStyle(ChatFormatting.GRAY));
        }
        if (saved.getInt(LAVA) > 0) {
            tooltip.add(Component.translatable("tooltip.fenralia.stored_lava",
                            Format.number(saved.getInt(LAVA)))
                    .withStyle(ChatFormatting.GRAY));
        }
        ListTag items = list(saved, STORED);
        // Only the first four entries in saved order are spelled out; the rest get one summary
        // line.
        for (int i = 0; i < items.size() && i < TOOLTIP_LINES; i++) {
            CompoundTag row = items.getCompound(i);
            ItemStack stack = ItemStack.parseOptional(registries, row.getCompound("Item"));
            tooltip.add(Component.translatable("tooltip.fenralia.stored",
                    Format.number(row.getInt("Count")), stack.getHoverName()).withStyle(ChatFormatting.GRAY));
        }
        if (items.size() > TOOLTIP_LINES) {
            tooltip.add(Component.translatable("tooltip.fenralia.stored_more", items.size() - TOOLTIP_LINES)
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
