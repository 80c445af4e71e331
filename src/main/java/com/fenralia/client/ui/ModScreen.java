package com.fenralia.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The shared base for the mod's screens: large slot counts, a modal confirm dialog, overlays that
 * cover the page, key handling for focused fields and widget tooltips.
 */
public abstract class ModScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /** The modal question on top, if any. Only one dialog is ever open. */
    @Nullable
    private ConfirmDialog question;

    private @Nullable Runnable onYes;

    /** What a click asked to focus; {@link #mouseClicked} applies it over the default. */
    @Nullable
    protected GuiEventListener pendingFocus;

    /**
     * Set when a click lands while covered, so the matching release never reaches the page
     * underneath.
     */
    private boolean swallowRelease;

    protected ModScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** Counts of 1000 and more are drawn smaller, abbreviated from 10000 on. */
    @Override
    protected void renderSlotContents(GuiGraphics graphics, ItemStack stack, Slot slot, @Nullable String countString) {
        // A count string chosen by the caller, or a count below 1000, keeps the normal drawing.
        if (countString != null || stack.getCount() < 1000) {
            super.renderSlotContents(graphics, stack, slot, countString);
            return;
        }
        // An empty string stops the normal count from drawing under the smaller one.
        super.renderSlotContents(graphics, stack, slot, "");
        String count = stack.getCount() < 10_000 ? String.valueOf(stack.getCount()) : Format.amount(stack.getCount());
        graphics.pose().pushPose();
        // Anchored at the slot's bottom right corner and raised to z 200 so it sits above the
        // item.
        graphics.pose().translate(slot.x + 17, slot.y + 17, 200);
        graphics.pose().scale(0.75f, 0.75f, 1);
        // Drawn right-aligned from that corner, at three quarters size: 1500 shows as "1500",
        // 25000 as "25k".
        graphics.drawString(font, count, -font.width(count), -8, 0xFFFFFF, true);
        graphics.pose().popPose();
    }

    protected void ask(Component text, Component yes, Runnable action) {
        // Opening a new question replaces any earlier one and its action.
        question = new ConfirmDialog(text, yes);
        onYes = action;
    }

    private void closeQuestion() {
        question = null;
        onYes = null;
    }

    protected boolean covered() {
        return question != null;
    }

    /** Drops the overlays; Escape calls this when no dialog is open. */
    protected void uncover() {}

    /** Lets an open overlay claim the click before the normal widget handling sees it. */
    protected boolean clickFirst(double mouseX, double mouseY, int button) {
        return false;
    }

    /**
     * Gives a focused field first pick at the key; returns whether the key was taken. Escape and
     * Enter unfocus the field, and Escape is then passed on.
     */
    protected boolean keys(int keyCode, int scanCode, int modifiers) {
        if (!(getFocused() instanceof UiField field) || !field.isFocused()) {
            return false;
        }
        // Escape (256) drops the focus but returns false, so the screen still handles it and
        // closes.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            setFocused(null);
            return false;
        }
        if (enter(keyCode)) {
            setFocused(null);
        } else {
            // The result is ignored; a focused field swallows every other key, including the
            // inventory key that would close the screen.
            field.keyPressed(keyCode, scanCode, modifiers);
        }
        return true;
    }

    /** Scrolling while an overlay hides the page. */
    protected void scrollCovered(double scrollY) {}

    /** Drawn over the screen, below the dialog. */
    protected void renderOver(GuiGraphics graphics, int mouseX, int mouseY) {}

    /** The tooltip of the first hovered widget that has one, or an empty list. */
    protected List<Component> hoveredTooltip(int mouseX, int mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof HasTooltip widget && child.isMouseOver(mouseX, mouseY)) {
                return widget.tooltip(mouseX, mouseY);
            }
        }
        return List.of();
    }

    /** The enter keys: the main row one and the keypad one. */
    protected static boolean enter(int keyCode) {
        return keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        pendingFocus = null;
        // Captured before the click is handled, so a click that closes the dialog still swallows
        // its release.
        swallowRelease = covered();
        if (question != null) {
            ConfirmDialog.Result result = question.click(font, mouseX, mouseY, width, height);
            if (result != ConfirmDialog.Result.NOTHING) {
                Ui.click();
                // The action is taken out before the dialog closes, since closing clears onYes; it
                // runs last, so it may open a new question.
                Runnable action = result == ConfirmDialog.Result.CONFIRMED ? onYes : null;
                closeQuestion();
                if (action != null) {
                    action.run();
                }
            }
            // Every click while the dialog is open is consumed, even one outside its buttons.
            return true;
        }
        if (clickFirst(mouseX, mouseY, button)) {
            return true;
        }
        // A focus requested during the click wins over the one vanilla picked; a focused widget
        // that is no longer a child loses the focus.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (pendingFocus != null) {
            setFocused(pendingFocus);
            pendingFocus = null;
        }
        if (getFocused() != null && !children().contains(getFocused())) {
            setFocused(null);
        }
        return handled;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (swallowRelease) {
            swallowRelease = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (covered()) {
            return true;
        }
        for (GuiEventListener child : children()) {
            if (child instanceof ScrollList scrolling && scrolling.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
        }
        if (getFocused() instanceof TextArea area && isDragging()) {
            if (area.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With a dialog open, scrolling does nothing; only other overlays get scrollCovered.
        if (question != null) {
            return true;
        }
        if (covered()) {
            scrollCovered(scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (covered()) {
            if (keyCode == InputConstants.KEY_ESCAPE) {
                if (question != null) {
                    closeQuestion();
                } else {
                    uncover();
                }
            }
            // While covered, every key is consumed, so no key reaches fields or closes the screen
            // except through the overlay.
            return true;
        }
        if (keys(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return !covered() && super.charTyped(codePoint, modifiers);
    }

    /** The dialog paints over the screen; tooltips are skipped while the page is covered. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean covered = covered();
        // Moving the mouse far off screen keeps the page from showing hover states under the
        // overlay.
        super.render(graphics, covered ? -1000 : mouseX, covered ? -1000 : mouseY, partialTick);
        renderOver(graphics, mouseX, mouseY);
        if (question != null) {
            question.render(graphics, font, width, height, mouseX, mouseY);
        }
        if (covered) {
            return;
        }
        renderTooltip(graphics, mouseX, mouseY);
        List<Component> tooltip = hoveredTooltip(mouseX, mouseY);
        if (!tooltip.isEmpty()) {
            Ui.tooltip(graphics, font, tooltip, mouseX, mouseY);
        }
    }
}
