// Stand-in for Minecraft's FormattedCharSink: only the members this mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives the characters of a formatted sequence one code point at a time; false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
