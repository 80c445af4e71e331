// Stand-in for Minecraft's DeltaTracker: only the members this mod calls.
package net.minecraft.client;

/** How far the current frame is between two game ticks. */
public interface DeltaTracker {
    DeltaTracker ZERO = new Timer();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's timer: the partial tick is set by the frame loop (the host). */
    final class Timer implements DeltaTracker {
        private float partialTick;

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
