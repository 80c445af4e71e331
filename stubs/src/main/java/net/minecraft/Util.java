// Stand-in for Minecraft's Util: only the members this mod calls.
package net.minecraft;

public class Util {
    /** Milliseconds of a monotonic clock. */
    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }
}
