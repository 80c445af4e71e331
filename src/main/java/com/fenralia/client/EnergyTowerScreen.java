/*
 * Shows an energy tower's charge buffer as a gauge, a button that asks the menu for a snapshot of
 * nearby places with a small button to cancel a running one, and a scrolling list of the places
 * found. It overrides TowerScreen hooks: initContent adds the widgets, and the render and tooltip
 * hooks draw from the view() tag. That tag supplies every value here through keys such as
 * "stored", "capacity", "scan", "found", "count", "stale", "taken" and "targets". Nothing is
 * cached, because each call reads the tag again.
 */
package com.fenralia.client;

import com.fenralia.client.ui.Format;
import com.fenralia.client.ui.ScrollList;
import com.fenralia.client.ui.Ui;
import com.fenralia.client.ui.UiButton;
import com.fenralia.tower.EnergyTowerBlockEntity;
import com.fenralia.tower.TowerMenu;
import com.fenralia.tower.TowerUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Energy tower screen: the charge buffer gauge and the snapshot of the places the tower charges.
 */
class EnergyTowerScreen extends TowerScreen {

    /**
     * Fill colour of the scan progress bar. The Y constants below are vertical offsets within the
     * content area.
     */
    private static final int ENERGY = 0xFF4FD1E8;
    private static final int BAR_Y = 49;
    private static final int SNAPSHOT_Y = 65;
    private static final int LIST_Y = 82;
    /**
     * The list is LIST_ROWS × LIST_ROW + 2 = 4 × 16 + 2 = 66 pixels tall, so four rows show at
     * once.
     */
    private static final int LIST_ROWS = 4;
    private static final int LIST_ROW = 16;
    /**
     * Width of the snapshot button. contentTooltip starts the stale-warning hover area 8 pixels
     * past it.
     */
    private static final int SNAPSHOT_WIDTH = 64;

    /**
     * Null until initContent assigns it, which is why containerTick checks it first.
     */
    @Nullable private UiButton cancel;

    EnergyTowerScreen(TowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The cancel button is usable only while a scan is running, that is, while scan() is 0 or
        // more.
        if (cancel != null) cancel.active = scan() >= 0;
    }

    /**
     * Scan progress, or -1 when the "scan" key is absent. renderContent divides it by 1000 for the
     * bar and by 10 for the label, so 500 fills half the bar and prints 50.
     */
    private int scan() {
        return view().contains("scan") ? view().getInt("scan") : -1;
    }

    /**
     * Reads only compound entries of "targets". With Minecraft's CompoundTag, a missing or
     * differently typed key yields an empty list, so the list then shows its empty text.
     */
    private ListTag targets() {
        return view().getList("targets", Tag.TAG_COMPOUND);
    }

    @Override
    void initContent() {
        // The label switches to the "again" text while a scan runs. A click sends a SNAPSHOT edit
        // with argument 0.
        addRenderableWidget(UiButton.text(leftPos + CONTENT_X, topPos + SNAPSHOT_Y, SNAPSHOT_WIDTH, 14,
                () -> Ui.text(scan() >= 0 ? "tower.energy.snapshot.again" : "tower.energy.snapshot"),
                this::snapshotTooltip, () -> edit(TowerMenu.Edit.SNAPSHOT, 0)));
        // Sits at the right end of the snapshot row, 1 pixel lower and 2 pixels shorter than the
        // snapshot button.
        cancel = addRenderableWidget(UiButton.text(leftPos + CONTENT_X + CONTENT_WIDTH - 14, topPos + SNAPSHOT_Y + 1, 14, 12,
                () -> Component.literal("×"),
                () -> List.of(Ui.text("tower.energy.cancel"), Ui.hint(Ui.text("tower.energy.cancel.hint"))),
                () -> edit(TowerMenu.Edit.CANCEL_SNAPSHOT, 0)));
        // Set here as well as in containerTick, so the first frame already shows the right enabled
        // state.
        cancel.active = scan() >= 0;
        // The empty text tells "a snapshot was taken but found nothing" apart from "no snapshot
        // yet", using the "taken" flag.
        addRenderableWidget(new ScrollList(leftPos + CONTENT_X, topPos + LIST_Y, CONTENT_WIDTH, LIST_ROWS * LIST_ROW + 2, LIST_ROW,
                new Targets(), () -> Ui.text(view().getBoolean("taken") ? "tower.energy.none_found" : "tower.energy.no_snapshot")));
    }

    private List<Component> snapshotTooltip() {
        return List.of(
                Ui.text("tower.energy.snapshot"),
                Ui.hint(Ui.text("tower.energy.snapshot.hint")),
                Ui.hint(Ui.text("tower.energy.snapshot.when")),
                Ui.action(Ui.text("tower.energy.snapshot.click")));
    }

