// Stand-in for Minecraft's GameTestInfo: only the members this mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * One running game test: its area, its tick count, the steps waiting to run, and its outcome.
 * The runner calls {@link #tick()} once after each server tick until {@link #isDone()}.
 */
public class GameTestInfo {
    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private int tick;
    private boolean succeeded;
    @Nullable
    private Throwable error;

    private record Delayed(long at, Runnable action) {
    }

    public GameTestInfo(String name, ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.level = level;
        this.origin = origin.immutable();
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The lowest corner of the test's area; helper positions are relative to it. */
    public BlockPos getOrigin() {
        return origin;
    }

    public int getTick() {
        return tick;
    }

    public boolean isDone() {
        return succeeded || error != null;
    }

    public boolean hasSucceeded() {
        return succeeded && error == null;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }

    public void succeed() {
        if (!isDone()) {
            succeeded = true;
        }
    }

    public void fail(Throwable cause) {
        if (!isDone()) {
            error = cause;
        }
    }

    GameTestSequence createSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    void runAtTick(long at, Runnable action) {
        delayed.add(new Delayed(at, action));
    }

    /** Runs the test method itself; what it throws fails the test. */
    public void start(Runnable test) {
        try {
            test.run();
        } catch (Throwable e) {
            fail(e);
        }
    }

    /** One tick: due delayed actions, then the sequences; past the timeout the test fails. */
    public void tick() {
        if (isDone()) {
            return;
        }
        tick++;
        try {
            for (Delayed due : new ArrayList<>(delayed)) {
                if (due.at() <= tick) {
                    delayed.remove(due);
                    due.action().run();
                    if (isDone()) {
                        return;
                    }
                }
            }
            for (GameTestSequence sequence : new ArrayList<>(sequences)) {
                sequence.tick(tick);
                if (isDone()) {
                    return;
                }
            }
        } catch (Throwable e) {
            fail(e);
            return;
        }
        if (tick >= timeoutTicks) {
            Throwable last = null;
            for (GameTestSequence sequence : sequences) {
                if (sequence.lastError() != null) {
                    last = sequence.lastError();
                }
            }
            fail(last != null ? last
                    : new GameTestAssertException("Didn't succeed or fail within " + timeoutTicks + " ticks"));
        }
    }
}
