// Stand-in for Minecraft's Font: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** The game font measured as a fixed grid: every character is 6 pixels wide, a line is 9 high. Draws nothing. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public Font() {}

    public int width(String text) {
        // Formatting codes count as characters here, while the game's font skips them when
        // measuring.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((position, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        int used = 0;
        while (end < text.length() && used + CHAR_WIDTH <= maxWidth) {
            end += Character.charCount(text.codePointAt(end));
            used += CHAR_WIDTH;
        }
        return text.substring(0, end);
    }

    /** Word wrap: lines break at the last space that fits (the space is dropped), a word longer than a line is cut, '\n' always breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<int[]> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        flatten(text, Style.EMPTY, chars, styles);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        int start = 0;
        int lastSpace = -1;
        for (int i = 0; i <= chars.size(); i++) {
            if (i == chars.size()) {
                lines.add(line(chars, styles, start, i));
                break;
            }
            int cp = chars.get(i)[0];
            if (cp == '\n') {
                lines.add(line(chars, styles, start, i));
                start = i + 1;
                lastSpace = -1;
                continue;
            }
            if (i - start + 1 > perLine && i > start) {
                if (cp == ' ') {
                    lines.add(line(chars, styles, start, i));
                    start = i + 1;
                    lastSpace = -1;
                    continue;
                }
                if (lastSpace >= start) {
                    lines.add(line(chars, styles, start, lastSpace));
                    start = lastSpace + 1;
                } else {
                    lines.add(line(chars, styles, start, i));
                    start = i;
                }
                lastSpace = -1;
            }
            if (cp == ' ') lastSpace = i;
        }
        return lines;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return split(text, maxWidth).size() * lineHeight;
    }

    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor, Matrix4f pose, MultiBufferSource buffers, int packedLight) {}

    private static FormattedCharSequence line(List<int[]> chars, List<Style> styles, int from, int to) {
        List<int[]> part = List.copyOf(chars.subList(from, to));
        List<Style> partStyles = List.copyOf(styles.subList(from, to));
        return sink -> {
            for (int i = 0; i < part.size(); i++) if (!sink.accept(i, partStyles.get(i), part.get(i)[0])) return false;
            return true;
        };
    }

    /** Each code point of the text with the style it is shown in (a component's style passes to its siblings). */
    private static void flatten(FormattedText text, Style parent, List<int[]> chars, List<Style> styles) {
        if (text instanceof Component component) {
            Style style = component.getStyle().applyTo(parent);
            add(component.getContents().text(), style, chars, styles);
            for (Component sibling : component.getSiblings()) flatten(sibling, style, chars, styles);
        } else {
            add(text.getString(), parent, chars, styles);
        }
    }

    private static void add(String text, Style style, List<int[]> chars, List<Style> styles) {
        text.codePoints().forEach(cp -> {
            chars.add(new int[] {cp});
            styles.add(style);
        });
    }
}
