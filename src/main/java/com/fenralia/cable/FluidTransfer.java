/*
 * Moves fluids between block fluid handlers, limited by a predicate to the fluids one network
 * carries. available simulates a drain for each distinct fluid on a side to count what it could
 * give, up to a limit. move hands off to moveFluid, which goes through each destination and then
 * each source tank. For each tank it asks the destination's plan for room, simulates the transfer
 * twice, and only then drains and fills through deliver. count reports how much a destination
 * already holds of a list entry, so the plan can top it up.
 */
package com.fenralia.cable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/** Moves fluids. One class serves both the liquid network and the gas one; the predicate decides which
 * fluids it is allowed to see. */
public final class FluidTransfer extends ResourceTransfer<IFluidHandler> {

    /**
     * Tested in canGive, valid, available and move, so a liquid network never sees gases and a gas
     * network never sees liquids.
     */
    private final Predicate<FluidStack> kind;

    private FluidTransfer(Resource resource, Predicate<FluidStack> kind) {
        super(resource, Capabilities.FluidHandler.BLOCK);
        this.kind = kind;
    }

    /** Liquids: every fluid that is not a gas. */
    public static FluidTransfer liquids() {
        return new FluidTransfer(Resource.FLUIDS, fluid -> !isGas(fluid));
    }

    /** Gases only. */
    public static FluidTransfer gases() {
        return new FluidTransfer(Resource.GASES, FluidTransfer::isGas);
    }

    /** Anything that is lighter than air or has been declared a gas counts as one. */
    public static boolean isGas(FluidStack fluid) {
        return fluid.is(Tags.Fluids.GASEOUS) || fluid.getFluidType().isLighterThanAir();
    }

    @Override protected @Nullable IFluidHandler slotHandler(Player player, int slot) { return PlayerInventory.fluids(player, slot); }

    @Override protected ContentId.Kind kind() { return ContentId.Kind.FLUID; }

    @Override protected boolean isEmpty(IFluidHandler handler) {
        for (int tank = 0; tank < handler.getTanks(); tank++) if (!handler.getFluidInTank(tank).isEmpty()) return false;
        return true;
    }

