// Stand-in for Minecraft's GameTestSequence: only the members this mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.Nullable;

/**
 * Steps of a test that run one after another over the ticks. A waiting step is tried each tick
 * until its checks pass; an executed step runs once and a failed check fails the test; a step
 * after a delay waits that many ticks after the step before it.
 */
public class GameTestSequence {
    private final GameTestInfo parent;
    private final Deque<Step> steps = new ArrayDeque<>();
    private int lastTick;
    @Nullable
    private GameTestAssertException lastError;

    private record Step(boolean retry, int delay, Runnable action) {
    }

    GameTestSequence(GameTestInfo parent) {
        this.parent = parent;
        this.lastTick = parent.getTick();
    }

    public GameTestSequence thenWaitUntil(Runnable condition) {
        steps.add(new Step(true, 0, condition));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(new Step(false, 0, action));
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        steps.add(new Step(false, ticks, action));
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        return thenExecuteAfter(ticks, () -> {
        });
    }

    public void thenSucceed() {
        steps.add(new Step(false, 0, parent::succeed));
    }

    @Nullable
    GameTestAssertException lastError() {
        return steps.isEmpty() ? null : lastError;
    }

    /** Runs the steps that are due at this tick, in order, until one has to wait. */
    void tick(int tick) {
        while (!steps.isEmpty() && !parent.isDone()) {
            Step step = steps.peek();
            if (tick < lastTick + step.delay()) {
                return;
            }
            if (step.retry()) {
                try {
                    step.action().run();
                } catch (GameTestAssertException e) {
                    lastError = e;
                    return;
                }
            } else {
                try {
                    step.action().run();
                } catch (GameTestAssertException e) {
                    parent.fail(e);
                    return;
                }
            }
            steps.poll();
            lastError = null;
            lastTick = tick;
        }
    }
}
