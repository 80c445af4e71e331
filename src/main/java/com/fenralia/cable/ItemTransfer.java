package com.fenralia.cable;

import com.fenralia.util.ChunkSafe;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenCustomHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/** Moves items between inventories, honouring stack limits, per-slot item checks, slot rules and
 * side-specific inventories such as furnaces. */
public final class ItemTransfer extends ResourceTransfer<IItemHandler> {

    public ItemTransfer() { super(Resource.ITEMS, Capabilities.ItemHandler.BLOCK); }

    @Override
    public @Nullable Direction givingFace(Level level, BlockPos pos) {
        if (!ChunkSafe.ticking(level, pos)) return null;
        BlockEntity machine = level.getBlockEntity(pos);
        // Furnaces and brewing stands hand out their results through the bottom face; other machines have
        // no fixed giving face.
        return (machine instanceof AbstractFurnaceBlockEntity || machine instanceof BrewingStandBlockEntity)
                ? Direction.DOWN : null;
    }

    @Override protected @Nullable IItemHandler slotHandler(Player player, int slot) { return PlayerInventory.items(player, slot); }

    @Override protected ContentId.Kind kind() { return ContentId.Kind.ITEM; }

    @Override protected boolean isEmpty(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) if (!handler.getStackInSlot(slot).isEmpty()) return false;
        return true;
    }

    /** True when some slot holds something that can actually be extracted. */
    @Override protected boolean canGive(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++)
            if (!handler.getStackInSlot(slot).isEmpty() && !handler.extractItem(slot, 1, true).isEmpty()) return true;
        return false;
    }

    @Override protected boolean valid(IItemHandler handler, ContentId content) {
        ItemStack probe = new ItemStack(BuiltInRegistries.ITEM.get(content.id()));
        for (int slot = 0; slot < handler.getSlots(); slot++) if (handler.isItemValid(slot, probe)) return true;
        return false;
    }

    @Override protected long move(Level level, BlockPos pos, @Nullable IItemHandler side, @Nullable IItemHandler machine,
            @Nullable Function<Candidate, SlotSet> slots,
            Iterable<ResourceTransfer.Destination<IItemHandler>> destinations, Predicate<Candidate> filter, int limit) {
        return moveItems(side, machine, slots, destinations, limit, ResourceTransfer.Options.fromConfig(),
                level.registryAccess(), filter,
                stack -> Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack));
    }

    @Override protected int mostSharers() { return 4; }

    /** Counts what the side and, when slot rules are given, the machine's own slots could give, up to the
     * limit. The side gives kinds routed to any slot; the machine gives the rest, from their slots only. */
    @Override protected long available(Level level, @Nullable IItemHandler side, @Nullable IItemHandler machine,
            @Nullable Function<Candidate, SlotSet> slotsFrom, Predicate<Candidate> filter, int limit) {
        Kinds kinds = new Kinds(level.registryAccess(), filter);
        Map<Candidate, SlotSet> limits = new IdentityHashMap<>();
        // Slot sets are cached per kind by identity, and Kinds returns one Candidate object per
        // kind, so each lookup runs only once per call.
        Function<Candidate, SlotSet> slots = slotsFrom == null ? kind -> SlotSet.ANY
                : kind -> limits.computeIfAbsent(kind, slotsFrom);
        long total = 0;

        // Only kinds routed to any slot are counted through the side, so a kind bound to
        // particular machine slots is never counted twice.
        if (side != null) total += count(side, kinds, (kind, slot) -> slots.apply(kind).any(), limit);
        // The machine's own slots are counted only for kinds routed to particular slots, and only
        // while the side has left part of the limit open.
        if (machine != null && slotsFrom != null && total < limit) total += count(machine, kinds, (kind, slot) -> {
            SlotSet allowed = slots.apply(kind);
            return !allowed.any() && allowed.contains(slot);
        }, limit - total);
        return total;
    }

    /** Stops as soon as the limit is reached. */
    private static long count(IItemHandler handler, Kinds kinds, SlotRule rule, long limit) {
        long total = 0;
        for (int slot = 0; slot < handler.getSlots() && total < limit; slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            Candidate kind = stack.isEmpty() ? null : kinds.allowed(stack);
            if (kind == null || !rule.allows(kind, slot)) continue;
            // The extraction is simulated, and a slot never gives more than it holds or than the
            // limit still allows.
            total += handler.extractItem(slot, (int) Math.min(stack.getCount(), limit - total), true).getCount();
        }
        return total;
    }

    /** Moves items from one inventory to the destinations.
     *
     * <p>What is taken out but can neither be delivered nor put back is handed to {@code spill}. The caller
     * says where that goes. */
    public static int moveItems(IItemHandler side, Iterable<ResourceTransfer.Destination<IItemHandler>> destinations,
            int limit, ResourceTransfer.Options options, HolderLookup.Provider registries, Predicate<Candidate> pass,
            Consumer<ItemStack> spill) {
        return moveItems(side, null, null, destinations, limit, options, registries, pass, spill);
    }

    /** Moves items from a machine's side and, when slot rules are given, from the machine's own slots for
     * kinds routed to particular slots. */
    public static int moveItems(@Nullable IItemHandler side, @Nullable IItemHandler machine,
            @Nullable Function<Candidate, SlotSet> slotsFrom,
            Iterable<ResourceTransfer.Destination<IItemHandler>> destinations, int limit, ResourceTransfer.Options options,
            HolderLookup.Provider registries, Predicate<Candidate> pass, Consumer<ItemStack> spill) {
        Kinds kinds = new Kinds(registries, pass);
        Map<Candidate, SlotSet> limits = new IdentityHashMap<>();
        Function<Candidate, SlotSet> slots = slotsFrom == null ? kind -> SlotSet.ANY
                : kind -> limits.computeIfAbsent(kind, slotsFrom);
        List<Source> sources = new ArrayList<>(2);
        // The side gives kinds routed to any slot; the machine gives the rest, from their slots only.
        if (side != null) sources.add(new Source(side, (kind, slot) -> slots.apply(kind).any()));
        if (machine != null && slotsFrom != null) sources.add(new Source(machine, (kind, slot) -> {
            SlotSet allowed = slots.apply(kind);
            return !allowed.any() && allowed.contains(slot);
        }));

        int total = 0;

        for (ResourceTransfer.Destination<IItemHandler> target : destinations) {
            ToLongFunction<ListEntry> top = entry -> count(target, entry, registries);

            // A kind this destination refused is not offered to it again.
            Set<Candidate> refused = Collections.newSetFromMap(new IdentityHashMap<>());

            for (Source source : sources) {
                // Gathering walks one kind of item at a time, across every slot holding it.
                if (options.gather()) {
                    for (Map.Entry<ItemStack, IntList> group : kinds.slotsByKind(source).entrySet()) {
                        // The limit is checked before each group, so a full quota returns at once,
                        // even from inside the destination loop.
                        if (total >= limit) return total;
                        Candidate what = kinds.allowed(group.getKey());
                        if (what == null || refused.contains(what)) continue;
                        int done = deliver(source, group.getValue(), group.getKey(), what, target, limit - total, options, top, spill);
                        // A result of minus one means the destination refused the kind; zero means
                        // the plan gave no size, and that kind may be tried again from a later
                        // slot.
                        if (done < 0) refused.add(what);
                        else total += done;
                    }
                } else {
                    // Otherwise one slot at a time, with a single item as the sample.
                    for (int slot = 0; slot < source.handler().getSlots(); slot++) {
                        if (total >= limit) return total;
                        ItemStack held = source.handler().getStackInSlot(slot);
                        Candidate what = held.isEmpty() ? null : kinds.allowed(held);
                        if (what == null || refused.contains(what) || !source.allows(what, slot)) continue;

                        // A one-item copy is used as the sample, so later changes to the live slot
                        // stack cannot change what is matched.
                        int done = deliver(source, IntList.of(slot), held.copyWithCount(1), what, target, limit - total, options, top, spill);
                        if (done < 0) refused.add(what);
                        else total += done;
                    }
                }
            }
        }
        return total;
    }

    /** Plans and performs one delivery of a kind from the given slots to a destination. When the offered
     * amount does not fit, a single item is tried; when the routed face takes nothing, the destination's
     * other sides are tried.
     *
     * @return the items now in the destination, or {@code -1} when it refused the kind. */
    private static int deliver(Source source, IntList slots, ItemStack sample, Candidate what,
            ResourceTransfer.Destination<IItemHandler> target, int roomToGo, ResourceTransfer.Options options,
            ToLongFunction<ListEntry> top, Consumer<ItemStack> spill) {
        ResourceTransfer.Delivery place = target.plan(what, roomToGo, options.topUpIgnoresLimit(), top);
        if (place == null) return -1;

        IItemHandler from = source.handler();
        SlotSet rule = target.slotsFor(place.rule());
        // When gathering, at most one stack is offered at a time.
        int want = (int) Math.min(place.room(), options.gather() ? sample.getMaxStackSize() : Integer.MAX_VALUE);
        int offered = extract(from, slots, sample, want, true).getCount();
        int willTake = offered - insert(target, rule, sample.copyWithCount(offered), true).getCount();
        // When the full offer fits nowhere, a single item is tried, because some slots accept one
        // item but not a larger batch.
        if (willTake == 0 && offered > 1) willTake = 1 - insert(target, rule, sample.copyWithCount(1), true).getCount();
        // Nothing fits through the routed face: try the destination's other sides.
        IItemHandler otherSide = null;
        // Other sides are tried only when the route allows any slot; slot-bound routes must land
        // in their own slots.
        if (willTake == 0 && offered > 0 && rule.any()) {
            for (IItemHandler other : target.otherSides()) {
                int fits = offered - ItemHandlerHelper.insertItemStacked(other, sample.copyWithCount(offered), true).getCount();
                if (fits == 0 && offered > 1) fits = 1 - ItemHandlerHelper.insertItemStacked(other, sample.copyWithCount(1), true).getCount();
                if (fits > 0) { otherSide = other; willTake = fits; break; }
            }
        }
        // Nothing could be offered at all returns zero instead, so an empty source never marks the
        // kind as refused.
        if (willTake == 0 && offered > 0) return -1; // the caller skips this kind for this destination from now on

        // The plan decides how much of the accepted amount is moved.
        int size = (int) place.size(willTake);
        if (size <= 0) return 0;

        ItemStack moved = extract(from, slots, sample, size, false);
        ItemStack returned;
        try {
            returned = otherSide != null ? ItemHandlerHelper.insertItemStacked(otherSide, moved.copy(), false)
                    : insert(target, rule, moved.copy(), false);
        } catch (RuntimeException e) {
            // If the insert throws, the extracted items are first put back, or spilled, so they
            // are not lost, and then the exception is raised again.
            putBack(source, what, slots, moved.copy(), spill);
            throw e;
        }

        int done = moved.getCount() - returned.getCount();
        if (!returned.isEmpty()) {
            // What the destination refused goes back to the source.
            putBack(source, what, slots, returned.copy(), spill);
        }
        target.arrived(place, done);
        return done;
    }

    /** Returns what could not be carried, first to the slots it came out of, then to any slot on the source
     * that its rule allows; whatever is still left goes to {@code spill}. */
    private static void putBack(Source source, Candidate what, IntList slots, ItemStack stack, Consumer<ItemStack> spill) {
        IItemHandler from = source.handler();
        ItemStack back = stack;
        // Slot indexes are checked against the current slot count, since an inventory can shrink
        // between extract and put back.
        for (int i = 0; i < slots.size() && !back.isEmpty(); i++)
            if (slots.getInt(i) < from.getSlots()) back = from.insertItem(slots.getInt(i), back, false);
        // What those slots will not hold goes to any slot the source's rule allows.
        for (int slot = 0; slot < from.getSlots() && !back.isEmpty(); slot++)
            if (source.allows(what, slot)) back = from.insertItem(slot, back, false);
        if (!back.isEmpty()) spill.accept(back);
    }

    /** An inventory to take items from, with the rule deciding which slots may give which kinds. */
    private record Source(IItemHandler handler, SlotRule rule) {
        boolean allows(Candidate what, int slot) { return rule.allows(what, slot); }
    }

    @FunctionalInterface private interface SlotRule {
        boolean allows(Candidate what, int slot);
    }

    private static ItemStack insert(ResourceTransfer.Destination<IItemHandler> target, SlotSet rule,
            ItemStack stack, boolean simulate) {
        if (rule.any()) return ItemHandlerHelper.insertItemStacked(target.handler(), stack, simulate);

        // Only the rule's slots of the machine: first slots already holding the same item, the way
        // insertItemStacked favours a top-up over an empty slot, then the rest.
        IItemHandler into = target.machine();
        int slots = into.getSlots();
        ItemStack remainder = stack;
        // The first pass fills slots already holding the same item; the second pass fills the
        // others, including empty slots.
        for (int pass = 0; pass < 2 && !remainder.isEmpty(); pass++) {
            // A negative result from next ends the walk, and slots beyond the machine's size are
            // never touched.
            for (int slot = rule.next(0); slot >= 0 && slot < slots && !remainder.isEmpty(); slot = rule.next(slot + 1))
                if (ItemStack.isSameItemSameComponents(into.getStackInSlot(slot), remainder) == (pass == 0))
                    remainder = into.insertItem(slot, remainder, simulate);
        }
        return remainder;
    }

    private static ItemStack extract(IItemHandler from, IntList slots, ItemStack sample, int count, boolean simulate) {
        ItemStack taken = ItemStack.EMPTY;
        for (int i = 0; i < slots.size() && taken.getCount() < count; i++) {
            int slot = slots.getInt(i);
            // A slot is taken from only while it still holds the sample's item and components; a
            // slot that changed since grouping is skipped.
            if (slot >= from.getSlots() || !ItemStack.isSameItemSameComponents(from.getStackInSlot(slot), sample)) continue;
            ItemStack part = from.extractItem(slot, count - taken.getCount(), simulate);
            if (taken.isEmpty()) taken = part.copy(); else taken.grow(part.getCount());
        }
        return taken;
    }

    /** Counts matching items only in the slots the entry is routed to. */
    private static long count(ResourceTransfer.Destination<IItemHandler> target, ListEntry entry, HolderLookup.Provider registries) {
        SlotSet rule = target.slotsFor(entry);
        // Any-slot routes are counted through the destination's handler, and slot-bound routes
        // directly in the machine's slots, to match where insert puts them.
        IItemHandler into = rule.any() ? target.handler() : target.machine();

        int slots = into.getSlots();
        long total = 0;
        for (int slot = rule.next(0); slot >= 0 && slot < slots; slot = rule.next(slot + 1)) {
            ItemStack stack = into.getStackInSlot(slot);
            if (!stack.isEmpty() && entry.matches(Candidate.of(stack, registries)))
                total += stack.getCount();
        }
        return total;
    }

    /** Classifies item stacks by item and components, caching the filter's answer for each kind. */
    private static final class Kinds {

        private final HolderLookup.Provider registries;
        private final Predicate<Candidate> filter;
        /**
         * The map is keyed by item and components and ignores count, so every stack size of one
         * kind shares a single cached answer.
         */
        private final Map<ItemStack, Optional<Candidate>> seen = new Object2ObjectOpenCustomHashMap<>(ItemStackLinkedSet.TYPE_AND_TAG);

        Kinds(HolderLookup.Provider registries, Predicate<Candidate> filter) { this.registries = registries; this.filter = filter; }

        /** The kind of the stack when it passes the filter, or null. The cache key is a one-item copy, since
         * the argument is usually a slot's live stack that may change afterwards. */
        @Nullable Candidate allowed(ItemStack stack) {
            Optional<Candidate> known = seen.get(stack);
            if (known == null) {
                ItemStack sample = stack.copyWithCount(1);
                Candidate candidate = Candidate.of(sample, registries);
                // Rejections are cached too, as empty, so a filtered-out kind is not tested again.
                known = filter.test(candidate) ? Optional.of(candidate) : Optional.empty();
                seen.put(sample, known);
            }
            return known.orElse(null);
        }

        /** The kinds this source may give, each with the slots holding it, in slot order. */
        Map<ItemStack, IntList> slotsByKind(Source source) {
            // A linked map keeps kinds in the order of their first slot, so gathering is
            // deterministic.
            Map<ItemStack, IntList> byKind = new Object2ObjectLinkedOpenCustomHashMap<>(ItemStackLinkedSet.TYPE_AND_TAG);
            IItemHandler from = source.handler();
            for (int slot = 0; slot < from.getSlots(); slot++) {
                ItemStack stack = from.getStackInSlot(slot);
                Candidate what = stack.isEmpty() ? null : allowed(stack);
                if (what != null && source.allows(what, slot))
                    byKind.computeIfAbsent(stack.copyWithCount(1), k -> new IntArrayList()).add(slot);
            }
            return byKind;
        }
    }
}
