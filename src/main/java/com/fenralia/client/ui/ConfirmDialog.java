/*
 * Draws a modal yes/no prompt centered on the screen and maps clicks to a Result. No layout is
 * stored: the message wrapping, panel height, position and button rectangles are all worked out
 * again on each call from the font and screen size. render and click therefore agree only when
 * they are given the same font and screen size. The hover state comes from the same hit tests that
 * click uses.
 */
package com.fenralia.client.ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** "Are you sure?" prompt with a Cancel and a confirm button; clicks report which one was hit. */
public final class ConfirmDialog {
    public enum Result {
        NOTHING,
        CANCELLED,
        CONFIRMED,
    }

    /**
     * The confirm button hovers with this sprite, which signals danger, while Cancel uses the
     * ordinary hover sprite.
     */
    private static final ResourceLocation DANGER_HOVER =
            Ui.sprite("widget/button_danger_hover");

    private static final int WIDTH = 170;
    private static final int PADDING = 10;
    private static final int BUTTON_WIDTH = 64;
    private static final int BUTTON_HEIGHT = 16;

    private final Component message;
    private final Component confirmLabel;

    public ConfirmDialog(Component message, Component confirmLabel) {
        this.message = message;
        this.confirmLabel = confirmLabel;
    }

    private List<FormattedCharSequence> lines(Font font) {
        // The message wraps to the inner width of 170 - 2 * 10 = 150 pixels.
        return font.split(message, WIDTH - 2 * PADDING);
    }

    private int height(Font font) {
        // The height is the top padding, the text lines, an 8 pixel gap, the button row and the
        // bottom padding. For example, two lines at a 9 pixel line height give 10 + 18 + 8 + 16 +
        // 10 = 62.
        return PADDING + lines(font).size() * font.lineHeight + 8 + BUTTON_HEIGHT + PADDING;
    }

    private int left(int screenWidth) {
        return (screenWidth - WIDTH) / 2;
    }

    private int top(Font font, int screenHeight) {
        return (screenHeight - height(font)) / 2;
    }

    private int buttonsY(Font font, int screenHeight) {
        // The button row sits one padding above the panel's bottom edge, at top + height - 10 -
        // 16.
        return top(font, screenHeight) + height(font) - PADDING - BUTTON_HEIGHT;
    }

    private boolean overCancel(Font font, double mouseX, double mouseY, int screenWidth, int screenHeight) {
        return over(mouseX, mouseY, left(screenWidth) + PADDING, buttonsY(font, screenHeight));
    }

    private boolean overConfirm(Font font, double mouseX, double mouseY, int screenWidth, int screenHeight) {
        // The confirm button is aligned to the right, at left + 170 - 10 - 64 = left + 96. Cancel
        // spans left + 10 to left + 73, so the two never overlap.
        return over(mouseX, mouseY, left(screenWidth) + WIDTH - PADDING - BUTTON_WIDTH, buttonsY(font, screenHeight));
    }

    private static boolean over(double mouseX, double mouseY, int x, int y) {
        // The ranges are half open: a 64 wide button at x covers x through x + 63.
        return mouseX >= x && mouseX < x + BUTTON_WIDTH && mouseY >= y && mouseY < y + BUTTON_HEIGHT;
    }

    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        graphics.pose().pushPose();
        // The depth is raised to 450 so that the dimming fill, the panel and the buttons draw over
        // what the screen has already drawn.
        graphics.pose().translate(0.0F, 0.0F, 450.0F);
        // A translucent fill over the whole screen dims everything behind the dialog.
        graphics.fill(0, 0, screenWidth, screenHeight, 0x90080A0C);

        int x = left(screenWidth);
        int y = top(font, screenHeight);
        Ui.panel(graphics, x, y, WIDTH, height(font));

        int lineY = y + PADDING;
        for (FormattedCharSequence line : lines(font)) {
            // Each wrapped line is centered on its own within the panel width.
            graphics.drawString(font, line, x + (WIDTH - font.width(line)) / 2, lineY, Ui.TEXT, false);
            lineY += font.lineHeight;
        }

        int buttonsY = buttonsY(font, screenHeight);
        boolean cancelHovered = overCancel(font, mouseX, mouseY, screenWidth, screenHeight);
        boolean confirmHovered = overConfirm(font, mouseX, mouseY, screenWidth, screenHeight);
        drawButton(graphics, font, x + PADDING, buttonsY,
                cancelHovered ? UiButton.HOVER : UiButton.BUTTON, Component.translatable("gui.cancel"), Ui.TEXT);
        drawButton(graphics, font, x + WIDTH - PADDING - BUTTON_WIDTH, buttonsY,
                confirmHovered ? DANGER_HOVER : UiButton.BUTTON, confirmLabel, Ui.DANGER);
        graphics.pose().popPose();
    }

    private static void drawButton(GuiGraphics graphics, Font font, int x, int y,
                                    ResourceLocation sprite, Component label, int color) {
        graphics.blitSprite(sprite, x, y, BUTTON_WIDTH, BUTTON_HEIGHT);
        // The label is centered in the 64 pixel button, with the +1 rounding odd leftovers to the
        // right; y + 4 centers it in the 16 pixel height.
        graphics.drawString(font, label, x + (BUTTON_WIDTH - font.width(label) + 1) / 2,
                y + 4, color, false);
    }

    /**
     * A click is CONFIRMED or CANCELLED only when it lands on a button; anywhere else, including
     * the panel itself, gives NOTHING.
     */
    public Result click(Font font, double mouseX, double mouseY, int screenWidth, int screenHeight) {
        if (overConfirm(font, mouseX, mouseY, screenWidth, screenHeight)) {
            return Result.CONFIRMED;
        }
        if (overCancel(font, mouseX, mouseY, screenWidth, screenHeight)) {
            return Result.CANCELLED;
        }
        return Result.NOTHING;
    }
}
