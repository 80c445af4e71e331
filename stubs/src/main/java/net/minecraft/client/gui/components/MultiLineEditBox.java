// Stand-in for Minecraft's MultiLineEditBox: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A scrolling multi-line text box: clicks place the caret, keys edit while it is focused. */
public class MultiLineEditBox extends AbstractScrollWidget {
    private final Font font;
    private final Component placeholder;
    private final MultilineTextField textField;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.textField = new MultilineTextField(font, width - totalInnerPadding());
        this.textField.setCursorListener(this::scrollToCursor);
    }

    public void setCharacterLimit(int limit) { textField.setCharacterLimit(limit); }

    public void setValueListener(Consumer<String> listener) { textField.setValueListener(listener); }

    public void setValue(String text) { textField.setValue(text); }

    public String getValue() { return textField.value(); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            textField.setSelecting(Screen.hasShiftDown());
            seekCursorScreen(mouseX, mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** A drag inside the text selects from the caret to the mouse. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (super.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            textField.setSelecting(true);
            seekCursorScreen(mouseX, mouseY);
            textField.setSelecting(Screen.hasShiftDown());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return textField.keyPressed(keyCode);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused() || !EditBox.isAllowedChatCharacter(codePoint)) return false;
        textField.insertText(Character.toString(codePoint));
        return true;
    }

    /**
     * Draws only the text lines, with no caret and no selection highlight, unlike Minecraft's
     * MultiLineEditBox, which also draws the caret and shades the selected range.
     */
    @Override
    protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX() + innerPadding();
        int y = getY() + innerPadding();
        if (textField.value().isEmpty() && !isFocused()) {
            graphics.drawWordWrap(font, placeholder, x, y, width - totalInnerPadding(), -857677600);
            return;
        }
        for (int[] line : textField.lines()) {
            graphics.drawString(font, textField.value().substring(line[0], line[1]), x, y, -2039584, true);
            y += font.lineHeight;
        }
    }

    @Override
    protected int getInnerHeight() { return font.lineHeight * textField.getLineCount(); }

    @Override
    protected boolean scrollbarVisible() { return textField.getLineCount() > (height - totalInnerPadding()) / font.lineHeight; }

    @Override
    protected double scrollRate() { return font.lineHeight / 2.0; }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), getValue()));
    }

    private void seekCursorScreen(double mouseX, double mouseY) {
        textField.seekCursorToPoint(mouseX - getX() - innerPadding(), mouseY - getY() - innerPadding() + scrollAmount());
    }

    /** Scrolls just enough to show the caret's line. */
    private void scrollToCursor() {
        double top = textField.getLineAtCursor() * font.lineHeight;
        double view = height - totalInnerPadding();
        if (top < scrollAmount()) setScrollAmount(top);
        else if (top + font.lineHeight > scrollAmount() + view) setScrollAmount(top + font.lineHeight - view);
    }
}
