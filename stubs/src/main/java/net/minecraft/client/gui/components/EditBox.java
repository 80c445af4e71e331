// Stand-in for Minecraft's EditBox: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/**
 * A one-line text field: a value, a caret and a selection. Typing and editing keys reach it while it
 * is visible, focused and editable; every change must pass the filter and the length limit, and is
 * reported to the responder.
 */
public class EditBox extends AbstractWidget {
    /** The clipboard the text fields copy to and paste from (the stand-in's system clipboard). */
    static String clipboard = "";

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private boolean isEditable = true;
    private boolean bordered = true;
    private boolean textShadow = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    @Nullable private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(@Nullable Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setEditable(boolean editable) { this.isEditable = editable; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setTextShadow(boolean shadow) { this.textShadow = shadow; }

    public boolean isVisible() { return visible; }

    public int getInnerWidth() { return bordered ? width - 8 : width; }

    public String getValue() { return value; }

    /** Replaces the whole text if the filter takes it (cut to the length limit); the caret goes to the end. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.clamp(pos, 0, value.length());
        scrollTo(cursorPos);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.clamp(pos, 0, value.length());
        scrollTo(highlightPos);
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean extendSelection) { moveCursorTo(0, extendSelection); }

    public void moveCursorToEnd(boolean extendSelection) { moveCursorTo(value.length(), extendSelection); }

    /** Puts text in place of the selection, filtered to typeable characters and cut to the room left. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0 && !text.isEmpty()) return;
        String typed = filterText(text);
        if (typed.length() > room) {
            if (room > 0 && Character.isHighSurrogate(typed.charAt(room - 1))) room--;
            typed = typed.substring(0, Math.max(0, room));
        }
        String changed = new StringBuilder(value).replace(start, end, typed).toString();
        if (!filter.test(changed)) return;
        value = changed;
        setCursorPosition(start + typed.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void deleteWords(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) insertText("");
        else deleteCharsToPos(getWordPosition(count));
    }

    public void deleteChars(int count) {
        deleteCharsToPos(offsetByCodepoints(cursorPos, count));
    }

    public void deleteCharsToPos(int pos) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(pos, cursorPos);
        int end = Math.max(pos, cursorPos);
        if (start == end) return;
        String changed = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(changed)) return;
        value = changed;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    /** The caret position after moving the given number of words (spaces separate words). */
    public int getWordPosition(int count) {
        int pos = cursorPos;
        for (int i = 0; i < Math.abs(count); i++) {
            if (count > 0) {
                int space = value.indexOf(' ', pos);
                pos = space == -1 ? value.length() : space;
                while (pos < value.length() && value.charAt(pos) == ' ') pos++;
            } else {
                while (pos > 0 && value.charAt(pos - 1) == ' ') pos--;
                while (pos > 0 && value.charAt(pos - 1) != ' ') pos--;
            }
        }
        return pos;
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = Screen.hasShiftDown();
        boolean words = Screen.hasControlDown();
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        // Copy, cut and paste use the static clipboard field that all text fields share, unlike
        // Minecraft, which reads and writes the system clipboard.
        if (Screen.isCopy(keyCode)) {
            clipboard = getHighlighted();
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            if (isEditable) insertText(clipboard);
            return true;
        }
        if (Screen.isCut(keyCode)) {
            clipboard = getHighlighted();
            if (isEditable) insertText("");
            return true;
        }
        switch (keyCode) {
            case 259 -> { // backspace
                if (isEditable) {
                    if (words) deleteWords(-1);
                    else deleteChars(-1);
                }
            }
            case 261 -> { // delete
                if (isEditable) {
                    if (words) deleteWords(1);
                    else deleteChars(1);
                }
            }
            case 262 -> moveCursorTo(words ? getWordPosition(1) : offsetByCodepoints(cursorPos, 1), shift); // right
            case 263 -> moveCursorTo(words ? getWordPosition(-1) : offsetByCodepoints(cursorPos, -1), shift); // left
            case 268 -> moveCursorToStart(shift); // home
            case 269 -> moveCursorToEnd(shift); // end
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (!isAllowedChatCharacter(codePoint)) return false;
        if (isEditable) insertText(Character.toString(codePoint));
        return true;
    }

    /** A click puts the caret under the mouse (shift extends the selection). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, offset).length() + displayPos, Screen.hasShiftDown());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        if (bordered) graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? -1 : -6250336);
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        // No caret, selection highlight or suggestion is drawn, unlike Minecraft's text field;
        // here only the visible part of the value is passed to drawString.
        graphics.drawString(font, shown, x, y, isEditable ? textColor : textColorUneditable, textShadow);
        if (hint != null && value.isEmpty() && !isFocused()) graphics.drawString(font, hint, x, y, textColor, textShadow);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    /** Keeps the given position inside the shown part of the text. */
    private void scrollTo(int pos) {
        displayPos = Math.min(displayPos, value.length());
        if (pos < displayPos) displayPos = pos;
        while (pos > displayPos + font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth()).length()) displayPos++;
    }

    private int offsetByCodepoints(int from, int delta) {
        int pos = from;
        for (int i = 0; i < Math.abs(delta); i++) {
            if (delta > 0 && pos < value.length()) pos += Character.isHighSurrogate(value.charAt(pos)) && pos + 1 < value.length() ? 2 : 1;
            else if (delta < 0 && pos > 0) pos -= pos >= 2 && Character.isLowSurrogate(value.charAt(pos - 1)) ? 2 : 1;
        }
        return pos;
    }

    static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) out.append(c);
        return out.toString();
    }
}
