/*
 * Adapts the shared resource-transfer base to Mekanism's chemical handler, found as a sided
 * capability on blocks and a context-free one on items. available() totals, by simulated
 * extraction, what a source could give under a filter and a budget, counting each chemical once.
 * move() hands the real work to moveChemicals, which walks every destination and every source
 * tank, asks the destination to plan a delivery, simulates extract and insert to size it, then
 * executes both and returns anything refused to the source. The static helpers resolve chemical
 * ids and tags against Mekanism's registry for rules, item probing and display.
 */
package com.fenralia.cable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ItemCapability;

import org.jetbrains.annotations.Nullable;

/**
 * Moves Mekanism chemicals through Mekanism's chemical handler capability, for blocks and
 * for items.
 */
public final class MekanismChemicalTransfer extends ResourceTransfer<IChemicalHandler> {

    /**
     * Both capabilities share this one id; the block form is looked up per side, the item form
     * with no context.
     */
    private static final ResourceLocation CHEMICAL_HANDLER =
            ResourceLocation.fromNamespaceAndPath("mekanism", "chemical_handler");
    private static final BlockCapability<IChemicalHandler, @Nullable Direction> BLOCK_HANDLER =
            BlockCapability.createSided(CHEMICAL_HANDLER, IChemicalHandler.class);
    private static final ItemCapability<IChemicalHandler, @Nullable Void> ITEM_HANDLER =
            ItemCapability.createVoid(CHEMICAL_HANDLER, IChemicalHandler.class);

    public MekanismChemicalTransfer() {
        super(Resource.GASES, BLOCK_HANDLER);
    }

    @Override
    @Nullable
    protected IChemicalHandler slotHandler(Player player, int protocolSlot) {
        // A missing inventory slot, or a stack without the item chemical capability, yields null.
        PlayerInventory.Slot slot = PlayerInventory.single(player, protocolSlot);
        return slot == null ? null : slot.get().getCapability(ITEM_HANDLER);
    }

    @Override
    protected ContentId.Kind kind() {
        return ContentId.Kind.CHEMICAL;
    }

    @Override
    protected boolean isEmpty(IChemicalHandler handler) {
        // A handler with zero tanks counts as empty.
        for (int tank = 0; tank < handler.getChemicalTanks(); tank++) {
            if (!handler.getChemicalInTank(tank).isEmpty()) return false;
        }
        return true;
    }

    @Override
    protected boolean canGive(IChemicalHandler handler) {
        // The one-unit simulated extraction catches tanks that hold chemical but refuse to release
        // it, so those count as unable to give.
        return !isEmpty(handler) && !handler.extractChemical(1, Action.SIMULATE).isEmpty();
    }

    @Override
    protected boolean valid(IChemicalHandler handler, ContentId candidate) {
        // An id unknown to the chemical registry is never valid; otherwise a probe stack is
        // offered to each tank's isValid and any one acceptance suffices.
        var chemical = MekanismAPI.CHEMICAL_REGISTRY.getHolder(
                ResourceKey.create(
                        MekanismAPI.CHEMICAL_REGISTRY_NAME, candidate.id()));
        if (chemical.isEmpty()) return false;
        var probe = new ChemicalStack(chemical.get(), 1000);
        for (int tank = 0; tank < handler.getChemicalTanks(); tank++) {
            if (handler.isValid(tank, probe)) return true;
        }
        return false;
    }

    @Override
    protected long available(
            Level level,
            @Nullable IChemicalHandler from,
            @Nullable IChemicalHandler machine,
            @Nullable Function<Candidate, SlotSet> offered,
            Predicate<Candidate> filter,
            int budgetLeft
    ) {
        // Without a source handler nothing is available.
        if (from == null) return 0;
        // Each chemical is counted once, by what the handler would give of it.
        List<Chemical> counted = new ArrayList<>();
        long count = 0;
        // Each simulated extraction asks only for the remaining budget, e.g. budget 500 with a
        // first tank yielding 300 makes the next request 200, and the loop stops once the count
        // reaches the budget. A chemical seen in an earlier tank is skipped so it is not asked for
        // twice.
        for (int tank = 0; tank < from.getChemicalTanks() && count < budgetLeft; tank++) {
            var contents = from.getChemicalInTank(tank);
            if (contents.isEmpty() || counted.contains(contents.getChemical())) continue;
            if (!filter.test(Candidate.of(idOf(contents)))) continue;
            counted.add(contents.getChemical());
            count += from.extractChemical(
                            contents.copyWithAmount(budgetLeft - count), Action.SIMULATE)
                    .getAmount();
        }
        return count;
    }

