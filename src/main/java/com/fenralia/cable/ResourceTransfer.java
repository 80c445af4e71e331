package com.fenralia.cable;

import com.fenralia.tower.TowerBlock;
import com.fenralia.util.ChunkSafe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * How one resource is moved over a cable network between capability handlers. The walk
 * over the targets is shared; subclasses supply what differs per handler type: the
 * {@linkplain #valid content check}, the {@linkplain #available amount} and the
 * {@linkplain #move transfer call}.
 *
 * @param <T> the handler type for this resource's capability
 */
public abstract class ResourceTransfer<T> {
    /**
     * How many destinations in a row may take nothing before a shared walk stops.
     * A destination that took something resets the count.
     */
    public static final int MAX_REFUSALS = 64;

    /**
     * The resource this transfer moves.
     */
    private final Resource resource;

    /**
     * The capability looked up on every source and destination face; the direction may be null for
     * a face-less query.
     */
    private final BlockCapability<T, @Nullable Direction> capability;

    protected ResourceTransfer(Resource resource, BlockCapability<T, @Nullable Direction> capability) {
        this.resource = resource;
        this.capability = capability;
    }

    /**
     * The resource this transfer moves.
     */
    public Resource resource() {
        return resource;
    }

    /**
     * Whether a block face has a handler of this resource.
     */
    public boolean canConnect(Level level, BlockPos pos, Direction face) {
        return handlerAt(level, pos, face) != null;
    }

    /**
     * The content kind this resource moves; content of another kind is never accepted.
     */
    @Nullable
    protected abstract ContentId.Kind kind();

    /**
     * Whether a content id can live in this handler.
     */
    protected abstract boolean valid(T handler, ContentId content);

    /**
     * Whether there is nothing to offer.
     */
    protected abstract boolean isEmpty(T handler);

    /**
     * Whether a handler may be used as a source; by default whenever it isn't empty.
     */
    protected boolean canGive(T handler) {
        return !isEmpty(handler);
    }

    /**
     * Whether a handler may be used as a destination; checked when an any-side target
     * looks for another face.
     */
    protected boolean canTake(T handler) {
        return true;
    }

    /**
     * No giving face by default; subclasses may name one per position.
     */
    @Nullable
    public Direction givingFace(Level level, BlockPos pos) {
        return null;
    }

    /**
     * A slot of a player's inventory as a handler, or {@code null} if absent.
     */
    @Nullable
    protected abstract T slotHandler(Player player, int slot);

    /**
     * Whether a player's slot holds something this resource can send.
     */
    public boolean slotGives(Player player, int slot) {
        T handler = slotHandler(player, slot);
        return handler != null && canGive(handler);
    }

    /**
     * Whether the handler at a block face can send something.
     */
    public boolean gives(Level level, BlockPos pos, Direction face) {
        T handler = handlerAt(level, pos, face);
        return handler != null && canGive(handler);
    }

    /**
     * Whether the capability at a block face accepts any element of a content id.
     * Null when the kinds differ or the block has no such capability.
     */
    @Nullable
    public Boolean accepts(Level level, BlockPos pos, Direction side, ContentId content) {
        if (content.kind() != kind()) {
            return null;
        }
        T handler = level.getCapability(capability, pos, side);
        if (handler == null) {
            return null;
        }
        for (ContentId element : content.elements()) {
            if (valid(handler, element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@link #transfer(Level, BlockPos, Direction, List, Predicate, Function, int)} with the
     * source's own holdings.
     */
    public long transfer(
            Level level,
            BlockPos source,
            Direction sourceFace,
            List<CableNetwork.Target> targets,
            Predicate<Candidate> filter,
            int budget
    ) {
        return transfer(level, source, sourceFace, targets, filter, null, budget);
    }

    /**
     * Moves from {@code source} through {@code sourceFace} into the targets, up to
     * {@code budget}. Returns what moved.
     *
     * @param offered which slots of the source each candidate is taken from; null takes
     *                the face's own holdings
     */
    public long transfer(
            Level level,
            BlockPos source,
            Direction sourceFace,
            List<CableNetwork.Target> targets,
            Predicate<Candidate> filter,
            @Nullable Function<Candidate, SlotSet> offered,
            int budget
    ) {
        return transfer(level, source, sourceFace, targets, filter, offered, budget, null);
    }

    /**
     * The budget is shared evenly among the targets. When some target ran out of its
     * share, what is left of the budget goes out in a second, unshared walk.
     *
     * @param walked receives how far the walk got and, when it has a second element,
     *               the furthest target that received something
     */
    public long transferShared(
            Level level,
            BlockPos source,
            Direction sourceFace,
            List<CableNetwork.Target> targets,
            Predicate<Candidate> filter,
            @Nullable Function<Candidate, SlotSet> offered,
            int budget,
            int[] walked
    ) {
        // The shared walk is split by target count, so each target's slice is fixed on the first
        // walk from the source's available amount.
        return shared(
                targets.size(),
                budget,
                walked,
                (amount, share) -> transfer(level, source, sourceFace, targets, filter, offered, amount, share)
        );
    }

    /**
     * Moves from a player's inventory slot into the targets, either sharing the budget
     * among them or in one walk.
     */
    public long transferFrom(
            Player player,
            int slot,
            List<CableNetwork.Target> targets,
            Predicate<Candidate> filter,
            int budget,
            int[] walked,
            boolean immediate
    ) {
        T handler = slotHandler(player, slot);
        if (handler == null) {
            return 0;
        }
        // The player's slot handler is the source here, so no source face or whole-machine handler
        // is looked up and the player's block position stands in as the source position.
        Walk walk = (amount, share) -> transfer(
                player.level(),
                player.blockPosition(),
                handler,
                null,
                targets,
                filter,
                null,
                amount,
                share
        );
        // Immediate transfers share the budget; otherwise one walk in order lets earlier targets
        // take everything.
        return immediate ? shared(targets.size(), budget, walked, walk) : walkOnce(budget, walked, walk);
    }

    /**
     * One walk over the targets in order, without sharing the budget.
     *
     * @param walked receives how far the walk got and, when it has a second element,
     *               the furthest target that received something
     */
    public long transferWalk(
            Level level,
            BlockPos source,
            Direction sourceFace,
            List<CableNetwork.Target> targets,
            Predicate<Candidate> filter,
            @Nullable Function<Candidate, SlotSet> offered,
            int budget,
            int[] walked
    ) {
        return walkOnce(budget, walked, (amount, share) -> transfer(
                level,
                source,
                sourceFace,
                targets,
                filter,
                offered,
                amount,
                share
        ));
    }

    /**
     * A shared walk, then an unshared one for the rest of the budget when a target
     * wanted more than its share.
     */
    private static long shared(int targets, int budget, int[] walked, Walk walk) {
        // At least one sharer, so an empty target list never divides by zero when the slice is
        // computed.
        Share share = new Share(Math.max(1, targets));
        long moved = walk.transfer(budget, share);
        tell(share, walked);

        // The second walk only runs when budget remains and a target hit its slice; if every
        // target simply refused, another walk would move nothing.
        if (moved < budget && share.wantedMore) {
            Share rest = new Share(1);
            // An unlimited slice turns the second walk into a plain in-order walk, so the first
            // targets with room take all that is left.
            rest.each = Long.MAX_VALUE;
            // The cast cannot overflow: moved is below budget here, so the rest lies between 1 and
            // budget.
            moved += walk.transfer((int) (budget - moved), rest);
        }
        return moved;
    }

    /**
     * A single slice of unlimited size, so no destination is held back and wantedMore never
     * matters.
     */
    private static long walkOnce(int budget, int[] walked, Walk walk) {
        Share share = new Share(1);
        share.each = Long.MAX_VALUE;
        long moved = walk.transfer(budget, share);
        tell(share, walked);
        return moved;
    }

    /**
     * walked may have one or two elements; a one-element array only learns how far the walk got.
     */
    private static void tell(Share share, int[] walked) {
        walked[0] = share.walked;
        if (walked.length > 1) {
            walked[1] = share.reached;
        }
    }

    private long transfer(
            Level level,
            BlockPos source,
            Direction sourceFace,
            List<CableNetwork.Target> targets,
            Predicate<Candidate> filter,
            @Nullable Function<Candidate, SlotSet> offered,
            int budget,
            @Nullable Share share
    ) {
        // Nothing is read from a source whose chunk isn't ticking, so unloaded machines are never
        // drained.
        if (!ChunkSafe.ticking(level, source)) {
            return 0;
        }
        T root = handlerAt(level, source, sourceFace);
        // With a slot selection, take from the whole machine when it has a handler of its own
        T whole = offered == null ? null : handlerAt(level, source, null);
        // Without an offered selection machine stays null and only the face's handler is used;
        // with one, the face handler stands in when the block has no side-less handler.
        T machine = whole != null ? whole : offered == null ? null : root;
        return transfer(level, source, root, machine, targets, filter, offered, budget, share);
    }

    private long transfer(
            Level level,
            BlockPos source,
            @Nullable T root,
            @Nullable T machine,
            List<CableNetwork.Target> targets,
            Predicate<Candidate> filter,
            @Nullable Function<Candidate, SlotSet> offered,
            int budget,
            @Nullable Share share
    ) {
        // Either handler with content lets the walk run; machine is only checked separately when
        // it differs from root to avoid a second emptiness check on the same handler.
        if (root != null && !isEmpty(root) || machine != null && machine != root && !isEmpty(machine)) {
            // The first walk of a share fixes each target's slice from what is available
            if (share != null && share.each == 0) {
                // Sizing the slice from what is really available, not the budget, keeps a small
                // stock from being given all to the first target; for example 10 available over 4
                // targets gives each 3.
                long amount = Math.min(budget, available(level, root, machine, offered, filter, budget));
                // Nothing passes the filter, so no walk is made and each stays 0.
                if (amount <= 0) {
                    return 0;
                }
                // mostSharers caps the divisor, so with a cap of 2 and 8 targets each slice is
                // half the amount.
                int sharers = Math.min(share.targets, mostSharers());
                // Rounding up lets the last sharers still receive when the amount doesn't divide
                // evenly; 10 over 3 gives 4 each.
                share.each = Math.ceilDiv(amount, sharers);
            }
            return move(level, source, root, machine, offered, destinations(level, targets, root, machine, share),
                    filter, budget);
        }
        return 0;
    }

    @FunctionalInterface
    private interface Walk {
        long transfer(int budget, Share share);
    }

    /**
     * One walk's state: each target's share, whether a target wanted more than it, how
     * far the walk got and the furthest target that received something.
     */
    private static final class Share {
        /**
         * At least 1, as every constructor call in this class passes a positive count.
         */
        private final int targets;
        /**
         * 0 means not yet sized; the first walk fixes it, and unshared walks preset it to
         * Long.MAX_VALUE.
         */
        private long each;
        private boolean wantedMore;
        private int walked;
        private int reached;

        Share(int targets) {
            this.targets = targets;
        }
    }

    /**
     * The destinations among the targets, skipping the source's own handlers.
     */
    protected Iterable<Destination<T>> destinations(
            Level level,
            List<CableNetwork.Target> targets,
            @Nullable T root,
            @Nullable T machine
    ) {
        return destinations(level, targets, root, machine, null);
    }

    /**
     * Built lazily as walked. With a {@code carrying} share, the walk stops after
     * {@link #MAX_REFUSALS} destinations in a row took nothing, and records how far it got.
     */
    private Iterable<Destination<T>> destinations(
            Level level,
            List<CableNetwork.Target> targets,
            @Nullable T root,
            @Nullable T machine,
            @Nullable Share carrying
    ) {
        // One game time for the whole walk, so every destination's cooldowns compare against the
        // same tick.
        long now = level.getGameTime();

        return () -> new Iterator<>() {
            private int index;
            @Nullable
            private Destination<T> next;
            @Nullable
            private Destination<T> last;
            private int refusals;

            @Override
            public boolean hasNext() {
                // The refusal count is settled lazily when the next destination is asked for,
                // after the caller has delivered to the last one; last is cleared so a repeated
                // hasNext does not count it twice.
                if (carrying != null && last != null) {
                    refusals = last.got ? 0 : refusals + 1;
                    last = null;
                    // Sixty-four refusals in a row end the walk even with targets left; walked
                    // then records where it stopped.
                    if (refusals >= MAX_REFUSALS) {
                        return false;
                    }
                }

                while (next == null && index < targets.size()) {
                    // Targets that yield no destination are skipped but still advance index, so
                    // walked counts them as passed.
                    next = destination(level, targets.get(index++), root, machine, now, carrying);
                    if (next != null) {
                        // position is one-based: the first target's destination has position 1, so
                        // reached is 0 only when nothing arrived.
                        next.position = index;
                    }
                }
                if (carrying != null) {
                    // After a full walk this equals the target count.
                    carrying.walked = index;
                }
                return next != null;
            }

            @Override
            public Destination<T> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Destination<T> found = next;
                next = null;
                if (carrying != null) {
                    last = found;
                }
                return found;
            }
        };
    }

    @Nullable
    private Destination<T> destination(
            Level level,
            CableNetwork.Target target,
            @Nullable T root,
            @Nullable T machine,
            long now,
            @Nullable Share carrying
    ) {
        // A target may lie in another level; null falls back to the source's level.
        Level at = target.level() != null ? target.level() : level;
        ResourceSettings settings = target.settings().of(resource);
        if (!settings.active(at)) {
            return null;
        }

        PlayerInventory.Place place = target.inventory();
        T handler;
        if (place != null) {
            // An unreachable player slot yields no handler, and the target is skipped.
            handler = place.reachable() ? slotHandler(place.player(), place.slot()) : null;
        } else if (ChunkSafe.ticking(at, target.pos())) {
            handler = handlerAt(at, target.pos(), target.face());
            // An any-side target looks for another face only when its own face has no handler or
            // refuses; the first accepting face in Direction order wins.
            if (target.anySide() && (handler == null || !canTake(handler))) {
                for (Direction side : Direction.values()) {
                    T other = side == target.face() ? null : handlerAt(at, target.pos(), side);
                    if (other != null && canTake(other)) {
                        handler = other;
                        break;
                    }
                }
            }
        } else {
            // Unloaded block targets are skipped rather than loading their chunk.
            return null;
        }
        // Never deliver back into the source's own face or whole-machine handler.
        if (handler == null || same(handler, root) || same(handler, machine)) {
            return null;
        }

        List<ListEntry> list = settings.rules();
        SlotSet into = place != null ? SlotSet.ANY : target.into().and(settings.receiveInto());
        // The side-less handler is only needed when some slots are restricted, by the target or
        // any rule; otherwise it stays null and the face handler serves as machine.
        T all = into.any() && !list.stream().anyMatch(e -> !e.into().any())
                ? null
                : place != null ? handler : handlerAt(at, target.pos(), null);
        // A restricted delivery would reach the whole block, so a block that is also the source is
        // skipped.
        if (all != null && (same(all, root) || same(all, machine))) {
            return null;
        }

        Destination<T> destination = new Destination<>(
                handler,
                all == null ? handler : all,
                list,
                target.settings().cooldowns(now),
                target.received(),
                into
        );
        if (place != null) {
            // A player target's allowance caps what it may take in this walk; none left skips it.
            destination.capLeft = place.allowance().getAsLong();
            if (destination.capLeft <= 0) {
                return null;
            }
        }
        destination.share = carrying;
        // Unshared walks give each destination an unlimited slice.
        destination.shareLeft = carrying == null ? Long.MAX_VALUE : carrying.each;

        if (target.anySide() && place == null) {
            T own = handler;
            // The other faces are looked up only when move asks, and exclude this handler, the
            // source's handlers and duplicates.
            destination.otherSides = () -> {
                List<T> sides = new ArrayList<>();

                for (Direction side : Direction.values()) {
                    T other = side == target.face() ? null : handlerAt(at, target.pos(), side);
                    if (other != null
                            && !same(other, own)
                            && !same(other, root)
                            && !same(other, machine)
                            && sides.stream().noneMatch(known -> same(known, other))) {
                        sides.add(other);
                    }
                }

                return sides;
            };
        }
        return destination;
    }

    /**
     * Handlers compared by identity or equality.
     */
    private static boolean same(Object handler, @Nullable Object other) {
        // Identity first, so the comparison still holds when equals is not overridden.
        return handler == other || handler.equals(other);
    }

    /**
     * The handler at a position, in loaded chunks only. A tower block without a block
     * entity of its own uses its base's. Null when the block should have a block entity
     * but has none.
     */
    @Nullable
    private T handlerAt(Level level, BlockPos pos, @Nullable Direction side) {
        LevelChunk chunk = ChunkSafe.chunk(level, pos);
        if (chunk == null) {
            return null;
        }
        BlockState state = chunk.getBlockState(pos);
        // Only blocks whose state declares a block entity are asked for one.
        BlockEntity entity = state.hasBlockEntity() ? chunk.getBlockEntity(pos) : null;
        // A tower block without its own entity borrows the entity at its base position.
        if (entity == null && state.getBlock() instanceof TowerBlock) {
            entity = chunk.getBlockEntity(TowerBlock.base(chunk, pos));
        }
        // A block that should have an entity but has none gets no capability, instead of being
        // queried with a null entity.
        return state.hasBlockEntity() && entity == null
                ? null
                : level.getCapability(capability, pos, state, entity, side);
    }

    /**
     * How much the source could give that passes {@code filter}, up to {@code ceiling}.
     */
    protected abstract long available(
            Level level,
            @Nullable T root,
            @Nullable T machine,
            @Nullable Function<Candidate, SlotSet> offered,
            Predicate<Candidate> filter,
            int ceiling
    );

    /**
     * Moves from the source into the deliveries, up to {@code ceiling}, taking only what
     * passes {@code filter}. Returns what went in.
     */
    protected abstract long move(
            Level level,
            BlockPos pos,
            @Nullable T root,
            @Nullable T machine,
            @Nullable Function<Candidate, SlotSet> offered,
            Iterable<Destination<T>> deliveries,
            Predicate<Candidate> filter,
            int ceiling
    );

    /**
     * The most targets a shared budget is split between.
     */
    protected int mostSharers() {
        // No cap by default, so every target counts as a sharer.
        return Integer.MAX_VALUE;
    }

    /**
     * One receiving handler of a walk with its rules, cooldowns and arrival reporting.
     * {@code machine} is the handler of the whole block when only part of it is
     * delivered to, else {@code handler} itself.
     */
    public static final class Destination<T> {
        private final T handler;
        private final T machine;
        private final List<ListEntry> list;
        private final Cooldowns cooldowns;
        @Nullable
        private final Arrivals received;
        private final SlotSet into;

        /**
         * What the handler already holds for each top-up rule, counted once.
         */
        private final Map<ListEntry, Long> stock = new HashMap<>();

        /**
         * The walk this destination belongs to, when it is shared.
         */
        @Nullable
        private Share share;

        /**
         * What is left of this destination's slice; it may go below zero when a rule's smallest
         * delivery exceeds the slice.
         */
        private long shareLeft = Long.MAX_VALUE;
        private boolean got;
        /**
         * Long.MAX_VALUE unless a player allowance set it.
         */
        private long capLeft = Long.MAX_VALUE;
        /**
         * One-based index among the targets; see the destination walk.
         */
        private int position;

        /**
         * The target's other faces, looked up the first time they are asked for.
         */
        @Nullable
        private Supplier<List<T>> otherSides;

        @Nullable
        private List<T> others;

        /**
         * @see #otherSides
         */
        public List<T> otherSides() {
            if (others == null) {
                others = otherSides == null ? List.of() : otherSides.get();
            }
            return others;
        }

        public Destination(T handler) {
            this(handler, List.of(), Cooldowns.NONE, null);
        }

        public Destination(T handler, List<ListEntry> list) {
            this(handler, list, Cooldowns.NONE, null);
        }

        public Destination(T handler, List<ListEntry> list, Cooldowns cooldowns) {
            this(handler, list, cooldowns, null);
        }

        public Destination(
                T handler,
                List<ListEntry> list,
                Cooldowns cooldowns,
                @Nullable Arrivals received
        ) {
            this(handler, handler, list, cooldowns, received, SlotSet.ANY);
        }

        public Destination(
                T handler,
                T machine,
                List<ListEntry> list,
                Cooldowns cooldowns,
                @Nullable Arrivals received,
                SlotSet into
        ) {
            this.handler = handler;
            this.machine = machine;
            this.list = list;
            this.cooldowns = cooldowns;
            this.received = received;
            this.into = into;
        }

        public T handler() {
            return handler;
        }

        public T machine() {
            return machine;
        }

        /**
         * The slots a delivery may go to: the allowing entry's slots intersected with
         * the destination's.
         */
        public SlotSet slotsFor(@Nullable ListEntry allowedBy) {
            return allowedBy == null ? into : allowedBy.into().and(into);
        }

        /**
         * Plans a delivery for one candidate, or null when it is not allowed, its rule is
         * cooling down or there is no room. A top-up asks at most what is missing, or all
         * of it when {@code topUpIgnoresLimit}. {@code stockOf} counts what the handler
         * already holds for a rule.
         */
        @Nullable
        public Delivery plan(
                Candidate candidate,
                long room,
                boolean topUpIgnoresLimit,
                ToLongFunction<ListEntry> stockOf
        ) {
            ListEntry.Verdict verdict = ListEntry.judge(list, candidate);
            if (!verdict.allowed()) {
                return null;
            }
            ListEntry rule = verdict.allowedBy();
            if (rule != null && cooldowns.waiting(rule)) {
                return null;
            }

            // Over its slice, a destination is trimmed to the slice, unless the rule's smallest
            // delivery is larger; then up to that smallest delivery is allowed. A slice of 3 with
            // a smallest delivery of 8 and room 20 gives 8.
            if (share != null && room > shareLeft) {
                long asked = rule == null ? 0 : rule.comparison().smallestDelivery(rule.amount());
                room = Math.max(shareLeft, Math.min(room, asked));
            }
            boolean fills = true;
            if (rule != null && rule.comparison() == ListEntry.Comparison.TOP_UP) {
                // The held stock is counted once per rule and then kept current by arrived, so
                // later candidates don't count it again.
                long to = rule.amount() - stock.computeIfAbsent(rule, stockOf::applyAsLong).longValue();
                if (to <= 0) {
                    return null;
                }
                // fills tells whether this delivery would complete the top-up; with rule amount
                // 64, 40 held and room 16, to is 24 and fills is false.
                fills = topUpIgnoresLimit || room >= to;
                room = topUpIgnoresLimit ? to : Math.min(room, to);
            }

            // The player allowance applies after the top-up math, so it can cut even a
            // limit-ignoring top-up.
            room = Math.min(room, capLeft);
            return room <= 0 ? null : new Delivery(rule, room, fills, candidate.content());
        }

        /**
         * Records a delivery: the share and cap shrink by what arrived, the rule's stock
         * grows, its cooldown may start, and the arrival is reported.
         */
        public void arrived(Delivery delivery, long arrived) {
            shareLeft -= arrived;
            capLeft -= arrived;
            // got feeds the refusal count of a shared walk; any positive arrival resets it.
            got |= arrived > 0;
            // Using up the slice flags that this target wanted more, which triggers the unshared
            // second walk.
            if (share != null && arrived > 0 && shareLeft <= 0) {
                share.wantedMore = true;
            }
            if (delivery.rule != null && arrived > 0) {
                // computeIfPresent only updates a stock that plan already counted; rules without a
                // counted stock are left out.
                stock.computeIfPresent(delivery.rule, (e, held) -> held + arrived);
            }
            if (delivery.startsCooldown(arrived)) {
                cooldowns.start(delivery.rule);
            }
            received(delivery.content, arrived);
        }

        /**
         * Reports an arrival that was not planned through {@link #plan}.
         */
        public void received(long amount) {
            received(null, amount);
        }

        private void received(@Nullable ContentId content, long amount) {
            got |= amount > 0;
            if (share != null && amount > 0) {
                share.reached = Math.max(share.reached, position);
            }
            if (received != null && amount > 0) {
                received.arrived(content, amount);
            }
        }
    }

    /**
     * Tells a listener what arrived; the content may be null.
     */
    @FunctionalInterface
    public interface Arrivals {
        void arrived(@Nullable ContentId content, long amount);
    }

    /**
     * A planned delivery.
     */
    public record Delivery(@Nullable ListEntry rule, long room, boolean fills, ContentId content) {
        /**
         * The amount to send given the amount available.
         */
        public long size(long available) {
            if (available <= 0) {
                return 0;
            }
            return rule == null ? available : rule.deliverySize(available);
        }

        /**
         * Whether an arrival starts the rule's cooldown: any arrival does, but for a
         * top-up only one that fills it.
         */
        boolean startsCooldown(long arrived) {
            if (rule == null || rule.cooldown() <= 0 || arrived <= 0) {
                return false;
            }
            // A top-up starts its cooldown only when it was planned to fill and the full planned
            // room arrived; a partial top-up may try again at once.
            return rule.comparison() != ListEntry.Comparison.TOP_UP || fills && arrived >= room;
        }

        @Nullable
        public ListEntry rule() {
            return rule;
        }
    }

    /**
     * Per-rule waiting periods.
     */
    public interface Cooldowns {
        /**
         * Never waits.
         */
        Cooldowns NONE = new Cooldowns() {
            @Override
            public boolean waiting(ListEntry rule) {
                return false;
            }

            @Override
            public void start(ListEntry rule) {
            }
        };

        boolean waiting(ListEntry rule);

        void start(ListEntry rule);
    }

    /**
     * Pull options.
     *
     * @param gather            take from several slots of a source
     * @param topUpIgnoresLimit a top-up asks for all it misses, past the pull limit
     */
    public record Options(boolean gather, boolean topUpIgnoresLimit) {
        public static final Options DEFAULT = new Options(false, false);

        /**
         * Reads the options off the config.
         */
        public static Options fromConfig() {
            return new Options(
                    CableConfig.gatherFromSeveralSlots(),
                    CableConfig.topUpIgnoresPullLimit()
            );
        }
    }
}