    @Override
    Component speedLabel() {
        return Ui.text("tower.energy.rate");
    }

    @Override
    Component speedUnit() {
        return Ui.text("tower.unit.fe_per_tick");
    }

    @Override
    List<Component> speedTooltip() {
        // Copies the parent's lines into a new list so the shared-rate hint can be appended after
        // them.
        List<Component> lines = new ArrayList<>(super.speedTooltip());
        lines.add(Ui.hint(Ui.text("tower.energy.rate.shared")));
        return lines;
    }

    @Override
    Component upgradeLine(TowerUpgrade upgrade) {
        // Each upgrade line shows the upgrade's range and its formatted energy rate.
        return Ui.text("tower.upgrade.energy_line", upgrade.range(), Format.number(upgrade.energyRate()));
    }

    @Override
    void renderContentBg(GuiGraphics graphics, int mouseX, int mouseY) {
        int stored = view().getInt("stored");
        // Clamping capacity to at least 1 keeps the fraction finite. A capacity of 0 with 0 stored
        // draws an empty bar instead of NaN.
        int capacity = Math.max(1, view().getInt("capacity"));
        Ui.inset(graphics, leftPos + CONTENT_X, topPos + BAR_Y, CONTENT_WIDTH, 12);
        // The fill sits 1 pixel inside the 12-pixel inset, so it is 10 pixels tall and
        // CONTENT_WIDTH - 2 wide.
        bar(graphics, leftPos + CONTENT_X + 1, topPos + BAR_Y + 1, CONTENT_WIDTH - 2, 10, (float) stored / capacity, 0xFF2A7F8F);
    }

    @Override
    void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        Component energy = Ui.text("tower.energy.stored", Format.number(view().getInt("stored")), Format.number(view().getInt("capacity")));
        // Centred over the gauge. Unlike renderContentBg, positions here leave out leftPos and
        // topPos.
        graphics.drawString(font, energy, CONTENT_X + (CONTENT_WIDTH - font.width(energy)) / 2, BAR_Y + 2, Ui.TEXT, false);

