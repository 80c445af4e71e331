package com.fenralia.cable;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * When a side's rules may act, by time of day or weather. Time and weather are read from
 * the overworld when there is a server, else from the given level.
 */
public enum Schedule {
    ALWAYS,

    DAY,
    NIGHT,

    RAIN,
    CLEAR,

    HOURS;

    /**
     * The hours day and night begin.
     */
    public static final int DAY_STARTS = 6;
    /**
     * DAY and NIGHT use these as half-open windows: day is 6..17, night 18..5.
     */
    public static final int NIGHT_STARTS = 18;

    /**
     * The key the schedule is stored under.
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The schedule a stored key names; anything unknown is {@link #ALWAYS}.
     */
    public static Schedule byKey(String key) {
        for (Schedule schedule : values()) {
            if (schedule.key().equals(key)) {
                return schedule;
            }
        }
        return ALWAYS;
    }

    /**
     * The next schedule around.
     */
    public Schedule next() {
        // Wraps from HOURS back to ALWAYS.
        return values()[(ordinal() + 1) % values().length];
    }

    /**
     * The hour of day ({@code 0..23}) on a level's clock; day time 0 is 6:00.
     */
    public static int hour(Level level) {
        // A level day is 24000 ticks, 1000 per hour, with tick 0 at 6:00; day time 7000 gives hour
        // 13. floorMod keeps negative times in 0..23.
        return Math.floorMod(Math.floorDiv(level.getDayTime(), 1000) + DAY_STARTS, 24);
    }

    /**
     * Whether an hour falls into the half-open window {@code [from, to)}, wrapping past
     * midnight; {@code from == to} is every hour.
     */
    public static boolean within(int hour, int from, int to) {
        if (from == to) {
            return true;
        }
        // With from 22 and to 3, hours 22, 23, 0, 1 and 2 match.
        return from < to ? hour >= from && hour < to : hour >= from || hour < to;
    }

    /**
     * Whether rules may act now; {@code fromHour} and {@code toHour} apply to {@link #HOURS}.
     */
    public boolean active(Level level, int fromHour, int toHour) {
        // ALWAYS needs no world read, so it works even without a server.
        if (this == ALWAYS) {
            return true;
        }

        MinecraftServer server = level.getServer();
        Level world = server != null ? server.overworld() : level;
        return switch (this) {
            case ALWAYS -> true;
            case DAY -> within(hour(world), DAY_STARTS, NIGHT_STARTS);
            case NIGHT -> within(hour(world), NIGHT_STARTS, DAY_STARTS);
            case RAIN -> world.isRaining();
            case CLEAR -> !world.isRaining();
            case HOURS -> within(hour(world), fromHour, toHour);
        };
    }
}
