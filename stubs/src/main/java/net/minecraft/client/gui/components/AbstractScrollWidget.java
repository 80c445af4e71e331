// Stand-in for Minecraft's AbstractScrollWidget: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A bordered box whose contents scroll vertically; the scroll bar sits just right of the box. */
public abstract class AbstractScrollWidget extends AbstractWidget {
    private double scrollAmount;
    private boolean scrolling;

    public AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        boolean inside = withinContentAreaPoint(mouseX, mouseY);
        boolean onBar = scrollbarVisible() && mouseX >= getX() + width && mouseX <= getX() + width + 8 && mouseY >= getY() && mouseY < getY() + height;
        if (onBar && button == 0) {
            scrolling = true;
            return true;
        }
        return inside || onBar;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) scrolling = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** Dragging the scroll bar moves the contents by the matching share of their height. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!visible || !isFocused() || !scrolling) return false;
        if (mouseY < getY()) setScrollAmount(0);
        else if (mouseY > getY() + height) setScrollAmount(getMaxScrollAmount());
        else setScrollAmount(scrollAmount + dragY * Math.max(1, getMaxScrollAmount() / (double) Math.max(1, height - scrollBarHeight())));
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - scrollY * scrollRate());
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 265) setScrollAmount(scrollAmount - scrollRate());
        else if (keyCode == 264) setScrollAmount(scrollAmount + scrollRate());
        else return false;
        return true;
    }

    /** The border, then the contents moved up by the scroll and clipped to the inside of the border. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        renderBorder(graphics, getX(), getY(), width, height);
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0, -scrollAmount, 0.0);
        renderContents(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
        // Minecraft also draws the scroll bar beside the box when scrollbarVisible; this stub
        // draws none.
        graphics.disableScissor();
    }

    protected void renderBorder(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, isFocused() ? -1 : -6250336);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, -16777216);
    }

    protected abstract int getInnerHeight();

    protected abstract double scrollRate();

    protected abstract void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    protected boolean scrollbarVisible() { return getInnerHeight() > getHeight(); }

    protected int innerPadding() { return 4; }

    protected int totalInnerPadding() { return innerPadding() * 2; }

    protected double scrollAmount() { return scrollAmount; }

    protected void setScrollAmount(double amount) { scrollAmount = Math.clamp(amount, 0, getMaxScrollAmount()); }

    protected int getMaxScrollAmount() { return Math.max(0, getInnerHeight() - (height - 4)); }

    protected boolean withinContentAreaPoint(double x, double y) {
        return x >= getX() && x < getX() + width && y >= getY() && y < getY() + height;
    }

    private int scrollBarHeight() {
        return Math.clamp((int) ((float) (height * height) / (float) (getInnerHeight() + 4)), 32, height);
    }
}