        int x = 80, y = SNAPSHOT_Y + 3;
        int scan = scan();
        if (scan >= 0) {
            // A 60 × 4 bar. For example, scan 250 gives a fraction of 0.25, a quarter fill.
            bar(graphics, x, y + 2, 60, 4, scan / 1000f, ENERGY);
            // The progress label uses integer division by 10 and sits 6 pixels right of the bar,
            // followed by the number found so far.
            graphics.drawString(font, Ui.text("tower.energy.scanning", scan / 10, view().getInt("found")),
                    x + 60 + 6, y, Ui.MUTED, false);
        } else {
            int count = view().getInt("count");
            Component found = Ui.text("tower.energy.places", count);
            graphics.drawString(font, found, x, y, Ui.TEXT, false);
            // The stale warning follows the place count with a 10-pixel gap, and only when no scan
            // is running.
            if (view().getBoolean("stale"))
                graphics.drawString(font, Ui.warn(Ui.text("tower.energy.stale")),
                        x + font.width(found) + 10, y, Ui.WARNING, false);
        }
    }

    @Override
    List<Component> contentTooltip(int mouseX, int mouseY) {
        // The stale tooltip needs the same conditions as the warning text. Its 120 × 14 hover box
        // starts 8 pixels past the snapshot button. The hint depends on whether a snapshot was
        // ever taken.
        if (scan() < 0 && view().getBoolean("stale") && Ui.within(mouseX, mouseY, leftPos + CONTENT_X + SNAPSHOT_WIDTH + 8, topPos + SNAPSHOT_Y, 120, 14))
            return List.of(Ui.text("tower.energy.stale.title"),
                    Ui.hint(Ui.text(view().getBoolean("taken") ? "tower.energy.stale.hint" : "tower.energy.no_snapshot")));
        // This hover box matches the 12-pixel inset drawn by renderContentBg.
        if (Ui.within(mouseX, mouseY, leftPos + CONTENT_X, topPos + BAR_Y, CONTENT_WIDTH, 12))
            return List.of(Ui.text("tower.energy.buffer"), Ui.hint(Ui.text("tower.energy.buffer.hint")));
        // An empty list means nothing is shown when the mouse is over neither area.
        return List.of();
    }

    @Override
    void addHelp(List<HelpOverlay.Section> sections) {
        // The help sections appear in this order.
        sections.add(section("tower.help.energy"));
        sections.add(section("tower.help.snapshot"));
        sections.add(section("tower.help.energy_rate"));
    }

    /** The places the snapshot found, each with its current state. */
    private final class Targets implements ScrollList.Rows {

        @Override
        public int count() {
            // Counted from a fresh read of "targets", so the row count follows each update of the
            // view.
            return targets().size();
        }

        private CompoundTag row(int index) {
            return targets().getCompound(index);
        }

        private EnergyTowerBlockEntity.State state(CompoundTag row) {
            // State is stored as an enum ordinal byte. A missing key reads 0, the first constant,
            // and any out-of-range value falls back to WAITING.
            int state = row.getByte("state");
            return state >= 0 && state < EnergyTowerBlockEntity.State.values().length
                    ? EnergyTowerBlockEntity.State.values()[state] : EnergyTowerBlockEntity.State.WAITING;
        }

        private EnergyTowerBlockEntity.Kind kind(CompoundTag row) {
            // Decoded like the state. An out-of-range ordinal falls back to MACHINE.
            int kind = row.getByte("kind");
            return kind >= 0 && kind < EnergyTowerBlockEntity.Kind.values().length
                    ? EnergyTowerBlockEntity.Kind.values()[kind] : EnergyTowerBlockEntity.Kind.MACHINE;
        }

        private int color(EnergyTowerBlockEntity.State state) {
            // A switch expression over the enum with no default, so a new State constant will not
            // compile until it is given a colour here.
            return switch (state) {
                case CHARGING -> Ui.ACCENT;
                case FULL, WAITING -> Ui.MUTED;
                case UNLOADED -> Ui.WARNING;
                case GONE, OUT_OF_RANGE -> Ui.DANGER;
            };
        }

        @Override
        public void render(GuiGraphics graphics, int index, int x, int y, int width, int mouseX, int mouseY) {
            CompoundTag row = row(index);
            // When item() returns an empty stack, no icon is drawn and the kind's text stands in
            // for the item name.
            ItemStack icon = item(row.getString("icon"));
            if (!icon.isEmpty()) graphics.renderItem(icon, x + 2, y);

            EnergyTowerBlockEntity.State state = state(row);
            Component status = Ui.text("tower.energy.state." + state.name().toLowerCase(Locale.ROOT));
            // The status is right-aligned 4 pixels from the row edge. The name to its left scrolls
            // in the space between x + 21 and 4 pixels before the status.
            int statusX = x + width - font.width(status) - 4;
            graphics.drawString(font, status, statusX, y + 4, color(state), false);

            Component name = icon.isEmpty()
                    ? Ui.text("tower.energy.kind." + kind(row).name().toLowerCase(Locale.ROOT))
                    : icon.getHoverName();
            ScrollList.scrollingText(graphics, font, name, x + 21, y, statusX - 4, y + LIST_ROW, Ui.TEXT);
        }

        @Override
        public void click(int index, int mouseX, int mouseY, int button) {
        }

        @Override
        public List<Component> tooltip(int index, int mouseX, int mouseY) {
            CompoundTag row = row(index);
            // The position is stored as a packed long and unpacked with BlockPos.of.
            BlockPos pos = BlockPos.of(row.getLong("pos"));
            EnergyTowerBlockEntity.Kind kind = kind(row);
            EnergyTowerBlockEntity.State state = state(row);
            ItemStack icon = item(row.getString("icon"));

            List<Component> lines = new ArrayList<>();
            lines.add(icon.isEmpty()
                    ? Ui.text("tower.energy.kind." + kind.name().toLowerCase(Locale.ROOT))
                    : icon.getHoverName());
            lines.add(Ui.hint(Ui.text("tower.energy.kind." + kind.name().toLowerCase(Locale.ROOT))));
            // DROP entries use the "found at" wording. Other kinds use the plain "at" text.
            lines.add(Ui.hint(Ui.text(kind == EnergyTowerBlockEntity.Kind.DROP
                    ? "tower.energy.found_at" : "tower.energy.at", pos.getX(), pos.getY(), pos.getZ())));
            // The colours follow color(): green for charging, gold for unloaded, red for gone or
            // out of range, and gray for full or waiting.
            lines.add(Ui.text("tower.energy.state." + state.name().toLowerCase(Locale.ROOT) + ".hint")
                    .withStyle(state == EnergyTowerBlockEntity.State.CHARGING ? ChatFormatting.GREEN
                            : state == EnergyTowerBlockEntity.State.UNLOADED ? ChatFormatting.GOLD
                            : state == EnergyTowerBlockEntity.State.GONE || state == EnergyTowerBlockEntity.State.OUT_OF_RANGE
                            ? ChatFormatting.RED : ChatFormatting.GRAY));
            return lines;
        }
    }
}
