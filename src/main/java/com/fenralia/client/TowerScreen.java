package com.fenralia.client;

import com.fenralia.client.ui.Format;
import com.fenralia.client.ui.Icon;
import com.fenralia.client.ui.ModScreen;
import com.fenralia.client.ui.NumberField;
import com.fenralia.client.ui.Ui;
import com.fenralia.client.ui.UiButton;
import com.fenralia.client.ui.UiField;
import com.fenralia.tower.EffectLevel;
import com.fenralia.tower.TowerConfig;
import com.fenralia.tower.TowerEditPayload;
import com.fenralia.tower.TowerMenu;
import com.fenralia.tower.TowerUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The part shared by the tower screens: the range, speed and tools section, the help overlay,
 * and the upgrade tooltip.
 */
public abstract class TowerScreen extends ModScreen<TowerMenu> {

    /* ---- Layout ---- */

    /** Left edge of the rows and dividers. */
    static final int CONTENT_X = 8;

    /** Width of the rows and dividers. */
    static final int CONTENT_WIDTH = 204;

    /** Top of the header's buttons, over the title. */
    static final int TITLE_BUTTON_Y = 3;

    /** The divider under the header. */
    static final int TITLE_DIVIDER_Y = 16;

    /** The height of a row. */
    static final int ROW_HEIGHT = 12;

    /** The range row. */
    static final int RANGE_Y = 20;

    /** The speed row, right below. */
    static final int SPEED_Y = 34;

    /** The divider under the range, speed and upgrade sections. */
    static final int SECTION_Y = 49;

    /** The size of the tools of the left-hand column. */
    private static final int TOOL_SIZE = 20;

    /** The tools' pitch: size plus one gap. */
    private static final int UPGRADE_SPACE = 22;

    /** The range fields, side by side. */
    private static final int RANGE_FIELD_X = 58;
    private static final int RANGE_FIELD_WIDTH = 26;
    private static final int RANGE_STEP = 42;

    /** Where the speed field starts, and its width. */
    private static final int SPEED_FIELD_X = 58;
    private static final int SPEED_FIELD_WIDTH = 50;

    /** The empty tracks' color. */
    static final int TRACK = -15460582;

    private static final ResourceLocation HELP = Ui.sprite("icon/help");

    /** The empty upgrade slot's hint. */
    private static final ResourceLocation UPGRADE_HINT = Ui.sprite("icon/tower_upgrade_slot");

    final List<NumberField> fields = new ArrayList<>();

    /** The column tools added so far, for their y. */
    private int tools;

    /** The help overlay over the screen, or null. */
    @Nullable
    HelpOverlay help;

    /** Builds the screen for the tower's type. An exhaustive switch, so a new type
     *  doesn't compile without its screen. */
    public static TowerScreen create(TowerMenu menu, Inventory playerInventory, Component title) {
        return switch (menu.type()) {
            case ENERGY -> new EnergyTowerScreen(menu, playerInventory, title);
            case COLLECTOR -> new CollectorTowerScreen(menu, playerInventory, title);
            case INFERNAL -> new InfernalTowerScreen(menu, playerInventory, title);
        };
    }

    TowerScreen(TowerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 220;
        // The panel ends 82 below the inventory's top, room for the player's inventory rows under
        // the kind's content.
        this.imageHeight = TowerMenu.inventoryY(menu.type()) + 82;
        this.titleLabelX = 8;
        this.titleLabelY = 5;
    }

    /** The tower's synced data. */
    CompoundTag view() {
        return menu.view();
    }

    int range(int axis) {
        int[] range = view().getIntArray("range");
        // A short or missing array reads as zero for the absent axis, so a view synced before the
        // range arrives gives a zero area instead of an index error.
        return axis < range.length ? range[axis] : 0;
    }

    int rangeLimit() {
        return view().getInt("rangeLimit");
    }

