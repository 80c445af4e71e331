// Stand-in for Minecraft's TextColor: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

/** An RGB colour, named when it is one of the legacy colours. */
public final class TextColor {
    private final int value;
    private final @Nullable String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        for (ChatFormatting f : ChatFormatting.values()) {
            // A colour picks up a legacy colour's name whenever its RGB value matches one, so
            // serialize gives that name; Minecraft's fromRgb keeps no name and serializes as
            // #RRGGBB.
            if (f.isColor() && f.getColor() == (rgb & 0xFFFFFF)) return new TextColor(rgb, f.getName());
        }
        return new TextColor(rgb, null);
    }

    public static @Nullable TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    /** "#RRGGBB" or a colour name. */
    public static @Nullable TextColor parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f != null && f.isColor() ? fromLegacyFormat(f) : null;
    }

    public String serialize() { return name != null ? name : formatValue(); }

    public String formatValue() { return String.format(Locale.ROOT, "#%06X", value); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof TextColor c && value == c.value; }

    @Override
    public int hashCode() { return Integer.hashCode(value); }

    @Override
    public String toString() { return serialize(); }
}