    @Override
    protected long move(
            Level level,
            BlockPos fromPos,
            @Nullable IChemicalHandler from,
            @Nullable IChemicalHandler machine,
            @Nullable Function<Candidate, SlotSet> offered,
            Iterable<Destination<IChemicalHandler>> into,
            Predicate<Candidate> filter,
            int budgetLeft
    ) {
        // The level, position, machine handler and slot offers are not used here; options come
        // from config and the candidate filter is adapted to bare content ids.
        if (from == null) return 0;
        return moveChemicals(from, into, budgetLeft,
                Options.fromConfig(), id -> filter.test(Candidate.of(id)));
    }

    /**
     * Moves chemicals the filter allows from the source into each destination as that
     * destination's plan allows, up to {@code desired} in total; returns the amount moved.
     * With gathering, each chemical is planned once per destination.
     */
    public static long moveChemicals(
            IChemicalHandler from,
            Iterable<Destination<IChemicalHandler>> into,
            long desired,
            Options options, Predicate<ContentId> allow
    ) {
        // The moved total is shared across all destinations, so desired caps the whole call, not
        // each destination.
        long moved = 0;
        for (Destination<IChemicalHandler> destination : into) {
            // Tells the plan how much of a rule's chemical the destination already holds, summed
            // over its tanks.
            ToLongFunction<ListEntry> stock =
                    rule -> count(destination.handler(), rule);
            // Reset per destination, so with gathering a chemical can still be planned once for
            // each destination.
            List<Chemical> gathered = new ArrayList<>();
            for (int tank = 0; tank < from.getChemicalTanks(); tank++) {
                if (moved >= desired) return moved;
                var contents = from.getChemicalInTank(tank);
                if (contents.isEmpty() || !allow.test(idOf(contents))) continue;
                // With gathering only the first tank of each chemical is planned, and the room
                // offered below is not clipped to that tank's amount.
                if (options.gather()) {
                    if (gathered.contains(contents.getChemical())) continue;
                    gathered.add(contents.getChemical());
                }
                // The plan receives the budget still left; a null plan means this destination
                // takes none of this chemical.
                Delivery place = destination.plan(Candidate.of(idOf(contents)),
                        desired - moved, options.topUpIgnoresLimit(), stock);
                if (place == null) continue;
                // Offer at most the planned room (and, unless gathering, the tank's
                // contents), then send only what the simulated insert accepted.
                long room = options.gather() ? place.room()
                        : Math.min(place.room(), contents.getAmount());
                var offered = from.extractChemical(contents.copyWithAmount(room), Action.SIMULATE);
                long accepted = offered.getAmount()
                        - destination.handler().insertChemical(offered, Action.SIMULATE).getAmount();
                // Example: 800 offered and 300 left over by the simulated insert gives 500
                // accepted; the plan then sizes the delivery from that, and a size of zero or less
                // skips the tank.
                long size = place.size(accepted);
                if (size <= 0) continue;
                // Simulation and execution can differ, so the real arrival is extracted minus
                // refused, e.g. 500 extracted with 50 refused records 450 for the destination and
                // for the running total.
                var extracted = from.extractChemical(offered.copyWithAmount(size), Action.EXECUTE);
                var refused = destination.handler().insertChemical(extracted, Action.EXECUTE);
                long arrived = extracted.getAmount() - refused.getAmount();
                destination.arrived(place, arrived);
                moved += arrived;
                // Whatever the destination refused goes back to the source.
                if (!refused.isEmpty()) from.insertChemical(refused, Action.EXECUTE);
            }
        }
        return moved;
    }

    /** Total amount of the chemicals in the handler that the rule matches. */
    private static long count(IChemicalHandler handler, ListEntry rule) {
        // Tanks holding the same matching chemical add up.
        long count = 0;
        for (int tank = 0; tank < handler.getChemicalTanks(); tank++) {
            var stack = handler.getChemicalInTank(tank);
            if (stack.isEmpty() || !rule.matches(Candidate.of(idOf(stack)))) continue;
            count += stack.getAmount();
        }
        return count;
    }

