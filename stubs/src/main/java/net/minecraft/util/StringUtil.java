// Stand-in for Minecraft's StringUtil: only the members this mod calls.
package net.minecraft.util;

import org.jetbrains.annotations.Nullable;

public class StringUtil {
    /** Chat text may hold neither the section sign, control characters nor DEL. */
    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    public static String filterText(String text) { return filterText(text, false); }

    public static String filterText(String text, boolean allowLineBreaks) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) out.append(c);
            else if (allowLineBreaks && c == '\n') out.append(c);
        }
        return out.toString();
    }

    public static boolean isNullOrEmpty(@Nullable String text) { return text == null || text.isEmpty(); }

    public static boolean isBlank(@Nullable String text) { return text == null || text.isBlank(); }

    public static String stripColor(String text) { return text.replaceAll("(?i)\u00a7[0-9A-FK-OR]", ""); }

    public static String truncateStringIfNecessary(String text, int max, boolean ellipsis) {
        if (text.length() <= max) return text;
        return ellipsis && max > 3 ? text.substring(0, max - 3) + "..." : text.substring(0, max);
    }

    public static String formatTickDuration(int ticks, float ticksPerSecond) {
        int seconds = (int) Math.floor(ticks / ticksPerSecond);
        int minutes = seconds / 60;
        seconds %= 60;
        int hours = minutes / 60;
        minutes %= 60;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }
}
