/*
 * Shows a pedestal's input, progress, capacity, state and tower using values from the menu's
 * CompoundTag view. These are the state ordinal, per-mille progress, capacity, batch size, emitter
 * index, a float tick count and a packed tower position. renderBg draws the panel, slot frames,
 * the empty-upgrade hint and the progress bar with its arrow tip. renderLabels draws the text over
 * it, and hoveredTooltip maps mouse regions to tooltips. barWidth() is shared by the bar, the
 * centred progress text and the bar's hover region, so all three stay aligned.
 */
package com.fenralia.client;

import com.fenralia.client.ui.Format;
import com.fenralia.client.ui.ModScreen;
import com.fenralia.client.ui.Ui;
import com.fenralia.tower.InfernalPedestalBlockEntity;
import com.fenralia.tower.PedestalMenu;
import com.fenralia.tower.TowerUpgrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Pedestal: the input stack, the progress bar towards the tower, what it holds, its state,
 * the tower it serves (and the emitter, if any), and the tower upgrade slot.
 */
public class PedestalScreen extends ModScreen<PedestalMenu> {

    /** What an empty upgrade slot shows until something goes in. */
    private static final ResourceLocation UPGRADE_HINT = Ui.sprite("icon/tower_upgrade_slot");

    /**
     * Pixel offsets from the panel's top-left corner. The content strip runs from x 8 to 212,
     * leaving 8-pixel margins on the 220-wide panel.
     */
    private static final int CONTENT_X = 8;
    private static final int CONTENT_WIDTH = 204;
    private static final int BAR_X = 83;
    private static final int HOLDS_Y = 52;
    private static final int STATUS_Y = 66;
    private static final int TOWER_Y = 78;

    /**
     * Per-screen smoothing state; it keeps the game tick at which the current view arrived.
     */
    private final SmoothProgress bar = new SmoothProgress();

    public PedestalScreen(PedestalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set in the constructor, before init() uses imageWidth and imageHeight to centre the
        // panel through leftPos and topPos.
        imageWidth = 220;
        imageHeight = 182;
        titleLabelX = CONTENT_X;
        titleLabelY = 5;
    }

    /**
     * An ordinal outside the enum, such as -1 or one past the last constant, falls back to
     * NO_TOWER instead of throwing.
     */
    private InfernalPedestalBlockEntity.State state() {
        int ordinal = menu.view().getInt("state");
        return ordinal >= 0 && ordinal < InfernalPedestalBlockEntity.State.values().length
                ? InfernalPedestalBlockEntity.State.values()[ordinal]
                : InfernalPedestalBlockEntity.State.NO_TOWER;
    }

    /**
     * Progress is sent in thousandths, so 750 becomes 0.75. Only WORKING is smoothed; other states
     * show the sent value unchanged. menu.received() identifies the view, so a new value restarts
     * the smoothing clock.
     */
    private float progress() {
        float sent = menu.view().getInt("progress") / 1000.0F;
        if (state() != InfernalPedestalBlockEntity.State.WORKING) return sent;
        return bar.now(menu.received(), sent, menu.view().getFloat("ticks"));
    }

    /**
     * The bar runs from BAR_X to the right edge of the content strip, minus the caption's width
     * and a 10-pixel gap. With a 40-pixel caption, the width is 8 + 204 - 40 - 10 - 83 = 79.
     */
    private int barWidth() {
        return CONTENT_X + CONTENT_WIDTH - font.width(Ui.text("pedestal.to_tower")) - 10 - BAR_X;
    }

    /**
     * The switch has no default, so adding a State constant fails to compile until it gets a
     * colour. WORKING uses the same value as the bar fill.
     */
    private static int color(InfernalPedestalBlockEntity.State state) {
        return switch (state) {
            case WORKING -> -673467;
            case NO_TOWER, NO_RECIPE, BLOCKED -> Ui.DANGER;
            case RESULTS_FULL, NO_LAVA, WAITING -> Ui.WARNING;
            case EMPTY -> Ui.MUTED;
        };
    }

