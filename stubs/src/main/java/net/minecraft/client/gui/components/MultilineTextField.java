// Stand-in for Minecraft's MultilineTextField: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

/** The text of a multi-line box: value, caret, selection and the lines it wraps into at a width. */
public class MultilineTextField {
    public static final int NO_CHARACTER_LIMIT = Integer.MAX_VALUE;

    private final Font font;
    private final int width;
    private final List<int[]> lines = new ArrayList<>();
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = NO_CHARACTER_LIMIT;
    private Consumer<String> valueListener = value -> {};
    private Runnable cursorListener = () -> {};

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
        setValue("");
    }

    public void setCharacterLimit(int limit) { characterLimit = limit; }

    public void setValueListener(Consumer<String> listener) { valueListener = listener; }

    public void setCursorListener(Runnable listener) { cursorListener = listener; }

    public String value() { return value; }

    public void setSelecting(boolean selecting) { this.selecting = selecting; }

    public boolean hasSelection() { return selectCursor != cursor; }

    public String getSelectedText() {
        return value.substring(Math.min(cursor, selectCursor), Math.max(cursor, selectCursor));
    }

    public int getLineCount() { return lines.size(); }

    /** The [begin, end) of each shown line. */
    public List<int[]> lines() { return lines; }

    public int getLineAtCursor() {
        for (int i = 0; i < lines.size(); i++) if (cursor >= lines.get(i)[0] && cursor <= lines.get(i)[1]) return i;
        return lines.size() - 1;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        selectCursor = cursor;
        onValueChange();
    }

    /** Puts text (line breaks allowed) in place of the selection, within the character limit. */
    public void insertText(String text) {
        if (text.isEmpty() && !hasSelection()) return;
        StringBuilder typed = new StringBuilder();
        for (char c : text.toCharArray()) if (c == '\n' || EditBox.isAllowedChatCharacter(c)) typed.append(c);
        int begin = Math.min(cursor, selectCursor);
        int end = Math.max(cursor, selectCursor);
        int room = characterLimit - value.length() + (end - begin);
        String put = typed.length() > room ? typed.substring(0, Math.max(0, room)) : typed.toString();
        value = new StringBuilder(value).replace(begin, end, put).toString();
        cursor = begin + put.length();
        selectCursor = cursor;
        onValueChange();
    }

    private void deleteText(int count) {
        if (!hasSelection()) selectCursor = Math.clamp(cursor + count, 0, value.length());
        insertText("");
    }

    private void moveTo(int pos) {
        cursor = Math.clamp(pos, 0, value.length());
        if (!selecting) selectCursor = cursor;
        cursorListener.run();
    }

    /** Moves the caret up or down a number of lines, keeping its x. */
    private void moveLines(int count) {
        int line = getLineAtCursor();
        int[] from = lines.get(line);
        int x = font.width(value.substring(from[0], Math.min(cursor, from[1])));
        int target = Math.clamp(line + count, 0, lines.size() - 1);
        moveTo(pointInLine(target, x));
    }

    private int pointInLine(int line, double x) {
        int[] at = lines.get(line);
        return at[0] + font.plainSubstrByWidth(value.substring(at[0], at[1]), (int) x).length();
    }

    /** Puts the caret at a point inside the text area (0,0 is the first line's start). */
    public void seekCursorToPoint(double x, double y) {
        int line = Math.clamp((int) Math.floor(y / font.lineHeight), 0, lines.size() - 1);
        moveTo(pointInLine(line, x));
    }

    private int wordPosition(int from, int direction) {
        int pos = from;
        if (direction > 0) {
            while (pos < value.length() && !Character.isWhitespace(value.charAt(pos))) pos++;
            while (pos < value.length() && Character.isWhitespace(value.charAt(pos))) pos++;
        } else {
            while (pos > 0 && Character.isWhitespace(value.charAt(pos - 1))) pos--;
            while (pos > 0 && !Character.isWhitespace(value.charAt(pos - 1))) pos--;
        }
        return pos;
    }

    public boolean keyPressed(int keyCode) {
        selecting = Screen.hasShiftDown();
        boolean words = Screen.hasControlDown();
        if (Screen.isSelectAll(keyCode)) {
            cursor = value.length();
            selectCursor = 0;
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            // Copy, cut and paste here go through the static EditBox.clipboard field, unlike
            // Minecraft, where they read and write the system clipboard through the keyboard
            // handler.
            EditBox.clipboard = getSelectedText();
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            insertText(EditBox.clipboard);
            return true;
        }
        if (Screen.isCut(keyCode)) {
            EditBox.clipboard = getSelectedText();
            insertText("");
            return true;
        }
        switch (keyCode) {
            case 257, 335 -> insertText("\n");
            case 259 -> deleteText(words ? wordPosition(cursor, -1) - cursor : -1);
            case 261 -> deleteText(words ? wordPosition(cursor, 1) - cursor : 1);
            case 262 -> moveTo(words ? wordPosition(cursor, 1) : cursor + 1);
            case 263 -> moveTo(words ? wordPosition(cursor, -1) : cursor - 1);
            case 264 -> moveLines(words ? lines.size() : 1);
            case 265 -> moveLines(words ? -lines.size() : -1);
            case 268 -> moveTo(words ? 0 : lines.get(getLineAtCursor())[0]);
            case 269 -> moveTo(words ? value.length() : lines.get(getLineAtCursor())[1]);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void onValueChange() {
        reflow();
        valueListener.accept(value);
        cursorListener.run();
    }

    /** Wraps each paragraph at the width: at the last space that fits (the space ends the line), or mid-word when none does. */
    private void reflow() {
        lines.clear();
        // Wraps at a fixed count of characters (the width divided by Font.CHAR_WIDTH, at least
        // one), unlike Minecraft, which measures each glyph with the font's splitter, so here
        // lines of narrow or wide glyphs break at the same count.
        int perLine = Math.max(1, width / Font.CHAR_WIDTH);
        int start = 0;
        while (true) {
            int breakAt = value.indexOf('\n', start);
            int end = breakAt < 0 ? value.length() : breakAt;
            int begin = start;
            while (end - begin > perLine) {
                int space = value.lastIndexOf(' ', begin + perLine);
                if (space > begin) {
                    lines.add(new int[] {begin, space});
                    begin = space + 1;
                } else {
                    lines.add(new int[] {begin, begin + perLine});
                    begin += perLine;
                }
            }
            lines.add(new int[] {begin, end});
            if (breakAt < 0) break;
            start = breakAt + 1;
        }
    }
}
