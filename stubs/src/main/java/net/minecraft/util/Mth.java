// Stand-in for Minecraft's Mth: only the members this mod calls.
package net.minecraft.util;

public class Mth {
    /**
     * Computes Math.sin exactly, unlike Minecraft, whose Mth.sin reads a precomputed lookup table
     * and so returns slightly rounded values.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double lerp(double delta, double from, double to) { return from + delta * (to - from); }
    public static int lerpInt(float delta, int from, int to) { return from + floor(delta * (to - from)); }

    public static int positiveModulo(int v, int m) { return Math.floorMod(v, m); }

    public static int floorDiv(int a, int b) { return Math.floorDiv(a, b); }
}