    /** A side can give when it holds a fluid of this kind that drains, either a single unit or the whole
     * contents of the tank. */
    @Override protected boolean canGive(IFluidHandler handler) {
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            FluidStack held = handler.getFluidInTank(tank);
            if (held.isEmpty() || !kind.test(held)) continue;
            if (!handler.drain(held.copyWithAmount(1), IFluidHandler.FluidAction.SIMULATE).isEmpty()) return true;
            // Some handlers only drain their whole contents, so a one-unit probe can fail where a
            // full drain succeeds; either success is enough.
            if (!handler.drain(held.copy(), IFluidHandler.FluidAction.SIMULATE).isEmpty()) return true;
        }
        return false;
    }

    @Override protected boolean valid(IFluidHandler handler, ContentId content) {
        // A bucket's worth gives isFluidValid a realistic amount; the kind test depends only on
        // the fluid's type and tags.
        FluidStack probe = new FluidStack(BuiltInRegistries.FLUID.get(content.id()), FluidType.BUCKET_VOLUME);
        if (!kind.test(probe)) return false;
        for (int tank = 0; tank < handler.getTanks(); tank++) if (handler.isFluidValid(tank, probe)) return true;
        return false;
    }

    @Override protected long available(Level level, @Nullable IFluidHandler side, @Nullable IFluidHandler machine,
            @Nullable Function<Candidate, SlotSet> slots, Predicate<Candidate> filter, int limit) {
        if (side == null) return 0;
        HolderLookup.Provider registries = level.registryAccess();
        List<FluidStack> counted = new ArrayList<>();
        long total = 0;

        for (int tank = 0; tank < side.getTanks() && total < limit; tank++) {
            FluidStack held = side.getFluidInTank(tank);
            if (held.isEmpty()) continue;
            if (counted.stream().anyMatch(a -> FluidStack.isSameFluidSameComponents(a, held))) continue;
            if (!kind.test(held) || !filter.test(Candidate.of(held, registries))) continue;
            counted.add(held);
            total += side.drain(held.copyWithAmount((int) (limit - total)), IFluidHandler.FluidAction.SIMULATE).getAmount();
        }
        return total;
    }

    @Override protected long move(Level level, BlockPos pos, @Nullable IFluidHandler side, @Nullable IFluidHandler machine,
            @Nullable Function<Candidate, SlotSet> slots,
            Iterable<ResourceTransfer.Destination<IFluidHandler>> destinations, Predicate<Candidate> filter, int limit) {
        if (side == null) return 0;
        HolderLookup.Provider registries = level.registryAccess();
        return moveFluid(side, destinations, limit, ResourceTransfer.Options.fromConfig(), registries,
                held -> kind.test(held) && filter.test(Candidate.of(held, registries)));
    }

    /** Moves fluids from one side to the destinations. */
    public static int moveFluid(IFluidHandler side, Iterable<ResourceTransfer.Destination<IFluidHandler>> destinations, int limit,
            ResourceTransfer.Options options, HolderLookup.Provider registries, Predicate<FluidStack> allow) {
        long total = 0;
        for (ResourceTransfer.Destination<IFluidHandler> target : destinations) {
            ToLongFunction<ListEntry> top = entry -> count(target.handler(), entry, registries);
            List<FluidStack> gathered = new ArrayList<>();

            for (int tank = 0; tank < side.getTanks(); tank++) {
                // Checked before each tank, so reaching the limit ends the whole call, skipping
                // any remaining destinations.
                if (total >= limit) return (int) Math.min(total, Integer.MAX_VALUE);
                FluidStack held = side.getFluidInTank(tank).copy();
                if (held.isEmpty() || !allow.test(held)) continue;

                // With gathering, each distinct fluid is offered to a destination once, and tanks
                // repeating it are skipped.
                if (options.gather()) {
                    if (gathered.stream().anyMatch(a -> FluidStack.isSameFluidSameComponents(a, held))) continue;
                    gathered.add(held);
                }

                ResourceTransfer.Delivery place =
                        target.plan(Candidate.of(held, registries), limit - total, options.topUpIgnoresLimit(), top);
                // A null plan means this destination takes nothing of this fluid, so the next tank
                // is tried.
                if (place == null) continue;

                // When gathering, the whole planned room is offered; otherwise no more than this tank holds.
                long want = options.gather() ? place.room() : Math.min(place.room(), held.getAmount());
                int offered = (int) Math.min(want, Integer.MAX_VALUE);
                // The false argument makes this a simulation that measures how much the
                // destination would actually accept.
                int possible = FluidUtil.tryFluidTransfer(target.handler(), side, held.copyWithAmount(offered), false).getAmount();
                // The plan turns the accepted amount into the amount to move, which may be smaller
                // than what would fit.
                int size = (int) place.size(possible);
                // The exact size is simulated again, because a handler that takes the full amount
                // may not take a partial one; on a mismatch the tank is skipped.
                if (size <= 0 || FluidUtil.tryFluidTransfer(target.handler(), side, held.copyWithAmount(size), false).getAmount() != size)
                    continue;

                int moved = deliver(side, target.handler(), held.copyWithAmount(size));
                // The destination records the delivery, so later plans count what has already
                // arrived.
                target.arrived(place, moved);
                total += moved;
            }
        }
        return (int) Math.min(total, Integer.MAX_VALUE);
    }

    /** Exactly what the destination takes, so a lying handler cannot edit fluid into existence. */
    private static int deliver(IFluidHandler from, IFluidHandler to, FluidStack wanted) {
        FluidStack drained = from.drain(wanted, IFluidHandler.FluidAction.EXECUTE);
        int filled = to.fill(drained.copy(), IFluidHandler.FluidAction.EXECUTE);
        if (filled < drained.getAmount()) {
            // Refused fluid is returned rather than lost.
            from.fill(drained.copyWithAmount(drained.getAmount() - filled), IFluidHandler.FluidAction.EXECUTE);
        }
        // The result is the amount filled, not the amount drained, so totals count only fluid that
        // reached the destination.
        return filled;
    }

    /**
     * Used as the top-up measure: sums the amounts in every tank whose fluid matches the entry,
     * and empty tanks add nothing.
     */
    private static long count(IFluidHandler handler, ListEntry entry, HolderLookup.Provider registries) {
        long total = 0;
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            FluidStack held = handler.getFluidInTank(tank);
            if (!held.isEmpty() && entry.matches(Candidate.of(held, registries))) total += held.getAmount();
        }
        return total;
    }
}
