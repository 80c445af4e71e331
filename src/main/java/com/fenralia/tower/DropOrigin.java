package com.fenralia.tower;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.fenralia.content.ModAttachments;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * A PER-ITEM breakdown of an item entity's {@code count} by origin: how many of
 * those items came from a mob, from a player, from the game itself, or from an
 * unknown source, plus how many of them are already processed.
 */
public record DropOrigin(int mob, int player, int system, int unknown, int processed) {

    /**
     * All zero; also used as the breakdown of an item with no data attached.
     */
    public static final DropOrigin NONE = new DropOrigin(0, 0, 0, 0, 0);

    /**
     * Missing fields decode as 0, so partial data still loads.
     */
    public static final Codec<DropOrigin> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("mob", 0).forGetter(DropOrigin::mob),
            Codec.INT.optionalFieldOf("player", 0).forGetter(DropOrigin::player),
            Codec.INT.optionalFieldOf("system", 0).forGetter(DropOrigin::system),
            Codec.INT.optionalFieldOf("unknown", 0).forGetter(DropOrigin::unknown),
            Codec.INT.optionalFieldOf("processed", 0).forGetter(DropOrigin::processed)
    ).apply(i, DropOrigin::new));

    public enum Source {
        MOB, PLAYER, SYSTEM, UNKNOWN;

        /** Lowercase key for this source. */
        public String key() { return name().toLowerCase(Locale.ROOT); }

        /**
         * One distinct bit per source by ordinal: MOB 1, PLAYER 2, SYSTEM 4, UNKNOWN 8.
         */
        public int bit() { return 1 << ordinal(); }
    }

    /** How many items this stack has from {@code source}; 0 means not listed. */
    public int count(Source source) {
        return switch (source) {
            case MOB -> mob;
            case PLAYER -> player;
            case SYSTEM -> system;
            case UNKNOWN -> unknown;
        };
    }

    /** All items on the stack, across every source. */
    public int total() { return mob + player + system + unknown; }

    /** How many items on this stack come from the given sources. */
    public int counted(Set<Source> sources) {
        int counted = 0;
        // Each source in the set is counted once, since a Set holds no duplicates.
        for (Source source : sources) counted += count(source);
        return counted;
    }

    /**
     * Replaces one source's count and keeps the others and processed unchanged.
     */
    private DropOrigin with(Source source, int count) {
        return new DropOrigin(source == Source.MOB ? count : mob,
                source == Source.PLAYER ? count : player,
                source == Source.SYSTEM ? count : system,
                source == Source.UNKNOWN ? count : unknown,
                processed);
    }

    /** The order in which {@link #take} removes items: unknown items first. */
    private static final Source[] TAKEN_FIRST =
            { Source.UNKNOWN, Source.MOB, Source.PLAYER, Source.SYSTEM };

    /** What is left after taking up to {@code amount} items from {@code sources}
     *  (only sources present on the stack take anything; order in {@link #TAKEN_FIRST}). */
    public DropOrigin take(Set<Source> sources, int amount) {
        DropOrigin left = this;
        for (Source source : TAKEN_FIRST) {
            // Sources not asked for are skipped whole, and once amount reaches zero the rest of
            // the loop changes nothing; an amount beyond what the listed sources hold leaves the
            // remainder untaken.
            if (!sources.contains(source) || amount <= 0) continue;
            int taken = Math.min(amount, left.count(source));
            left = left.with(source, left.count(source) - taken);
            amount -= taken;
        }
        // Removing items can leave processed above the new total; it is clamped so processed never
        // exceeds what remains.
        return left.withProcessedAtMost(left.total());
    }

    private DropOrigin withProcessedAtMost(int most) {
        return processed <= most ? this : new DropOrigin(mob, player, system, unknown,
                Math.max(0, most));
    }

    /** Subtracts {@code other} per source; the processed count never goes below zero. */
    DropOrigin minus(DropOrigin other) {
        // Only processed is floored at zero; per-source counts can go negative if other holds more
        // than this.
        return new DropOrigin(mob - other.mob, player - other.player,
                system - other.system, unknown - other.unknown,
                Math.max(0, processed - other.processed));
    }

    /** Sums two origins (for pieces that landed on the same stack). */
    DropOrigin plus(DropOrigin other) {
        return new DropOrigin(mob + other.mob, player + other.player,
                system + other.system, unknown + other.unknown, processed + other.processed);
    }

    /**
     * The breakdown for {@code item}'s CURRENT count. Items beyond the noted total
     * are filed as {@link Source#UNKNOWN}; if the count fell below the noted total,
     * the difference is taken off in {@link #TAKEN_FIRST} order.
     */
    public static DropOrigin of(ItemEntity item) {
        int count = item.getItem().getCount();
        DropOrigin noted = item.getExistingData(ModAttachments.DROP_ORIGIN).orElse(NONE);
        int total = noted.total();
        // Extra items are added on top of the noted unknown count, so noted mob 3 with count 5
        // reads as mob 3, unknown 2.
        if (count > total)
            return noted.with(Source.UNKNOWN, noted.unknown() + count - total);
        // Only the shortfall is removed, across every source in TAKEN_FIRST order; e.g. noted mob
        // 3, unknown 2 with count 4 takes the single missing item from unknown, leaving mob 3,
        // unknown 1.
        if (count < total) return noted.take(Set.of(Source.values()), total - count);
        return noted;
    }

    /**
     * Stamps {@code source} on all of the item's items. A re-stamp of a noted item
     * overwrites the noting.
     */
    public static void mark(ItemEntity item, Source source) {
        // Every item goes to the one source and processed resets to zero.
        item.setData(ModAttachments.DROP_ORIGIN, NONE.with(source, item.getItem().getCount()));
    }

    /** Tags {@code item} as result items: system origin for every item, all of them processed. */
    static void markResult(ItemEntity item) {
        // Processed equals count, so every item starts out already processed.
        int count = item.getItem().getCount();
        item.setData(ModAttachments.DROP_ORIGIN, new DropOrigin(0, 0, count, 0, count));
    }

    /** Overwrites {@code item}'s breakdown outright. */
    static void set(ItemEntity item, DropOrigin origin) {
        item.setData(ModAttachments.DROP_ORIGIN, origin);
    }

    /**
     * Keyed weakly by level so an unloaded level's entry can be dropped with it.
     */
    private static final Map<Level, Broken> BROKEN =
            new WeakHashMap<Level, Broken>();

    private static final class Broken {
        long tick;
        final LongSet places = new LongOpenHashSet();
    }

    private static void broke(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) return;
        Broken broken = BROKEN.computeIfAbsent(server, key -> new Broken());
        // The set of broken places only lives for one game tick; the first break of a new tick
        // clears the previous tick's places.
        if (broken.tick != server.getGameTime()) {
            broken.tick = server.getGameTime();
            broken.places.clear();
        }
        broken.places.add(pos.asLong());
    }

    /**
     * Positions noted in an earlier tick never match, even if the entry was not yet cleared.
     */
    private static boolean brokenHere(ServerLevel level, BlockPos pos) {
        Broken broken = BROKEN.get(level);
        return broken != null && broken.tick == level.getGameTime()
                && broken.places.contains(pos.asLong());
    }

    // ---------- the listeners which note where drops come from ----------

    public static void onLivingDrops(LivingDropsEvent event) {
        // A dying player counts as a player source; every other living entity counts as a mob.
        Source source = event.getEntity() instanceof Player ? Source.PLAYER : Source.MOB;
        event.getDrops().forEach(item -> mark(item, source));
    }

    public static void onToss(ItemTossEvent event) {
        mark(event.getEntity(), Source.PLAYER);
    }

    public static void onBlockDrops(BlockDropsEvent event) {
        // The break is noted before marking drops so items that appear later this tick at the same
        // place are also filed as system.
        broke(event.getLevel(), event.getPos());
        event.getDrops().forEach(item -> mark(item, Source.SYSTEM));
    }

    /**
     * Breaks and explosions note positions too, so drops not passed through BlockDropsEvent are
     * still caught by onJoin.
     */
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level) broke(level, event.getPos());
    }

    public static void onExplosion(ExplosionEvent.Detonate event) {
        for (BlockPos pos : event.getAffectedBlocks()) broke(event.getLevel(), pos);
    }

    /**
     * Notes a fresh, unnoted item as system drop when it appears where a block broke
     * this tick or in front of a triggered dispenser or crafter; anything else stays
     * unnoted.
     */
    public static void onJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk, non-items, client levels and already noted items are left as
        // they are, so an earlier origin is not overwritten.
        if (event.loadedFromDisk() || !(event.getEntity() instanceof ItemEntity item)
                || !(event.getLevel() instanceof ServerLevel level)
                || item.hasData(ModAttachments.DROP_ORIGIN)) return;
        BlockPos at = item.blockPosition();
        if (brokenHere(level, at) || dispensedInto(level, at)) mark(item, Source.SYSTEM);
    }

    private static boolean dispensedInto(ServerLevel level, BlockPos at) {
        for (Direction facing : Direction.values()) {
            // The item is at the block in front of the source, so the source sits one step
            // opposite the facing being tested.
            BlockState state = level.getBlockState(at.relative(facing.getOpposite()));
            if (state.getBlock() instanceof DispenserBlock
                    && state.getValue(DispenserBlock.FACING) == facing
                    && state.getValue(DispenserBlock.TRIGGERED)) return true;
            // A crafter ejects toward the front of its orientation.
            if (state.getBlock() instanceof CrafterBlock
                    && state.getValue(BlockStateProperties.ORIENTATION).front() == facing
                    && state.getValue(CrafterBlock.TRIGGERED)) return true;
        }
        return false;
    }

    /**
     * A vanilla stack-merge empties and discards the absorbed entity. Its breakdown
     * is handed to a nearby stack: preferably a noted one holding exactly as many
     * unexplained items as the absorbed breakdown, otherwise an unnoted one with
     * room for all of them.
     */
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only an emptied, discarded item entity counts as merged away; any other removal keeps
        // its breakdown with it.
        if (!(event.getEntity() instanceof ItemEntity gone)
                || !(event.getLevel() instanceof ServerLevel level)
                || !gone.getItem().isEmpty()
                || gone.getRemovalReason() != Entity.RemovalReason.DISCARDED) return; // not a merge
        DropOrigin noted = gone.getExistingData(ModAttachments.DROP_ORIGIN).orElse(null);
        // An unnoted or zero-total entity has nothing to pass on, so no neighbour is touched.
        if (noted == null || noted.total() == 0) return;
        ItemEntity taker = null;
        for (ItemEntity other : level.getEntitiesOfClass(ItemEntity.class,
                gone.getBoundingBox().inflate(0.5, 0, 0.5), p -> p != gone && p.isAlive())) {
            DropOrigin kept = other.getExistingData(ModAttachments.DROP_ORIGIN).orElse(null);
            int unexplained = other.getItem().getCount()
                    - (kept == null ? 0 : kept.total());
            // A noted neighbour whose unexplained count equals the absorbed total is taken as the
            // merge target and ends the search at once.
            if (kept != null && unexplained == noted.total()) {
                taker = other;
                break;
            }
            // The first unnoted neighbour with enough room is kept as a fallback;
            // an exact noted match found later still wins.
            if (kept == null && taker == null && unexplained >= noted.total()) taker = other;
        }
        // An unnoted taker starts from NONE, so its breakdown becomes exactly the absorbed one; a
        // noted taker adds both, processed included.
        if (taker != null)
            set(taker, taker.getExistingData(ModAttachments.DROP_ORIGIN)
                    .orElse(DropOrigin.NONE).plus(noted));
    }
}
