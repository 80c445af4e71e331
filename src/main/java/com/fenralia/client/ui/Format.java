package com.fenralia.client.ui;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/** Turns raw numbers into the player facing text used across screens. */
public final class Format {
    private static final String[] UNITS = {"k", "M", "G", "T"};

    private Format() {}

    public static String amount(long amount) {
        if (amount < 1000) {
            return Long.toString(amount);
        }
        double scaled = amount;
        int unit = -1;
        // Stops at "T", so very large values keep that unit with a larger number in front.
        while (scaled >= 1000 && unit < UNITS.length - 1) {
            scaled /= 1000;
            unit++;
        }
        // 1234 gives "1.2k", 15600 gives "16k", 999999 gives "1000k", because the rounding happens
        // after the unit is chosen.
        return trim(scaled) + UNITS[unit];
    }

    /** Like {@link #amount}, but millibuckets from 1000 up are shown in buckets. */
    public static String amount(long amount, boolean millibuckets) {
        return millibuckets && amount >= 1_000 ? trim(amount / 1000.0) + "B" : amount(amount);
    }

    private static String trim(double value) {
        // From 10 up the value is rounded to a whole number; below it keeps one decimal, with ".0"
        // dropped.
        if (value >= 10) {
            return String.valueOf(Math.round(value));
        }
        String text = String.format(Locale.ROOT, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /** A count with thousands separators - "1,234,567". */
    public static String number(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /** A percentage as a multiplier: 150 becomes "1.5×". */
    public static String multiplier(int percent) {
        return decimals(percent / 100.0, 2) + "×";
    }

    /** A number with up to {@code places} decimals, trailing zeros dropped. */
    public static String decimals(double value, int places) {
        // The regex also drops the dot itself, so 2.00 becomes "2" and 1.50 becomes "1.5".
        return String.format(Locale.ROOT, "%." + places + "f", value).replaceAll("\\.?0+$", "");
    }

    /** A millisecond duration suited to its size: "0.04", "12.3". */
    public static String millis(double millisPerCycle) {
        return String.format(Locale.ROOT, millisPerCycle < 10 ? "%.2f" : "%.1f", millisPerCycle);
    }

    /** A tick count (20 per second) as seconds - "2.5". */
    public static String seconds(double ticks) {
        return decimals(ticks / 20.0, 2);
    }

    /** A tick count (20 per second) as the largest sensible unit - "45s", "20min", "2h". */
    public static String duration(int ticks) {
        // Each step switches unit at the boundary: 1199 ticks is "59.95s", 1200 ticks is "1min".
        double seconds = ticks / 20.0;
        if (seconds < 60) return decimals(seconds, 2) + "s";
        if (seconds < 3600) return decimals(seconds / 60, 1) + "min";
        if (seconds < 86_400) return decimals(seconds / 3600, 1) + "h";
        return decimals(seconds / 86_400, 1) + "d";
    }

    /** The short player facing name of a dimension id - "the_nether" reads as "The Nether". */
    public static String dimension(ResourceLocation dimension) {
        StringBuilder name = new StringBuilder();
        for (String word : dimension.getPath().split("_")) {
            // Skips the empty pieces that doubled, leading or trailing underscores would produce.
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
