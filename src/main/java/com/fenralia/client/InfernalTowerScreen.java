/*
 * Shows and edits one tower's state, all of it read from the compound tag returned by view(), so
 * nothing here holds game state except the progress smoother. initContent adds the mode buttons
 * and the bulk toggle, which send TowerMenu edits and read their lit state back from view().
 * Drawing happens in two passes over the same eight cells: renderContentBg draws the gauges, the
 * card frames and the progress bars, and renderContent draws the item, count and label text on
 * top. contentTooltip hit-tests the same regions. cardX, cardY, row and paired are shared by all
 * three, so the passes and the tooltips agree on where each emitter sits and which emitters share
 * a card.
 */
package com.fenralia.client;

import com.fenralia.client.ui.Format;
import com.fenralia.client.ui.Ui;
import com.fenralia.client.ui.UiButton;
import com.fenralia.tower.InfernalTowerBlockEntity;
import com.fenralia.tower.TowerConfig;
import com.fenralia.tower.TowerMenu;
import com.fenralia.tower.TowerUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

/** The infernal tower's screen: a row of mode buttons and a bulk toggle, a lava
 * tank and an efficiency gauge, and a grid of emitter cards showing what each
 * emitter is smelting, how far along it is, and its state.
 *
 * <p>Everything shown here is read from {@code view()}.
 */
class InfernalTowerScreen extends TowerScreen {
    // Eases each working emitter's progress bar between updates from the server.
    private final SmoothProgress lensBars = new SmoothProgress();

    /** Working emitters are smoothed at the smelt's own pace; others show the sent
     * value as is. */
    private float progress(CompoundTag emitter) {
        // Progress arrives in thousandths, so 625 becomes 0.625. The tooltip divides the same
        // field by 10 to show a percent.
        float authoritative = emitter.getInt("progress") / 1000f;
        return state(emitter) == InfernalTowerBlockEntity.EmitterState.WORKING
                ? lensBars.now(menu.received(), authoritative, emitter.getFloat("ticks"))
                : authoritative;
    }

    /**
     * Fill for the lava reserved for jobs, stacked directly above the lava level in the tank.
     */
    private static final int SET_ASIDE = 0xff7a3416;
    /**
     * The efficiency bar always ends in COLD at its bottom. Its top colour moves from COLD toward
     * HOT as efficiency rises.
     */
    private static final int COLD = 0xff1f4a12;
    private static final int HOT = 0xff8ceb3a;
    // The working colour once efficiency is (all but) full.
    private static final int FULLY_WARM_WORK = 0xff5aa8ff;

    // One button per mode rather than a cycle button to step through.
    private static final int MODE_Y = 49;

    // --- The two gauges -------------------------------------------------------
    // Lava is a tank and reads like one: the fluid's own texture up to its level,
    // with the amount set aside for jobs stacked on top. Efficiency is a narrow
    // vertical bar beside it.
    private static final int GAUGE_Y = 64;
    private static final int GAUGE_WIDTH = 16;
    private static final int GAUGE_HEIGHT = 60;
    private static final int LAVA_X = 8;
    /**
     * Puts the efficiency bar 4 pixels right of the tank: 8 + 16 + 4 = 28.
     */
    private static final int EFFICIENCY_X = LAVA_X + GAUGE_WIDTH + 4;
    private static final int EFFICIENCY_WIDTH = 6;

    // --- The grid -------------------------------------------------------------
    // Two rows of four cards, 32×30 on a 34×32 pitch.
    private static final int GRID_X = 76;
    private static final int GRID_Y = 64;
    private static final int CARD_WIDTH = 32;
    private static final int CARD_HEIGHT = 30;
    /**
     * The step is two pixels larger than the card, which leaves a two-pixel gutter. A paired card,
     * 2 × 32 + 2 = 66 wide, covers both cells and the gutter between them.
     */
    private static final int CARD_STEP_X = 34;
    private static final int CARD_STEP_Y = 32;

