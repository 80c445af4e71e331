// Stand-in for Minecraft's LevelTicks: only the members this mod calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** The pending scheduled ticks of a level: at most one per position and type, run in time order. */
public class LevelTicks<T> implements LevelTickAccess<T> {
    /** One pending tick; {@code order} keeps scheduling order among ticks due at the same time. */
    public record Scheduled<T>(BlockPos pos, T type, long triggerTick, long order) {
    }

    private record Key(BlockPos pos, Object type) {
    }

    private final Map<Key, Scheduled<T>> pending = new HashMap<>();
    private long nextOrder;

    @Override
    public void schedule(BlockPos pos, T type, long triggerTick) {
        pending.putIfAbsent(new Key(pos.immutable(), type), new Scheduled<>(pos.immutable(), type, triggerTick, nextOrder++));
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        return pending.containsKey(new Key(pos, type));
    }

    @Override
    public int count() {
        return pending.size();
    }

    /**
     * Runs the ticks due at the game time whose chunk passes the filter (by packed chunk position),
     * in time order then scheduling order. A tick scheduled while running waits for a later call.
     */
    public void tick(long gameTime, LongPredicate chunkTicking, BiConsumer<BlockPos, T> ticker) {
        // Unlike Minecraft, which caps the ticks run per call and also orders due ticks by
        // priority, this stub runs every due tick.
        List<Scheduled<T>> due = new ArrayList<>();
        for (Scheduled<T> tick : pending.values()) {
            if (tick.triggerTick() <= gameTime && chunkTicking.test(ChunkPos.asLong(tick.pos()))) due.add(tick);
        }
        if (due.isEmpty()) return;
        due.sort(Comparator.comparingLong((Scheduled<T> t) -> t.triggerTick()).thenComparingLong(Scheduled::order));
        for (Scheduled<T> tick : due) pending.remove(new Key(tick.pos(), tick.type()));
        for (Scheduled<T> tick : due) ticker.accept(tick.pos(), tick.type());
    }

    /** Takes out the pending ticks of a chunk (it unloads), keeping their delays from {@code gameTime}. */
    public List<Scheduled<T>> removeChunk(ChunkPos chunk, long gameTime) {
        List<Scheduled<T>> taken = new ArrayList<>();
        pending.values().removeIf(tick -> {
            if (!new ChunkPos(tick.pos()).equals(chunk)) return false;
            taken.add(new Scheduled<>(tick.pos(), tick.type(), tick.triggerTick() - gameTime, tick.order()));
            return true;
        });
        taken.sort(Comparator.comparingLong(Scheduled::order));
        return taken;
    }

    /** Puts back ticks taken by {@link #removeChunk}, due after their kept delays from {@code gameTime}. */
    public void restore(List<Scheduled<T>> ticks, long gameTime) {
        for (Scheduled<T> tick : ticks) schedule(tick.pos(), tick.type(), gameTime + tick.triggerTick());
    }
}
