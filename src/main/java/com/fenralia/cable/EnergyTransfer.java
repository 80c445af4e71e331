/*
 * Plugs Forge Energy into ResourceTransfer. kind() is null and valid() is always false, so energy
 * carries no content to filter, and available() and move() ignore their slot and filter arguments.
 * moveEnergy does the moving: for each destination in turn it simulates extraction and reception,
 * commits, then refunds anything not received. push() feeds a fixed amount from a temporary buffer
 * into the given targets.
 */
package com.fenralia.cable;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/** Forge Energy transfer; energy has no content ids, so content filters never apply. */
public final class EnergyTransfer extends ResourceTransfer<IEnergyStorage> {
    public EnergyTransfer() {
        super(Resource.ENERGY, Capabilities.EnergyStorage.BLOCK);
    }

    @Override
    protected @Nullable IEnergyStorage slotHandler(Player player, int slot) {
        return PlayerInventory.energy(player, slot);
    }

    @Override
    protected @Nullable ContentId.Kind kind() {
        return null;
    }

    @Override
    protected boolean isEmpty(IEnergyStorage handler) {
        // Empty when a simulated maximal extraction yields nothing, so a store that refuses
        // extraction also counts as empty.
        return handler.extractEnergy(Integer.MAX_VALUE, true) <= 0;
    }

    @Override
    protected boolean valid(IEnergyStorage handler, ContentId element) {
        return false;
    }

    @Override
    protected boolean canTake(IEnergyStorage handler) {
        // Able to take energy when a simulated maximal insert is accepted at all.
        return handler.receiveEnergy(Integer.MAX_VALUE, true) > 0;
    }

    public int push(Level level, BlockPos source, List<CableNetwork.Target> targets, int amount, boolean simulate) {
        // A non-positive amount returns 0 before any destinations are resolved.
        if (amount <= 0) return 0;
        Iterable<Destination<IEnergyStorage>> destinations = destinations(level, targets, null, null);
        if (simulate) {
            int accepted = 0;
            for (Destination<IEnergyStorage> destination : destinations) {
                // Each destination is offered only the remainder; for example, with amount 100, if
                // the first accepts 60, the second is asked for 40.
                accepted += destination.handler().receiveEnergy(amount - accepted, true);
                if (accepted >= amount) break;
            }
            return accepted;
        }
        // Draws from a fresh EnergyStorage whose capacity, rates and stored energy all equal
        // amount. Anything not moved is dropped with the buffer, and the result is what
        // destinations received.
        return moveEnergy(new EnergyStorage(amount, amount, amount, amount), destinations, amount);
    }

    @Override
    protected long available(Level level, @Nullable IEnergyStorage from, @Nullable IEnergyStorage machine,
            @Nullable Function<Candidate, SlotSet> slots, Predicate<Candidate> filter, int limit) {
        // Only simulates extraction up to limit; the machine, slots and filter arguments play no
        // part.
        return from == null ? 0 : from.extractEnergy(limit, true);
    }

    @Override
    protected long move(Level level, BlockPos source, @Nullable IEnergyStorage from, @Nullable IEnergyStorage machine,
            @Nullable Function<Candidate, SlotSet> slots, Iterable<Destination<IEnergyStorage>> destinations,
            Predicate<Candidate> filter, int limit) {
        if (from == null) return 0;
        return moveEnergy(from, destinations, limit);
    }

    /** Moves at most {@code limit} FE from one store into the destinations in order and returns the amount received;
     * energy a destination refuses after extraction goes back to the source. */
    public static int moveEnergy(IEnergyStorage from, Iterable<Destination<IEnergyStorage>> destinations, int limit) {
        int moved = 0;
        for (Destination<IEnergyStorage> destination : destinations) {
            // The offer is recomputed against the remaining budget each time, so the loop stops
            // once the budget is spent or the source has nothing left.
            int offered = from.extractEnergy(limit - moved, true);
            if (offered <= 0) break;
            int accepted = destination.handler().receiveEnergy(offered, true);
            if (accepted > 0) {
                // Extracts only what the destination accepted in simulation. If it then receives
                // less, the shortfall goes back to the source. For example, offered 100, accepted
                // 80 and received 70 refunds 10 and adds 70 to moved.
                int extracted = from.extractEnergy(accepted, false);
                int received = destination.handler().receiveEnergy(extracted, false);
                if (received < extracted) from.receiveEnergy(extracted - received, false);
                destination.received(received);
                moved += received;
            }
        }
        return moved;
    }
}
