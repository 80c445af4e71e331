/*
 * Screen for a collector tower that adds a row of source filter buttons and an output status line
 * to the shared tower layout. The filter is an int bit mask read from the synced view under
 * "sources". Clicks send the new mask through edit instead of changing local state, and each
 * button's lit state is recomputed from the view. The status line and its tooltip both come from
 * the "output" index and the "full" flag.
 */
package com.fenralia.client;

import com.fenralia.client.ui.Format;
import com.fenralia.client.ui.Ui;
import com.fenralia.client.ui.UiButton;
import com.fenralia.tower.CollectorTowerBlockEntity;
import com.fenralia.tower.DropOrigin;
import com.fenralia.tower.TowerConfig;
import com.fenralia.tower.TowerMenu;
import com.fenralia.tower.TowerUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** A collector shows where its catch goes; the allowed sources are a filter of drop origins. */
class CollectorTowerScreen extends TowerScreen {
    private static final int SOURCES_Y = 49;
    private static final int OUTPUT_Y = 65;
    private static final DropOrigin.Source[] PICKABLE = {DropOrigin.Source.MOB, DropOrigin.Source.PLAYER,
            DropOrigin.Source.SYSTEM};

    CollectorTowerScreen(TowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * An absent key counts as everything, so the All button is lit until a value arrives.
     */
    private int sources() {
        return view().contains("sources") ? view().getInt("sources") : CollectorTowerBlockEntity.ALL;
    }

    private boolean everything() {
        return sources() == CollectorTowerBlockEntity.ALL;
    }

    @Override
    void initContent() {
        int y = topPos + SOURCES_Y;
        int x = leftPos + CONTENT_X;
        Component all = Ui.text("tower.collector.source.all");
        // Each button is its text width plus 10 pixels, with a 4 pixel gap before the next, so the
        // row's layout follows the translated text length.
        int width = font.width(all) + 10;
        addRenderableWidget(UiButton.text(x, y, width, 12, () -> all, () -> List.of(all,
                Ui.hint(Ui.text("tower.collector.source.all.hint")),
                Ui.action(Ui.text("tower.collector.source.all.click"))),
                () -> edit(TowerMenu.Edit.SOURCES, CollectorTowerBlockEntity.ALL))
                .on(this::everything));
        x += width + 4;
        for (DropOrigin.Source source : PICKABLE) {
            Component name = Ui.text("tower.collector.source." + source.key());
            int buttonWidth = font.width(name) + 10;
            addRenderableWidget(UiButton.text(x, y, buttonWidth, 12, () -> name,
                    () -> sourceTooltip(source, name), () -> pick(source))
                    .on(() -> !everything() && (sources() & source.bit()) != 0));
            x += buttonWidth + 4;
        }
    }

    /** "Everything" and the picks are one setting: choosing either side replaces the other. */
    private void pick(DropOrigin.Source source) {
        // From everything, a click starts a fresh mask holding just that source; otherwise XOR
        // toggles its bit, so with MOB and PLAYER picked, clicking PLAYER leaves only MOB.
        int picked = everything() ? source.bit() : sources() ^ source.bit();
        // The UNKNOWN bit is cleared from every picked mask.
        edit(TowerMenu.Edit.SOURCES, picked & ~DropOrigin.Source.UNKNOWN.bit());
    }

    private List<Component> sourceTooltip(DropOrigin.Source source, Component name) {
        List<Component> lines = new ArrayList<>();
        lines.add(name);
        lines.add(Ui.hint(Ui.text("tower.collector.source." + source.key() + ".hint")));
        lines.add(Ui.hint(Ui.text("tower.collector.source.unknown")));
        // The click hint differs: from everything, a click narrows to this source alone; otherwise
        // it toggles.
        lines.add(Ui.action(Ui.text(everything() ? "tower.collector.source.only" : "tower.collector.source.toggle")));
        return lines;
    }

    @Override
    Component speedLabel() {
        return Ui.text("tower.collector.speed");
    }

    @Override
    Component speedUnit() {
        return Ui.text("tower.unit.items_per_tick");
    }

    @Override
    List<Component> speedTooltip() {
        // The parent's lines are copied so the extra hint is appended without touching the
        // parent's list.
        List<Component> lines = new ArrayList<>(super.speedTooltip());
        lines.add(Ui.hint(Ui.text("tower.collector.speed.each")));
        return lines;
    }

    @Override
    Component upgradeLine(TowerUpgrade upgrade) {
        return Ui.text("tower.upgrade.collector_line", upgrade.range(), Format.number(upgrade.collectorRate()));
    }

    private CollectorTowerBlockEntity.Output output() {
        int index = view().getInt("output");
        // Any index outside the enum's range is shown as EMPTY rather than failing.
        return index >= 0 && index < CollectorTowerBlockEntity.Output.values().length
                ? CollectorTowerBlockEntity.Output.values()[index]
                : CollectorTowerBlockEntity.Output.EMPTY;
    }

    @Override
    void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        CollectorTowerBlockEntity.Output output = output();
        int color = switch (output) {
            case PUSHING -> Ui.ACCENT;
            case WAITING -> Ui.WARNING;
            case BLOCKED -> Ui.DANGER;
            case EMPTY -> Ui.MUTED;
        };
        // The 5x5 square is coloured by state: accent while pushing, warning while waiting, danger
        // when blocked and muted when empty.
        graphics.fill(8, 67, 13, 72, color);
        Component status = Ui.text("tower.collector.output." + output.name().toLowerCase(Locale.ROOT));
        graphics.drawString(font, status, 17, 66, Ui.TEXT, false);
        if (view().getBoolean("full")) {
            Component full = Ui.warn(Ui.text("tower.collector.full"));
            // Right-aligned by subtracting the text width from the content area's right edge.
            graphics.drawString(font, full, CONTENT_X + CONTENT_WIDTH - font.width(full), 66, Ui.WARNING, false);
        }
    }

    @Override
    List<Component> contentTooltip(int mouseX, int mouseY) {
        // The hover area is the status row, CONTENT_WIDTH wide and 10 pixels high at OUTPUT_Y;
        // anywhere else, the empty list shows no tooltip.
        if (!Ui.within(mouseX, mouseY, leftPos + CONTENT_X, topPos + OUTPUT_Y, CONTENT_WIDTH, 10)) return List.of();
        String key = "tower.collector.output." + output().name().toLowerCase(Locale.ROOT);
        List<Component> lines = new ArrayList<>(List.of(Ui.text(key), Ui.hint(Ui.text(key + ".hint")),
                Ui.hint(Ui.text("tower.collector.port"))));
        if (view().getBoolean("full")) lines.add(Ui.warn(Ui.text("tower.collector.full.hint")));
        return lines;
    }

    @Override
    void addHelp(List<HelpOverlay.Section> sections) {
        // The first help section is filled in with the configured collector slot size.
        sections.add(section("tower.help.collector", Format.number(TowerConfig.collectorSlotSize())));
        sections.add(section("tower.help.sources"));
        sections.add(section("tower.help.output"));
    }
}
