// Stand-in for Minecraft's StringUtil: only the members this mod calls.
package net.minecraft.util;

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
}