    InfernalTowerScreen(TowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    // An out-of-range ordinal falls back to FURNACE.
    private InfernalTowerBlockEntity.Mode mode() {
        int ordinal = view().getInt("mode");
        return ordinal >= 0 && ordinal < InfernalTowerBlockEntity.Mode.values().length
                ? InfernalTowerBlockEntity.Mode.values()[ordinal] : InfernalTowerBlockEntity.Mode.FURNACE;
    }

    private boolean bulk() {
        return view().getBoolean("bulk");
    }

    /** The tower's efficiency, clamped to 0..1. */
    private float efficiency() {
        return Mth.clamp(view().getFloat("efficiency"), 0f, 1f);
    }

    // The full-efficiency colour from 98% up, the ordinary working colour below.
    private int workingColor() {
        // Below the threshold this is the same amber that color(WORKING) returns. A working card
        // therefore changes colour only once efficiency reaches 0.98.
        return efficiency() >= 0.98f ? FULLY_WARM_WORK : 0xfff5b945;
    }

    private ListTag emitters() {
        // A missing or differently typed entry gives an empty list. row then fills all eight cells
        // with empty tags.
        return view().getList("emitters", Tag.TAG_COMPOUND);
    }

    @Override
    void initContent() {
        // Mode buttons in a row from the left.
        int x = leftPos + CONTENT_X;
        // Each button is its label width plus 12 pixels, and the next one starts 2 pixels further
        // on. The lit state is a supplier, so it follows the mode in view() rather than the mode
        // when the buttons were built.
        for (InfernalTowerBlockEntity.Mode mode : InfernalTowerBlockEntity.Mode.values()) {
            String key = "tower.infernal.mode." + mode.name().toLowerCase(Locale.ROOT);
            Component shortLabel = Ui.text(key + ".short");
            int width = font.width(shortLabel) + 12;
            // The mode is sent as its ordinal, the same number that mode() decodes from view().
            addRenderableWidget(UiButton.text(x, topPos + MODE_Y, width, 12, () -> shortLabel,
                            () -> List.of(Ui.text(key),
                                          Ui.hint(Ui.text(key + ".hint")),
                                          Ui.hint(Ui.text("tower.infernal.mode.change"))),
                            () -> edit(TowerMenu.Edit.MODE, mode.ordinal()))
                    .on(() -> mode() == mode));
            x += width + 2;
        }

        // The bulk toggle, right-aligned on the same line.
        Component bulkName = Ui.text("tower.infernal.bulk");
        int bulkWidth = font.width(bulkName) + 12;
        // Starts at the content's right edge minus the button width, so the button ends flush with
        // the content area. BULK is sent with 0, and its lit state is read back through bulk().
        addRenderableWidget(UiButton.text(leftPos + CONTENT_X + CONTENT_WIDTH - bulkWidth, topPos + MODE_Y, bulkWidth, 12, () -> bulkName,
                        this::bulkTooltip, () -> edit(TowerMenu.Edit.BULK, 0))
                .on(this::bulk));
    }

    private long fullBatchLava() {
        // The first factor is cast to long, so the whole product is computed in long. For example,
        // 2000 × 1000 × 2000 = 4,000,000,000 would overflow an int.
        return (long) view().getInt("lavaPerItem") * view().getInt("bulkLava") * view().getInt("bulkBatch");
    }

    private List<Component> bulkTooltip() {
        // The lines are, in order: on or off, the time and batch size, a warning with the lava a
        // full batch takes, and two action hints.
        return List.of(
                Ui.text(bulk() ? "tower.infernal.bulk.on" : "tower.infernal.bulk.off"),
                Ui.hint(Ui.text("tower.infernal.bulk.hint", view().getInt("bulkTime"), Format.number(view().getInt("bulkBatch")))),
                Ui.warn(Ui.text("tower.infernal.bulk.lava", Format.number(fullBatchLava()), Format.number(view().getInt("bulkBatch")))),
                Ui.hint(Ui.text("tower.infernal.mode.change")),
                Ui.action(Ui.text("tower.infernal.bulk.click")));
    }

    @Override
    Component speedLabel() {
        return Ui.text("tower.infernal.emitters");
    }

    @Override
    Component speedUnit() {
        return Ui.text("tower.unit.speed", Format.multiplier(view().getInt("speedPercent")));
    }

    @Override
    List<Component> speedTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Ui.text("tower.infernal.emitters"));
        lines.add(Ui.hint(Ui.text("tower.infernal.emitters.hint", speedLimit(), upgradeName(upgrade()))));
        // Shows the speed multiplier now beside the one reached at fullSpeedPercent.
        lines.add(Ui.hint(Ui.text("tower.infernal.speed.hint",
                Format.multiplier(view().getInt("speedPercent")),
                Format.multiplier(view().getInt("fullSpeedPercent")))));
        return lines;
    }

    @Override
    int[] rangeAxes() {
        return new int[]{0, 2};
    }

    @Override
    Component rangeHint() {
        return Ui.text("tower.infernal.range.hint", rangeLimit());
    }

    @Override
    Component upgradeLine(TowerUpgrade upgrade) {
        // Shows the upgrade's emitter count and the multiplier that speedAt returns for it when
        // called with 1f.
        return Ui.text("tower.upgrade.infernal_line", upgrade.emitters(),
                Format.multiplier(InfernalTowerBlockEntity.speedAt(upgrade, 1f)));
    }

    // --- Backing layer --------------------------------------------------------

    // Grid position of an emitter's card, shared between the background, the
    // foreground and the tooltips.
    private int cardX(int i) { return GRID_X + (i % 4) * CARD_STEP_X; }

    /**
     * Eight emitters fill two rows of four. For i = 5: column 1 and row 1 give x = 76 + 34 = 110
     * and y = 64 + 32 = 96.
     */
    private int cardY(int i) { return GRID_Y + (i / 4) * CARD_STEP_Y; }

    // A missing row reads as an empty tag.
    private static CompoundTag row(ListTag emitters, int i) {
        // An empty tag reads as 0, false or "" for every key. A short list still yields eight
        // cells.
        return i < emitters.size() ? emitters.getCompound(i) : new CompoundTag();
    }

    // Neighbouring emitters (0/1, 2/3, ...) are paired when either one is helping;
    // a pair shares one double-width card.
    private static boolean paired(ListTag emitters, int i) {
        // i ^ 1 picks the other half of the pair: 4 gives 5, and 3 gives 2. The test is symmetric,
        // so both halves always agree on whether they are paired.
        return row(emitters, i).getBoolean("helping")
                || row(emitters, i ^ 1).getBoolean("helping");
    }

    private InfernalTowerBlockEntity.EmitterState state(CompoundTag emitter) {
        // getByte is signed and reads 0 for a missing key. The negative check covers bytes from
        // -128 to -1.
        int ordinal = emitter.getByte("state");
        return ordinal >= 0 && ordinal < InfernalTowerBlockEntity.EmitterState.values().length
                ? InfernalTowerBlockEntity.EmitterState.values()[ordinal] : InfernalTowerBlockEntity.EmitterState.IDLE;
    }

    private static int color(InfernalTowerBlockEntity.EmitterState state) {
        // This is a switch expression over the enum with no default, so every EmitterState must be
        // listed here for the code to compile.
        return switch (state) {
            case WORKING -> 0xfff5b945;
            case IDLE, OFF, ALL_FIRING -> Ui.CARD_EDGE;
            case BLOCKED -> Ui.DANGER;
            case NO_LAVA -> Ui.WARNING;
            case RELOADING -> Ui.INFO;
        };
    }

    @Override
    void renderContentBg(GuiGraphics graphics, int mouseX, int mouseY) {
        renderLava(graphics, leftPos + LAVA_X, topPos + GAUGE_Y);
        renderEfficiency(graphics, leftPos + EFFICIENCY_X, topPos + GAUGE_Y);

        // A small downward arrow.
        int tx = leftPos + 50 + 5, ty = topPos + GAUGE_Y + 1 + 20;
        graphics.fill(tx + 3, ty, tx + 4, ty + 12, Ui.MUTED);
        // The shaft is one pixel wide and 12 tall at tx + 3. The head rows below it are 7, 5, 3
        // and 1 pixels wide, each inset one more pixel per side.
        for (int i = 0; i < 4; i++) graphics.fill(tx + i, ty + 10 + i, tx + 7 - i, ty + 11 + i, Ui.MUTED);

        ListTag emitters = emitters();
        // Always eight cells; entries past the eighth are not drawn.
        for (int i = 0; i < 8; i++) {
            CompoundTag emitter = row(emitters, i);
            InfernalTowerBlockEntity.EmitterState state = state(emitter);
            // A paired emitter gets one card spanning both cells.
            int x = leftPos + cardX(i), y = topPos + cardY(i), w = CARD_WIDTH;
            // Only the non-helping half draws, at the even cell (i & ~1), with the 66-pixel width.
            // For example, if emitter 3 helps, emitter 2 draws one card over cells 2 and 3. If
            // both halves are flagged helping, both skip and the pair gets no card.
            if (paired(emitters, i)) {
                if (emitter.getBoolean("helping")) continue; // drawn as part of its partner's card
                x = leftPos + cardX(i & ~1);
                w = 2 * w + 2;
            }

            if (state == InfernalTowerBlockEntity.EmitterState.ALL_FIRING) {
                // A plain dark cell.
                graphics.fill(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, 0xff14171a);
                continue;
            }

            // Working cards take the efficiency-dependent colour; every other state uses its fixed
            // colour.
            Ui.card(graphics, x, y, w, CARD_HEIGHT, state == InfernalTowerBlockEntity.EmitterState.WORKING ? workingColor() : color(state));

            // Progress bar along the bottom of the card, whenever progress is sent.
            if (emitter.contains("progress")) {
                // Inset 3 pixels on each side and 3 pixels high, with its top 6 pixels above the
                // card's bottom edge. It is 26 pixels wide on a single card and 60 on a paired
                // one.
                bar(graphics, x + 3, y + CARD_HEIGHT - 6, w - 6, 3, progress(emitter), state == InfernalTowerBlockEntity.EmitterState.WORKING ? workingColor() : Ui.MUTED);
            }
        }
    }

    // The lava's still texture tiled up to its level, with the set-aside amount
    // drawn on top of it.
    private void renderLava(GuiGraphics graphics, int x, int y) {
        // The floor of 1 keeps the divisions below defined when capacity is missing or zero.
        int capacity = Math.max(1, view().getInt("capacity"));
        int lava = view().getInt("lava");
        int aside = view().getInt("reserved");

        Ui.inset(graphics, x, y, GAUGE_WIDTH, GAUGE_HEIGHT);
        // The gauge's inside is inset by one pixel. innerY is the bottom edge, which the fills
        // stop at, and innerH is 58.
        int innerY = y + GAUGE_HEIGHT - 1, innerH = GAUGE_HEIGHT - 2, innerX = x + 1, innerW = GAUGE_WIDTH - 2;

        // Each ratio is capped at 1, so the two bands together never exceed the gauge. The
        // reserved band is the rounded total minus the rounded lava, so the two bands meet without
        // a gap. Example with capacity 8000, lava 2000 and reserved 1000: lavaH = round(14.5) =
        // 15, and setAsideH = round(21.75) - 15 = 7.
        int lavaH = Math.round(innerH * Math.min(1f, lava / (float) capacity));
        int setAsideH = Math.round(innerH * Math.min(1f, (lava + aside) / (float) capacity)) - lavaH;

        if (lavaH > 0) {
            Minecraft client = Minecraft.getInstance();
            // Gets lava's still sprite from the block atlas through the fluid type's client
            // extension.
            TextureAtlasSprite still = client.getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(IClientFluidTypeExtensions.of(Fluids.LAVA).getStillTexture());
            // Tiles are 16 pixels high, laid from the bottom up, and the scissor clips them to the
            // lava height. With lavaH = 40, tiles start at 16, 32 and 48 above innerY, and the top
            // one is cut at 40.
            graphics.enableScissor(innerX, innerY - lavaH, innerX + innerW, innerY);
            for (int ty = innerY - 16; ty > innerY - lavaH - 16; ty -= 16) {
                graphics.blit(innerX, ty, 0, innerW, 16, still);
            }
            graphics.disableScissor();
        }
        // When setAsideH is 0, the top and bottom are equal and nothing is filled.
        graphics.fill(innerX, innerY - lavaH - setAsideH, innerX + innerW, innerY - lavaH, SET_ASIDE);
    }

    // A vertical bar that warms from cold to hot as efficiency rises.
    private void renderEfficiency(GuiGraphics graphics, int x, int y) {
        Ui.inset(graphics, x, y, EFFICIENCY_WIDTH, GAUGE_HEIGHT);
        int inner = GAUGE_HEIGHT - 2;
        // With efficiency 0.5, h = 29. The gradient then runs from a colour halfway between COLD
        // and HOT at the top down to COLD at the bottom.
        int h = Math.round(inner * efficiency());
        if (h > 0) {
            graphics.fillGradient(x + 1, y + GAUGE_HEIGHT - 1 - h, x + EFFICIENCY_WIDTH - 1, y + GAUGE_HEIGHT - 1,
                    FastColor.ARGB32.lerp(efficiency(), COLD, HOT), COLD);
        }
    }

    // --- Grid -----------------------------------------------------------------
    @Override
    void renderContent(GuiGraphics graphics, int mouseX, int mouseY) {
        // Unlike the background pass, positions here have no leftPos or topPos added.
        // contentTooltip tests the same cells with both offsets added.
        graphics.drawString(font, Ui.text("tower.infernal.results"), 8, 135, Ui.TEXT, false);

        ListTag emitters = emitters();
        // Uses the same row, state and pairing rules as the background pass, so the text lands on
        // the cards drawn there.
        for (int i = 0; i < 8; i++) {
            CompoundTag emitter = row(emitters, i);
            InfernalTowerBlockEntity.EmitterState state = state(emitter);
            int x = cardX(i), y = cardY(i);
            if (state == InfernalTowerBlockEntity.EmitterState.ALL_FIRING) {
                // Just a dash in place of an item.
                Component idle = Component.literal("-");
                graphics.drawString(font, idle, x + (CARD_WIDTH - font.width(idle)) / 2, y + 11, 0xff2f353b, false);
                continue;
            }

            String face = emitter.getString("face");
            boolean paired = paired(emitters, i);
            // Outside a pair, every emitter shows its letter. In a pair, only the odd emitter
            // draws one, at its own cell, which is the right half of the shared card. This happens
            // before the helping check, so a helping odd emitter still draws it.
            if (!face.isEmpty() && (!paired || (i & 1) == 1)) {
                // First letter of the face the emitter points at, top-right corner.
                graphics.drawString(font, face.substring(0, 1).toUpperCase(Locale.ROOT),
                        x + CARD_WIDTH - 8, y + 3, Ui.MUTED, false);
            }
            if (paired) {
                // The pair's label sits on the second half of the shared card; the
                // helping emitter draws nothing more.
                if (emitter.getBoolean("helping")) continue;
                Component both = Ui.text("tower.infernal.both_lenses.short");
                float scale = 0.75f;
                graphics.pose().pushPose();
                // Centres the scaled label in the odd cell. The scale is applied after the
                // translate, so the text is drawn at the origin. A 20-pixel label becomes 15 wide
                // and starts 8.5 pixels in.
                graphics.pose().translate(cardX(i | 1) + (CARD_WIDTH - font.width(both) * scale) / 2f, y + 12, 0);
                graphics.pose().scale(scale, scale, 1f);
                graphics.drawString(font, both, 0, 0, state == InfernalTowerBlockEntity.EmitterState.WORKING ? workingColor() : Ui.MUTED, false);
                graphics.pose().popPose();
                // Moves the item and count to the left half of the shared card.
                x = cardX(i & ~1);
            }

            ItemStack item = item(emitter.getString("item"));
            if (!item.isEmpty()) {
                // The batch size for a bulk job, otherwise how many remain.
                int shown = emitter.getBoolean("bulk") && emitter.getInt("batch") > 0
                        ? emitter.getInt("batch") : emitter.getInt("remaining");
                graphics.renderItem(item, x + 5, y + 4);
                if (shown > 1) {
                    String text = shown < 10000 ? String.valueOf(shown) : Format.amount(shown);
                    graphics.pose().pushPose();
                    // Lifts the count to z 200 so it draws in front of the item just rendered.
                    graphics.pose().translate(0, 0, 200);
                    graphics.drawString(font, text, x + CARD_WIDTH - 2 - font.width(text), y + CARD_HEIGHT - 17, 0xffffffff, true);
                    graphics.pose().popPose();
                }
            } else {
                // No item: "!" when out of lava, a dot otherwise.
                Component idle = Component.literal(state == InfernalTowerBlockEntity.EmitterState.NO_LAVA ? "!" : "\u00b7");
                // States whose card colour is CARD_EDGE draw the glyph in MUTED instead of that
                // colour.
                graphics.drawString(font, idle, x + (CARD_WIDTH - font.width(idle)) / 2, y + 10, color(state) == Ui.CARD_EDGE ? Ui.MUTED : color(state), false);
            }
        }
    }

    @Override
    List<Component> contentTooltip(int mouseX, int mouseY) {
        // Regions are tested in order and the first hit wins: the results label, then the tank,
        // then the efficiency bar, then the cards. The label box starts four pixels above the text
        // drawn at y = 135.
        if (Ui.within(mouseX, mouseY, leftPos + 8, topPos + 131, 57, 16)) {
            return List.of(Ui.text("tower.infernal.results"), Ui.hint(Ui.text("tower.infernal.results.hint")));
        }
        if (Ui.within(mouseX, mouseY, leftPos + LAVA_X, topPos + GAUGE_Y, GAUGE_WIDTH, GAUGE_HEIGHT)) {
            List<Component> lines = new ArrayList<>();
            // The amount shown adds intake to lava, while the tank gauge draws only lava and
            // reserved.
            lines.add(Ui.text("tower.infernal.tank", Format.number(view().getInt("lava") + view().getInt("intake")), Format.number(view().getInt("capacity"))));
            if (view().getInt("reserved") > 0) {
                lines.add(Ui.hint(Ui.text("tower.infernal.tank.aside", Format.number(view().getInt("reserved")))));
            }
            if (view().getInt("intake") > 0) {
                lines.add(Ui.hint(Ui.text("tower.infernal.tank.intake", Format.number(view().getInt("intake")))));
            }
            lines.add(Ui.hint(bulk()
                    ? Ui.text("tower.infernal.tank.cost_bulk", Format.number(fullBatchLava()), Format.number(view().getInt("bulkBatch")))
                    : Ui.text("tower.infernal.tank.cost", view().getInt("lavaPerItem"))));
            lines.add(Ui.hint(Ui.text("tower.infernal.tank.fill")));
            return lines;
        }
        // The box is one pixel wider on each side than the bar, 8 instead of 6, which makes it
        // easier to hover.
        if (Ui.within(mouseX, mouseY, leftPos + EFFICIENCY_X - 1, topPos + GAUGE_Y, EFFICIENCY_WIDTH + 2, GAUGE_HEIGHT)) {
            return List.of(
                    Ui.text("tower.infernal.efficiency", Math.round(efficiency() * 100)),
                    Ui.hint(Ui.text("tower.infernal.efficiency.hint")),
                    Ui.hint(Ui.text("tower.infernal.efficiency.now",
                            Format.multiplier(view().getInt("speedPercent")), view().getInt("lavaPerItem"))),
                    Ui.hint(Ui.text("tower.infernal.efficiency.full",
                            Format.multiplier(view().getInt("fullSpeedPercent")), view().getInt("fullLavaPerItem"))));
        }
        ListTag emitters = emitters();
        for (int i = 0; i < 8; i++) {
            // Each index tests only its own 32 × 30 cell. Hovering either half of a pair therefore
            // shows that emitter's own row, marked as paired.
            if (Ui.within(mouseX, mouseY, leftPos + cardX(i), topPos + cardY(i), CARD_WIDTH, CARD_HEIGHT)) {
                return emitterTooltip(i, row(emitters, i), paired(emitters, i));
            }
        }
        return List.of();
    }

    /**
     * Emitters are numbered from 1. The integer division turns progress 625 into 62 percent.
     */
    private List<Component> emitterTooltip(int i, CompoundTag emitter, boolean paired) {
        List<Component> lines = new ArrayList<>();
        InfernalTowerBlockEntity.EmitterState state = state(emitter);
        String face = emitter.getString("face");
        lines.add(Ui.text("tower.infernal.emitter", i + 1,
                face.isEmpty() ? Component.empty() : Ui.text("tower.face." + face)));
        if (state == InfernalTowerBlockEntity.EmitterState.ALL_FIRING) {
            lines.add(Ui.text("tower.infernal.state.all_firing", view().getInt("firing")).withStyle(ChatFormatting.GRAY));
            return lines;
        }
        ItemStack item = item(emitter.getString("item"));
        if (!item.isEmpty()) {
            lines.add(Ui.text("tower.infernal.smelting", item.getHoverName()));
            if (emitter.getBoolean("bulk")) {
                lines.add(Ui.hint(Ui.text("tower.infernal.batch",
                        Format.number(emitter.getInt("batch")), emitter.getInt("progress") / 10, Format.seconds(emitter.getFloat("ticks")))));
            } else {
                lines.add(Ui.hint(Ui.text("tower.infernal.progress", emitter.getInt("progress") / 10, Format.seconds(emitter.getFloat("ticks")))));
            }
            lines.add(Ui.hint(Ui.text("tower.infernal.remaining", Format.number(emitter.getInt("remaining")))));
            if (paired) lines.add(Ui.hint(Ui.text("tower.infernal.both_lenses")));
        }
        // The key comes from the lower-cased state name. Working, blocked and no-lava get their
        // own colours, and every other state is gray.
        lines.add(Ui.text("tower.infernal.state." + state.name().toLowerCase(Locale.ROOT)).withStyle(switch (state) {
            case WORKING -> ChatFormatting.GOLD;
            case BLOCKED -> ChatFormatting.RED;
            case NO_LAVA -> ChatFormatting.YELLOW;
            default -> ChatFormatting.GRAY;
        }));
        return lines;
    }

    @Override
    void addHelp(List<HelpOverlay.Section> out) {
        // Help sections are added in this fixed order. The bulk and efficiency sections fill in
        // live values from view() and from TowerConfig.
        out.add(section("tower.help.infernal", rangeLimit()));
        out.add(section("tower.help.lava"));
        out.add(section("tower.help.results"));
        out.add(section("tower.help.pedestals"));
        out.add(section("tower.help.bulk", view().getInt("bulkTime"), view().getInt("bulkLava"), Format.number(view().getInt("bulkBatch"))));
        out.add(section("tower.help.emitters"));
        out.add(section("tower.help.efficiency", Format.multiplier(view().getInt("baseSpeedPercent")),
                TowerConfig.efficiencyLava()));
    }
}