    /**
     * The chemical's registry key becomes a plain chemical ContentId.
     */
    private static ContentId idOf(ChemicalStack stack) {
        return new ContentId(ContentId.Kind.CHEMICAL,
                MekanismAPI.CHEMICAL_REGISTRY.getKey(stack.getChemical()));
    }

    @Nullable
    static ContentId chemicalIn(ItemStack stack) {
        // Returns the chemical of the first non-empty tank, or null when the stack has no chemical
        // capability or every tank is empty.
        IChemicalHandler handler = stack.getCapability(ITEM_HANDLER);
        if (handler != null) {
            for (int tank = 0; tank < handler.getChemicalTanks(); tank++) {
                var held = handler.getChemicalInTank(tank);
                if (!held.isEmpty()) return idOf(held);
            }
        }
        return null;
    }

    @Nullable
    public static ContentId chemicalOf(Object ingredient) {
        // Accepts any object; only a non-empty ChemicalStack gives an id.
        return ingredient instanceof ChemicalStack chemical
                && !chemical.isEmpty() ? idOf(chemical) : null;
    }

    static boolean exists(ResourceLocation id, boolean tag) {
        // In tag mode the named tag must exist in the registry; otherwise the id must be
        // registered and must not be the empty chemical's key.
        if (tag) return MekanismAPI.CHEMICAL_REGISTRY
                .getTag(TagKey.create(MekanismAPI.CHEMICAL_REGISTRY_NAME, id))
                .isPresent();
        return MekanismAPI.CHEMICAL_REGISTRY.containsKey(id)
                && !id.equals(MekanismAPI.EMPTY_CHEMICAL_KEY.location());
    }

    static boolean inTag(ResourceLocation chemical, ResourceLocation tag) {
        // An unregistered chemical is never in any tag.
        return MekanismAPI.CHEMICAL_REGISTRY
                .getHolder(ResourceKey.create(
                        MekanismAPI.CHEMICAL_REGISTRY_NAME, chemical))
                .map(holder -> holder.is(TagKey.create(
                        MekanismAPI.CHEMICAL_REGISTRY_NAME, tag)))
                .orElse(false);
    }

    static List<ContentId> tagElements(ResourceLocation tag) {
        // An unknown tag yields an empty list.
        return MekanismAPI.CHEMICAL_REGISTRY
                .getTag(TagKey.create(MekanismAPI.CHEMICAL_REGISTRY_NAME, tag))
                .map(set -> set.stream().map(holder -> new ContentId(
                                ContentId.Kind.CHEMICAL,
                                MekanismAPI.CHEMICAL_REGISTRY.getKey(holder.value())))
                        .toList())
                .orElse(List.of());
    }

    public static List<ContentId> chemicals() {
        // The empty chemical is left out so it cannot be offered as a choice.
        return MekanismAPI.CHEMICAL_REGISTRY.keySet().stream()
                .filter(id -> !id.equals(MekanismAPI.EMPTY_CHEMICAL_KEY.location()))
                .map(id -> new ContentId(
                        ContentId.Kind.CHEMICAL, id))
                .toList();
    }

    public static List<ContentId> chemicalTags() {
        // Each registry tag name becomes a tag-style chemical ContentId.
        return MekanismAPI.CHEMICAL_REGISTRY.getTagNames()
                .map(key -> ContentId.tag(
                        ContentId.Kind.CHEMICAL, key.location()))
                .toList();
    }

    /** How to show a chemical: its icon, tint and name; null for an unknown id. */
    @Nullable
    public static Look look(ResourceLocation id) {
        // Registration is checked before the lookup so an unknown id yields null rather than
        // whatever the registry returns for a missing key.
        if (!MekanismAPI.CHEMICAL_REGISTRY.containsKey(id)) return null;
        var chemical = MekanismAPI.CHEMICAL_REGISTRY.get(id);
        return new Look(chemical.getIcon(), chemical.getTint(),
                chemical.getTextComponent());
    }

    /**
     * Texture, tint colour and display name taken straight from the chemical.
     */
    public record Look(ResourceLocation texture, int tint, Component name) {}
}
