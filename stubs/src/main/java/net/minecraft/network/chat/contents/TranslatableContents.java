// Stand-in for Minecraft's TranslatableContents: only the members this mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import org.jetbrains.annotations.Nullable;

/** A translation key with its arguments; the text comes from the current Language. */
public final class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final @Nullable String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public @Nullable String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /** The translated pattern with %s, %n$s and %% filled in; a broken pattern is shown as it is. */
    @Override
    public String text() {
        String pattern = fallback != null ? Language.getInstance().getOrDefault(key, fallback) : Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            int j = i + 1;
            int explicit = -1;
            int digitsEnd = j;
            while (digitsEnd < pattern.length() && Character.isDigit(pattern.charAt(digitsEnd))) digitsEnd++;
            if (digitsEnd > j && digitsEnd < pattern.length() && pattern.charAt(digitsEnd) == '$') {
                // A "%0$" prefix yields an explicit index of -1, which this stub treats as no
                // index. So "%0$s" takes the next argument in order, and "%0$%" prints a percent
                // sign. Minecraft instead fails the whole pattern and shows it as it is.
                explicit = Integer.parseInt(pattern.substring(j, digitsEnd)) - 1;
                j = digitsEnd + 1;
            }
            if (j >= pattern.length()) return pattern;
            char kind = pattern.charAt(j);
            if (kind == '%' && explicit < 0) {
                out.append('%');
            } else if (kind == 's') {
                int index = explicit >= 0 ? explicit : next++;
                if (index < 0 || index >= args.length) return pattern;
                out.append(argText(args[index]));
            } else {
                return pattern;
            }
            i = j;
        }
        return out.toString();
    }

    private static String argText(@Nullable Object arg) {
        if (arg instanceof FormattedText text) return text.getString();
        return String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
