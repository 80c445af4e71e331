// Stand-in for Minecraft's TickTask: only the members this mod calls.
package net.minecraft.server;

/** A task queued to the server thread, stamped with the tick it was queued in. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