    /** The range limit on one axis, or the overall limit when the axis has none. */
    int rangeLimit(int axis) {
        int[] limits = view().getIntArray("rangeLimits");
        // An array shorter than the axis falls back to the overall limit, so towers without
        // per-axis limits still clamp each field.
        return axis < limits.length ? limits[axis] : rangeLimit();
    }

    /** The axes whose fields the screen offers, in x, y, z order. */
    int[] rangeAxes() {
        return new int[] { 0, 1, 2 };
    }

    int speed() {
        return view().getInt("speed");
    }

    int speedLimit() {
        // At least 1, so the speed clamp's range of 1 to the limit never has its upper bound below
        // its lower one, which Math.clamp would reject.
        return Math.max(1, view().getInt("speedLimit"));
    }

    boolean enabled() {
        return view().getBoolean("enabled");
    }

    /** Sends one edit to the server. The value only matters for range and speed; the toggle
     *  sends a zero. */
    void edit(TowerMenu.Edit edit, int value) {
        PacketDistributor.sendToServer(new TowerEditPayload(menu.containerId, edit, value));
    }

    /** The upgrade in the slot, read off its item. */
    TowerUpgrade upgrade() {
        return TowerUpgrade.of(menu.upgradeSlot().getItem());
    }

    /** The item under an id, or air when the id doesn't parse. */
    static ItemStack item(String id) {
        var key = ResourceLocation.tryParse(id);
        // Unparsable ids become air and give an empty stack, so a bad id in the view shows nothing
        // rather than failing.
        var item = key == null ? net.minecraft.world.item.Items.AIR : BuiltInRegistries.ITEM.get(key);
        return new ItemStack(item);
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every resize, so the field list is emptied before the widgets are
        // rebuilt, otherwise old fields would still get ticks and commits.
        this.fields.clear();
        this.tools = 0;

        var on = Ui.text("tower.on");
        var off = Ui.text("tower.off");
        // The power button is as wide as the longer of its two labels plus padding, so it doesn't
        // change size when toggled.
        int powerWidth = Math.max(this.font.width(on), this.font.width(off)) + 10;

        // The header: the help button up against the wall, the power button at its left.
        addRenderableWidget(UiButton.icon(
                this.leftPos + CONTENT_X + CONTENT_WIDTH - 14,
                this.topPos + TITLE_BUTTON_Y, 14, 12,
                () -> Icon.sprite(HELP, 10, 12),
                () -> List.of(Ui.text("help"), Ui.hint(Ui.text("help.hint"))),
                this::openHelp));
        // It sits 16 left of the wall: the help button's 14 plus a 2 gap.
        addRenderableWidget(UiButton.text(
                this.leftPos + CONTENT_X + CONTENT_WIDTH - 16 - powerWidth,
                this.topPos + TITLE_BUTTON_Y, powerWidth, 12,
                () -> enabled() ? on : off,
                () -> List.of(
                        Ui.text(enabled() ? "tower.power.on" : "tower.power.off"),
                        Ui.hint(Ui.text("tower.power.hint")),
                        Ui.action(Ui.text("tower.power.click"))),
                () -> edit(TowerMenu.Edit.TOGGLE, 0)).on(this::enabled));

        // The tools column: against the wall, below the upgrade slot. Local switches — each
        // player's own.
        addTool(() -> Icon.item(Items.SPYGLASS), this::areaTooltip,
                () -> TowerEffects.toggleArea(this.menu.pos()))
                .on(() -> TowerEffects.showsArea(this.menu.pos()));
        addTool(this::effectsIcon, this::effectsTooltip,
                () -> TowerConfig.setEffects(TowerConfig.effects().next()))
                .on(() -> TowerConfig.effects() != EffectLevel.OFF);
        addTool(() -> TowerConfig.sounds() ? Icon.item(Items.NOTE_BLOCK) : muted(), this::soundsTooltip,
                () -> TowerConfig.setSounds(!TowerConfig.sounds()))
                .on(TowerConfig::sounds);

        // Every axis sends its own edit to the server.
        int[] axes = rangeAxes();
        for (int i = 0; i < axes.length; i++) {
            final int axis = axes[i];
            int x = this.leftPos + CONTENT_X + RANGE_FIELD_X + i * RANGE_STEP;
            // The edit for an axis is found by offset from RANGE_X, so RANGE_X, RANGE_Y and
            // RANGE_Z must stay consecutive in x, y, z order in the enum; axis 2 picks the
            // constant two past RANGE_X.
            var edit = TowerMenu.Edit.values()[TowerMenu.Edit.RANGE_X.ordinal() + axis];
            this.fields.add(addRenderableWidget(new NumberField(this.font, x,
                    this.topPos + RANGE_Y, RANGE_FIELD_WIDTH, 12,
                    () -> range(axis),
                    // Clamped against the axis's own limit, so the field shows the value that applies.
                    value -> Math.clamp(value, 0, rangeLimit(axis)),
                    value -> edit(edit, value), () -> rangeTooltip(axis))));
        }
        this.fields.add(addRenderableWidget(new NumberField(this.font,
                this.leftPos + CONTENT_X + SPEED_FIELD_X, this.topPos + SPEED_Y,
                SPEED_FIELD_WIDTH, 12,
                this::speed,
                // Clamped to at least 1 and the current limit.
                value -> Math.clamp(value, 1, speedLimit()),
                value -> edit(TowerMenu.Edit.SPEED, value), this::speedTooltip)));

        initContent();
    }