    private Component holds() {
        return Ui.text("pedestal.holds", Format.number(menu.inputSlot().getItem().getCount()),
                Format.number(menu.view().getInt("capacity")));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        Ui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        Ui.divider(graphics, leftPos + CONTENT_X, topPos + 16, CONTENT_WIDTH);

        for (Slot slot : menu.slots) {
            Ui.slot(graphics, leftPos + slot.x - 1, topPos + slot.y - 1);
        }
        Slot upgrade = menu.upgradeSlot();
        if (!upgrade.hasItem()) {
            graphics.blitSprite(UPGRADE_HINT, leftPos + upgrade.x, topPos + upgrade.y, 16, 16);
        }

        // (18 - 6) / 2 = 6, so the bar's top sits at topPos + 32, inside the 18-pixel row that
        // starts at y 26.
        int y = topPos + 26 + (18 - 6) / 2;
        TowerScreen.bar(graphics, leftPos + BAR_X, y, barWidth(), 4, progress(), -673467);
        // Arrow tip at the end of the bar, one column per row.
        int tipX = leftPos + BAR_X + barWidth();
        // Row 0 fills column tipX from y - 2 to y + 6, eight pixels. Row 3 fills tipX + 3 from y +
        // 1 to y + 3, two pixels. Together they form a right-pointing triangle centred on the
        // 4-pixel bar at y + 2.
        for (int row = 0; row < 4; row++) {
            graphics.fill(tipX + row, y - 2 + row, tipX + row + 1, y + 6 - row, Ui.MUTED);
        }

        Ui.divider(graphics, leftPos + CONTENT_X, topPos + 100 - 10, CONTENT_WIDTH);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel, unlike in renderBg.
        graphics.drawString(font, title, titleLabelX, titleLabelY, Ui.TEXT, false);
        graphics.drawString(font, Ui.text("pedestal.input"), CONTENT_X, 30, Ui.MUTED, false);

        Component toTower = Ui.text("pedestal.to_tower");
        // The caption is right-aligned to x 212. barWidth() subtracts this same width, so the bar
        // ends 10 pixels before the caption.
        graphics.drawString(font, toTower, CONTENT_X + CONTENT_WIDTH - font.width(toTower), 30,
                Ui.MUTED, false);

        CompoundTag view = menu.view();
        int batch = view.getInt("batch");
        InfernalPedestalBlockEntity.State state = state();
        if (state == InfernalPedestalBlockEntity.State.WORKING) {
            // The cast truncates, so 0.999 reads 99 and the text never shows 100 while working.
            int percent = (int) (progress() * 100.0F);
            Component progress = batch > 1
                    ? Ui.text("pedestal.progress_batch", percent, Format.number(batch))
                    : Ui.text("pedestal.progress", percent);
            // Centred over the bar: with width 79 and 30-pixel text, the text starts at BAR_X +
            // 24.
            graphics.drawString(font, progress, BAR_X + (barWidth() - font.width(progress)) / 2,
                    39, Ui.MUTED, false);
        }

        graphics.drawString(font, holds(), CONTENT_X, HOLDS_Y, Ui.TEXT, false);

        // A 5-pixel square in the state's colour, followed by the state's name 9 pixels in.
        graphics.fill(CONTENT_X, STATUS_Y + 2, CONTENT_X + 5, STATUS_Y + 7, color(state));
        graphics.drawString(font, Ui.text("pedestal.state." + state.key()), CONTENT_X + 9, STATUS_Y + 1,
                Ui.TEXT, false);

        if (view.contains("tower")) {
            BlockPos tower = BlockPos.of(view.getLong("tower"));
            // Name the emitter as well when the view carries one.
            Component line = view.getInt("emitter") >= 0
                    ? Ui.text("pedestal.tower_emitter", tower.getX(), tower.getY(), tower.getZ(),
                              view.getInt("emitter") + 1)
                    : Ui.text("pedestal.tower", tower.getX(), tower.getY(), tower.getZ());
            graphics.drawString(font, line, CONTENT_X + 9, TOWER_Y, Ui.MUTED, false);
        }
    }

    /**
     * The given title, a hint, and the pedestal's capacity at each tower upgrade. Shared by the
     * upgrade slot tooltip and the caption's tooltip.
     */
    private List<Component> capacityTooltip(Component title) {
        // The lines are the title, a hint, then one line per upgrade in enum order, giving the
        // pedestal capacity at that level.
        List<Component> lines = new ArrayList<>();
        lines.add(title);
        lines.add(Ui.hint(Ui.text("pedestal.holds.hint")));
        // Each upgrade's name comes from the tower screen, so the two screens never spell a
        // level differently.
        for (TowerUpgrade upgrade : TowerUpgrade.values()) {
            lines.add(Ui.hint(TowerScreen.upgradeName(upgrade).append(": ")
                    .append(Ui.text("pedestal.items", Format.number(upgrade.pedestalCapacity())))));
        }
        return lines;
    }

    @Override
    protected List<Component> hoveredTooltip(int mouseX, int mouseY) {
        // Widget tooltips from the superclass win. After them, the checks below run in order and
        // the first match is used.
        List<Component> widget = super.hoveredTooltip(mouseX, mouseY);
        if (!widget.isEmpty()) return widget;

        // An upgrade slot says what it's for only while empty.
        if (hoveredSlot == menu.upgradeSlot() && !menu.upgradeSlot().hasItem()) {
            return capacityTooltip(Ui.text("tower.upgrade.title"));
        }
        if (hoveredSlot == menu.inputSlot() && !menu.inputSlot().hasItem()) {
            return List.of(Ui.text("pedestal.input"), Ui.hint(Ui.text("pedestal.input.hint")));
        }

        // The hover box matches the holds text: its drawn width and 10 pixels tall, starting one
        // pixel above HOLDS_Y.
        if (Ui.within(mouseX, mouseY, leftPos + CONTENT_X, topPos + HOLDS_Y - 1, font.width(holds()), 10)) {
            return capacityTooltip(holds());
        }

        // 22 pixels from STATUS_Y (66) reach y 88, covering both the status line and the tower
        // line at y 78.
        if (Ui.within(mouseX, mouseY, leftPos + CONTENT_X, topPos + STATUS_Y, CONTENT_WIDTH, 22)) {
            InfernalPedestalBlockEntity.State state = state();
            List<Component> lines = new ArrayList<>();
            lines.add(Ui.text("pedestal.state." + state.key()));
            lines.add(Ui.hint(Ui.text("pedestal.state." + state.key() + ".hint")));
            lines.add(Ui.hint(Ui.text("pedestal.how")));
            return lines;
        }

        // Widened by 4 for the arrow tip, and 18 tall to match the bar's row.
        if (Ui.within(mouseX, mouseY, leftPos + BAR_X, topPos + 26, barWidth() + 4, 18)) {
            return List.of(Ui.text("pedestal.bar"), Ui.hint(Ui.text("pedestal.bar.hint")));
        }

        return List.of();
    }
}