    /** The kind's own fields and buttons, in the space below the common rows. */
    abstract void initContent();

    /** Adds one button of the left-hand tools column, below the upgrade slot. The action
     *  plays its own click. */
    UiButton addTool(Supplier<Icon> icon, Supplier<List<Component>> tooltip, Runnable action) {
        // The first tool sits one pitch below the slot row: the first at topPos + 28, the second
        // at topPos + 50, the third at topPos + 72. The counter is reset in init, so a resize
        // doesn't push the tools down.
        int y = this.topPos + 6 + UPGRADE_SPACE + this.tools++ * UPGRADE_SPACE;
        // The column stands outside the panel's left edge, one tool width plus a 2 gap.
        return addRenderableWidget(UiButton.icon(this.leftPos - TOOL_SIZE - 2, y,
                TOOL_SIZE, TOOL_SIZE, icon, tooltip, () -> { Ui.click(); action.run(); }));
    }

    /* ---- The effects tool ---- */

    /** Glowstone dust on full, redstone on reduced, the muted cross when off. */
    private Icon effectsIcon() {
        return switch (TowerConfig.effects()) {
            case FULL -> Icon.item(Items.GLOWSTONE_DUST);
            case REDUCED -> Icon.item(Items.REDSTONE);
            case OFF -> muted();
        };
    }

    /** A dark square with a red cross. */
    private static Icon muted() {
        // The backing covers 3 to 13, and each diagonal steps 6 one-pixel squares, from 5 to 10
        // and from 10 back to 5, crossing in the middle.
        return (graphics, x, y) -> {
            graphics.fill(x + 3, y + 3, x + 13, y + 13, Ui.OFF_FILL);
            for (int i = 0; i < 6; i++) {
                graphics.fill(x + 5 + i, y + 5 + i, x + 6 + i, y + 6 + i, Ui.DANGER);
                graphics.fill(x + 10 - i, y + 5 + i, x + 11 - i, y + 6 + i, Ui.DANGER);
            }
        };
    }

    abstract Component speedUnit();

    abstract Component speedLabel();

    /** The effects button's tooltip: the level, who it affects and the click. */
    private List<Component> effectsTooltip() {
        var lines = new ArrayList<Component>();
        lines.add(Ui.text("tower.effects.title",
                Ui.text("tower.effects." + TowerConfig.effects().key())));
        lines.add(Ui.hint(Ui.text("tower.effects.hint")));
        lines.add(Ui.hint(Ui.text("tower.only_you")));
        // The server's cap on the level, when it has one.
        var most = TowerConfig.maxEffects();
        // FULL means the server sets no cap, so the line only appears when the level is capped
        // lower.
        if (most != EffectLevel.FULL) {
            lines.add(Ui.text("tower.effects.server", Ui.text("tower.effects." + most.key()))
                    .withStyle(ChatFormatting.GOLD));
        }
        lines.add(Ui.action(Ui.text("tower.effects.click")));
        return lines;
    }

    /** The sounds button's tooltip. */
    private List<Component> soundsTooltip() {
        return List.of(
                Ui.text(TowerConfig.sounds() ? "tower.sounds.on" : "tower.sounds.off"),
                Ui.hint(Ui.text("tower.only_you")),
                Ui.action(Ui.text("tower.sounds.click")));
    }

    /* ---- Tooltips ---- */

    private List<Component> rangeTooltip(int axis) {
        return List.of(
                Ui.text("tower.range.title", Ui.text("tower.axis." + "xyz".charAt(axis))),
                Ui.hint(rangeHint()),
                // The area these values cover: 2·range + 1 across, 2·range + 2 high.
                Ui.hint(Ui.text("tower.range.area", 2 * range(0) + 1, 2 * range(1) + 2, 2 * range(2) + 1)));
    }

    /** The line about the limit, with the installed upgrade's name. */
    Component rangeHint() {
        return Ui.text("tower.range.hint", rangeLimit(), Ui.text("tower.upgrade." + upgrade().key()));
    }

    List<Component> speedTooltip() {
        return List.of(
                speedLabel(),
                Ui.hint(Ui.text("tower.speed.hint", Format.number(speedLimit()), speedUnit(),
                        Ui.text("tower.upgrade." + upgrade().key()))));
    }

    /** The area button's tooltip. */
    private List<Component> areaTooltip() {
        return List.of(Ui.text("tower.area.title"),
                Ui.hint(Ui.text("tower.area.hint",
                        2 * range(0) + 1, 2 * range(1) + 2, 2 * range(2) + 1)),
                Ui.action(Ui.text(TowerEffects.showsArea(this.menu.pos())
                        ? "tower.area.hide" : "tower.area.show")));
    }

    /** This kind's line for one upgrade. */
    abstract Component upgradeLine(TowerUpgrade upgrade);

    /* ---- The upgrade slot and its tooltip ---- */

    @Override
    protected List<Component> hoveredTooltip(int mouseX, int mouseY) {
        // A widget's tooltip wins; over the empty upgrade slot, the upgrade rules.
        var widget = super.hoveredTooltip(mouseX, mouseY);
        if (!widget.isEmpty()) return widget;
        var slot = this.menu.upgradeSlot();
        // The upgrade rules only show over the empty slot; with an item in it the item's own
        // tooltip applies.
        if (this.hoveredSlot == slot && !slot.hasItem()) return upgradeTooltip();
        return contentTooltip(mouseX, mouseY);
    }

    /** The kind's own tooltips. */
    List<Component> contentTooltip(int mouseX, int mouseY) {
        return List.of();
    }

    // The upgrade rules: every upgrade's name and the kind's line for it.
    List<Component> upgradeTooltip() {
        var lines = new ArrayList<Component>();
        lines.add(Ui.text("tower.upgrade.title"));
        lines.add(Ui.hint(Ui.text("tower.upgrade.hint")));
        for (var upgrade : TowerUpgrade.values()) {
            lines.add(Ui.hint(Ui.text("tower.upgrade." + upgrade.key())
                    .append(": ").append(upgradeLine(upgrade))));
        }
        return lines;
    }

    /* ---- The help ---- */

    void openHelp() {
        // A field being typed into is committed before the overlay covers it.
        finishTyping();
        var sections = new ArrayList<HelpOverlay.Section>();
        // The kind's sections are added first so they come before the common ones.
        addHelp(sections);
        // The common sections.
        sections.add(section("tower.help.range"));
        sections.add(section("tower.help.upgrades"));
        sections.add(section("tower.help.effects"));
        this.help = new HelpOverlay(this.font, Ui.text("tower.help.title", this.title), sections);
    }

    /** The kind's own help sections, placed before the common ones. */
    abstract void addHelp(List<HelpOverlay.Section> sections);

    HelpOverlay.Section section(String key, Object... arguments) {
        return new HelpOverlay.Section(
                Ui.text(key + ".title"), Ui.text(key + ".body", arguments));
    }

    /* ---- The help's modal behavior ---- */

    @Override
    protected boolean covered() {
        // The help counts as a cover, so the base screen routes scrolls, renders and clicks to it
        // while it is open.
        return super.covered() || this.help != null;
    }

    @Override
    protected void uncover() {
        this.help = null;
    }

    @Override
    protected void scrollCovered(double scrollY) {
        if (this.help != null) this.help.scroll(scrollY);
    }

    @Override
    protected void renderOver(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.help != null) this.help.render(graphics, this.width, this.height, mouseX, mouseY);
    }

    @Override
    protected boolean clickFirst(double mouseX, double mouseY, int button) {
        // While the help is open it takes every click, either closing itself or passing the click
        // on, and returns true so nothing behind it reacts.
        if (this.help != null) {
            if (this.help.isOverClose(mouseX, mouseY, this.width)) {
                Ui.click();
                this.help = null;
            } else {
                this.help.click(mouseX, mouseY);
            }
            return true;
        }
        // A click off a focused field commits it.
        for (var field : this.fields) {
            // Only a click outside the focused field commits it; clicking inside keeps the typing
            // going.
            if (field.isFocused() && !field.isMouseOver(mouseX, mouseY)) finishTyping();
        }
        return false;
    }

    /** Ends every field's editing and sends its value: blur, enter or closing. */
    void finishTyping() {
        for (var field : this.fields) {
            if (field.isFocused()) {
                // Focus is cleared before the commit, so the field stops editing before its value
                // is sent and refresh can show the synced value again.
                setFocused(null);
                field.commit();
            }
        }
    }

    @Override
    protected boolean keys(int keyCode, int scanCode, int modifiers) {
        // Enter commits the field. Escape goes on to close the screen, which commits it too.
        if (enter(keyCode) && this.getFocused() instanceof UiField) {
            finishTyping();
            return true;
        }
        return super.keys(keyCode, scanCode, modifiers);
    }

    /* ---- Common rendering and syncing ---- */

    @Override
    protected void containerTick() {
        super.containerTick();
        this.fields.forEach(NumberField::refresh);
        // The shown area of effect, refreshed every tick.
        var pos = this.menu.pos();
        // The box runs from pos minus the range to pos plus one plus the range, and one block
        // taller on y, so the tower's own blocks are inside it. With range 3 on every axis it is 7
        // wide, 8 high and 7 deep, matching the tooltip's 2·range + 1 and 2·range + 2.
        TowerEffects.updateArea(pos, new net.minecraft.world.phys.AABB(
                pos.getX() - range(0), pos.getY() - range(1), pos.getZ() - range(2),
                pos.getX() + 1 + range(0), pos.getY() + 2 + range(1), pos.getZ() + 1 + range(2)));
    }

    @Override
    public void onClose() {
        // Typed values are sent before the screen closes, so Escape doesn't lose an edit.
        finishTyping();
        super.onClose();
    }

    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        Ui.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        Ui.divider(graphics, this.leftPos + CONTENT_X, this.topPos + TITLE_DIVIDER_Y, CONTENT_WIDTH);

        // The slots' backs.
        for (var slot : menu.slots) {
            Ui.slot(graphics, this.leftPos + slot.x - 1, this.topPos + slot.y - 1);
        }

        // The upgrade slot's hint, while it's empty.
        var upgradeSlot = menu.upgradeSlot();
        if (!upgradeSlot.hasItem()) {
            graphics.blitSprite(UPGRADE_HINT, this.leftPos + upgradeSlot.x, this.topPos + upgradeSlot.y, 16, 16);
        }

        // The divider under the range, speed and upgrade sections.
        Ui.divider(graphics, this.leftPos + CONTENT_X, this.topPos + SECTION_Y - 3, CONTENT_WIDTH);

        renderContentBg(graphics, mouseX, mouseY);
    }

    /** The kind's own backgrounds, drawn after the common ones. */
    void renderContentBg(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title, cut with an ellipsis when it doesn't fit beside the header's buttons.
        int titleRoom = 144;
        // 144 leaves room for the power and help buttons at the right. A cut title loses 6 more
        // pixels to fit the ellipsis.
        var shown = this.font.width(this.title) <= titleRoom ? this.title
                : Component.literal(
                        this.font.plainSubstrByWidth(this.title.getString(), titleRoom - 6) + "…");
        graphics.drawString(this.font, shown, this.titleLabelX, this.titleLabelY, Ui.TEXT, false);

        // The range: the label, each field's axis, and the limit against the wall.
        int rangeLabelY = RANGE_Y + 2;
        graphics.drawString(this.font, Ui.text("tower.range"),
                CONTENT_X, rangeLabelY, Ui.TEXT, false);
        int[] axes = rangeAxes();
        for (int i = 0; i < axes.length; i++) {
            // The axis letter is picked by the axis's value, not the field's index, so a kind that
            // drops an axis still labels the right ones.
            graphics.drawString(this.font, Ui.text("tower.axis." + "xyz".charAt(axes[i])),
                    RANGE_FIELD_X - 1 + i * RANGE_STEP, rangeLabelY, Ui.MUTED, false);
        }
        var at = Ui.text("tower.at_most", rangeLimit());
        graphics.drawString(this.font, at, CONTENT_X + CONTENT_WIDTH - this.font.width(at),
                rangeLabelY, Ui.MUTED, false);

        // The speed: the label, the unit after the field, and the limit against the wall.
        graphics.drawString(this.font, speedLabel(), CONTENT_X, SPEED_Y + 2, Ui.TEXT, false);
        int unitX = CONTENT_X + SPEED_FIELD_X + SPEED_FIELD_WIDTH + 6;
        graphics.drawString(this.font, speedUnit(), unitX, SPEED_Y + 2, Ui.MUTED, false);
        var max = Ui.text("tower.at_most", Format.amount(speedLimit()));
        graphics.drawString(this.font, max, CONTENT_X + CONTENT_WIDTH - this.font.width(max),
                SPEED_Y + 2, Ui.MUTED, false);

        // The kind's own labels, with the mouse relative to the panel.
        renderContent(graphics, mouseX - this.leftPos, mouseY - this.topPos);
    }

    /** The kind's own panel items: its labels, its bars and its state. */
    abstract void renderContent(GuiGraphics graphics, int mouseX, int mouseY);

    /** Draws a dark bar with a colored fill for a share of 0..1. */
    static void bar(GuiGraphics graphics, int x, int y, int width, int height, float fill, int color) {
        graphics.fill(x, y, x + width, y + height, TRACK);
        // The share is clamped to 0..1 so the fill never runs past the track or backwards. With
        // width 50 and fill 0.5 it covers 25 pixels.
        graphics.fill(x, y, x + Math.round(width * Math.clamp(fill, 0, 1)), y + height, color);
    }

    /** The upgrade's name, for a label. */
    static MutableComponent upgradeName(TowerUpgrade upgrade) {
        return Ui.text("tower.upgrade." + upgrade.key());
    }
}
