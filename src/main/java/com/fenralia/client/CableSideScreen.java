/*
 * Shows and edits one cable face's settings on the client. The tab strip picks a resource, and the
 * content area then shows one of these: the pull page (a filter list with interval and amount
 * rows), the receive page (a rule list with a priority row), the face slot page, the connection
 * page, or an entry editor that takes over the whole area. Settings changes go to the server as
 * CableSideEditPayload or CableSideEntryPayload, and the widgets read the menu's synced settings
 * back. containerTick rebuilds the widgets when the page or the shape of the schedule changes
 * under them. A few flags decide which widgets exist: editor, slotsShown, connectionShown, and the
 * editor's own view flags. Every switch between them calls finishTyping and then rebuildWidgets,
 * so typed text is committed before init clears and rebuilds everything. The open tab and
 * slot-page flag are remembered per dimension, position and side when the screen is removed, and
 * recalled on opening except inside a PadMenu.
 */
package com.fenralia.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.fenralia.cable.CableSideEditPayload;
import com.fenralia.cable.CableSideEntryPayload;
import com.fenralia.cable.CableSideMenu;
import com.fenralia.cable.CableType;
import com.fenralia.cable.CableUpgrade;
import com.fenralia.cable.Candidate;
import com.fenralia.cable.ContentId;
import com.fenralia.cable.Distribution;
import com.fenralia.cable.ListEntry;
import com.fenralia.cable.MekanismChemicalTransfer;
import com.fenralia.cable.Resource;
import com.fenralia.cable.ResourceSettings;
import com.fenralia.cable.ResourceTransfer;
import com.fenralia.cable.Schedule;
import com.fenralia.cable.SlotSet;
import com.fenralia.client.ui.Format;
import com.fenralia.client.ui.HasTooltip;
import com.fenralia.client.ui.Icon;
import com.fenralia.client.ui.ModScreen;
import com.fenralia.client.ui.NumberField;
import com.fenralia.client.ui.ScrollList;
import com.fenralia.client.ui.SlotField;
import com.fenralia.client.ui.SyncedField;
import com.fenralia.client.ui.TextArea;
import com.fenralia.client.ui.Ui;
import com.fenralia.client.ui.UiButton;
import com.fenralia.client.ui.UiField;
import com.fenralia.wireless.Pad;
import com.fenralia.wireless.PadMenu;
import com.fenralia.wireless.PadTarget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/// The screen of one cable face - a tab per resource along the right edge, and for the selected one its pull filter or receive rules with their settings
public class CableSideScreen extends ModScreen<CableSideMenu> {
    /**
     * Tab sprites. The plain and hovered ones are drawn for unselected tabs before the panel, so
     * the panel hides their overlap. The selected one is drawn after the panel, over its edge.
     */
    private static final ResourceLocation TAB = Ui.sprite("tab/tab");
    private static final ResourceLocation TAB_HOVER = Ui.sprite("tab/tab_hover");
    private static final ResourceLocation TAB_SELECTED = Ui.sprite("tab/tab_selected");
    /**
     * Icon sprites. ALLOW and DENY mark whitelist and blacklist rows. BLOCKED marks a resource the
     * faced block does not support, both on its tab and across the content area. CLEAR is the
     * clear-list tool.
     */
    static final ResourceLocation ADD = Ui.sprite("icon/add");
    static final ResourceLocation ALLOW = Ui.sprite("icon/allow");
    static final ResourceLocation BLOCKED = Ui.sprite("icon/blocked");
    static final ResourceLocation CLEAR = Ui.sprite("icon/clear");
    private static final ResourceLocation DENY = Ui.sprite("icon/deny");
    static final ResourceLocation HELP = Ui.sprite("icon/help");
    /**
     * PER_PULL and SPEED are the icons in front of the amount and interval rows. UPGRADE_HINT
     * fills the upgrade slot while it is empty.
     */
    private static final ResourceLocation PER_PULL = Ui.sprite("icon/per_pull");
    private static final ResourceLocation SPEED = Ui.sprite("icon/speed");
    private static final ResourceLocation UPGRADE_HINT = Ui.sprite("icon/upgrade_slot");

    // the content area inside the panel
    private static final int CONTENT_X = 7;
    /**
     * With CONTENT_X this puts the content's right edge at 7 + 162 = 169. The help button's 14
     * pixels and the dividers are measured from these two values.
     */
    private static final int CONTENT_WIDTH = 162;
    private static final int TITLE_BUTTON_Y = 3;
    private static final int TITLE_DIVIDER_Y = 16;
    /**
     * Top of the list. The pull list of 6 rows is 6 * 16 + 2 = 98 pixels tall and ends at 117,
     * just above the settings divider at 118. The receive list of 7 rows ends at 133, above the
     * receive divider at 135.
     */
    private static final int LIST_Y = 19;
    /// the height of one list row
    static final int ROW_HEIGHT = 16;
    private static final int PULL_ROWS = 6;
    private static final int RECEIVE_ROWS = 7;

    // the rows below the list
    private static final int RECEIVE_DIVIDER_Y = 135;
    /**
     * The priority row's 12-pixel field runs from 137 to 149, which is CONTENT_BOTTOM. So the
     * receive page's rows end exactly at the content bottom.
     */
    private static final int PRIORITY_Y = 137;
    private static final int SETTINGS_DIVIDER_Y = 118;
    private static final int SPEED_Y = 121;
    /**
     * The amount row sits PER_PULL_Y - SPEED_Y = 15 pixels below the speed row. Energy is the
     * exception: its single row takes the speed row's place, see amountRowY.
     */
    private static final int PER_PULL_Y = 136;
    private static final int SETTING_HEIGHT = 12;
    private static final int CONTENT_BOTTOM = 149;

    /**
     * Columns inside a settings row, relative to the layout's left edge. The icon is at 1, the
     * caption at LABEL_X, the number field from FIELD_X for FIELD_WIDTH pixels, and the unit text
     * at UNIT_X.
     */
    private static final int LABEL_X = 19;
    private static final int FIELD_X = 61;
    private static final int FIELD_WIDTH = 50;
    private static final int UNIT_X = 114;
    private static final int STEP_WIDTH = 10;
    /**
     * The minus button is STEP_WIDTH wide and the plus button starts one pixel after it. Together
     * they span 10 + 1 + 10 = 21 pixels, ending at the layout's right edge.
     */
    private static final int STEP_RIGHT = 21;
    /**
     * Positions inside one list row: the whitelist/blacklist mark, where the name starts, and how
     * far the remove cross sits from the row's right edge.
     */
    private static final int MARK_X = 19;
    private static final int NAME_X = 30;
    private static final int REMOVE_RIGHT = 12;

    private static final int TAB_WIDTH = 26;
    private static final int TAB_HEIGHT = 24;
    private static final int TAB_OVERLAP = 4;
    /**
     * Tabs are 24 pixels tall but 25 apart, so a one-pixel gap separates them and tabAt finds no
     * tab there. Each tab reaches TAB_OVERLAP pixels into the panel.
     */
    private static final int TAB_SPACING = 25;

    /**
     * Tool buttons are 20-pixel squares with a 2-pixel gap between them. UPGRADE_SPACE pushes the
     * column below the upgrade slot when the menu has one.
     */
    private static final int TOOL_SIZE = 20;
    private static final int UPGRADE_SPACE = 22;
    /**
     * Colour of the unfilled part of the pull progress bar.
     */
    private static final int PROGRESS_TRACK = 0xFF14171A;
    /// the longest data text a tooltip shows before it is cut off
    private static final int MAX_SHOWN_LENGTH = 300;
    /// ticks to wait for an added entry to arrive before giving up on scrolling to it
    private static final int ADD_WAIT = 20;
    /// where slot fields start in their row
    static final int SLOT_FIELD_X = 50;
    /**
     * Vertical distance between face slot rows, used both when the fields are built and when their
     * captions are drawn.
     */
    private static final int SLOT_ROW = 16;

    /**
     * Offset below the layout top where the slot and connection pages start, leaving the first
     * line for their header. CONNECTION_ROW is the step between connection rows.
     */
    private static final int FACE_SLOTS_Y = 14;
    static final int CONNECTION_ROW = 15;

    // a 2x2 grid of slots
    private static final Icon SLOTS_ICON = (graphics, x, y) -> {
        // Index 0..3 maps to column index % 2 and row index / 2, giving square offsets of 2 and 9.
        // For example, index 3 sits at (x + 9, y + 9).
        for (int index = 0; index < 4; index++) {
            int squareX = x + 2 + (index % 2) * 7;
            int squareY = y + 2 + (index / 2) * 7;
            // Each 6-pixel square gets three fills, each starting one pixel further in at the
            // top-left. The first colour stays as a top and left edge, and the second as a bottom
            // and right edge around the third.
            graphics.fill(squareX, squareY, squareX + 6, squareY + 6, 0xFF373737);
            graphics.fill(squareX + 1, squareY + 1, squareX + 6, squareY + 6, 0xFFFFFFFF);
            graphics.fill(squareX + 1, squareY + 1, squareX + 5, squareY + 5, 0xFF8B8B8B);
        }
    };

    /**
     * A content area in panel coordinates: left edge, width, and the top and bottom of the rows.
     * right() adds the width to x, so CABLE_LAYOUT ends at 7 + 162 = 169.
     */
    record Layout(int x, int width, int top, int bottom) {
        int right() {
            return x + width;
        }
    }

    private static final Layout CABLE_LAYOUT = new Layout(CONTENT_X, CONTENT_WIDTH, LIST_Y, CONTENT_BOTTOM);

    /**
     * The menu's resources in tab order. The constructor opens on getFirst, so the menu must
     * supply at least one tab.
     */
    final List<Resource> tabs;
    /**
     * The tool buttons of the current build, in the order added. Their count fixes where the next
     * one goes, and hasClickedOutside tests them so a click on one is not a click outside the
     * screen.
     */
    private final List<UiButton> tools = new ArrayList<>();
    /**
     * Every text field of the current build, the editor's included. typingField and finishTyping
     * search it, and containerTick refreshes the synced ones from it.
     */
    final List<UiField> fields = new ArrayList<>();
    /// the suggestion catalogs per resource, split into tags and plain ids - built once and searched keystroke by keystroke
    private static final Map<Resource, Map<Boolean, List<Suggestion>>> CATALOGS = new EnumMap<>(Resource.class);
    /// whether the faced block takes a content - asked once per content while the widgets stand
    private final Map<ContentId, Optional<Boolean>> takes = new HashMap<>();

    /**
     * The resource whose tab is open. settings(), page() and entries() all go through it, so
     * changing it changes what every row reads.
     */
    Resource selected;
    /**
     * Null on pages without a list; containerTick, removeX and dropAreas check for that.
     */
    @Nullable ScrollList list;
    /**
     * Null on pages without a list. When present, containerTick enables it only while the list has
     * room.
     */
    @Nullable private UiButton addButton;
    /// the list size before the last add - once the list grows it scrolls to the new row
    private int sizeBeforeAdd = -1;
    /**
     * Ticks left to wait for an added entry to show up. It is only counted down while
     * sizeBeforeAdd is 0 or more.
     */
    private int addWait;
    /**
     * The page the current widgets were built for. containerTick compares it with the menu's page
     * to notice a switch under the open widgets.
     */
    private CableSideMenu.Page shownPage = CableSideMenu.Page.DISABLED;

    /**
     * Takes the tabs from the menu and opens on the first. It then switches to a remembered tab if
     * this face was last left on one that is still offered. The remembered slot-page flag is
     * restored only together with that tab.
     */
    public CableSideScreen(final CableSideMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
        this.tabs = menu.tabs();
        this.selected = this.tabs.getFirst();
        this.imageHeight = 234;

        // reopening the same cable face brings back the tab last open there
        final CablePlace place = menu instanceof PadMenu ? null : ScreenMemory.recall(cableFace(), CablePlace.class);
        // The contains check ignores a remembered tab the current menu no longer offers, so an
        // outdated memory cannot select a missing resource.
        if (place != null && this.tabs.contains(place.selected())) {
            this.selected = place.selected();
            this.slotsShown = place.slots();
        }
    }

    /**
     * Whether the face slot page or the connection page replaces the list. selectTab clears both,
     * and only slotsShown is remembered per face.
     */
    private boolean slotsShown;
    private boolean connectionShown;

    /// the area the content is laid out in
    Layout layout() {
        return CABLE_LAYOUT;
    }

    @Override
    protected void init() {
        // Each rebuild starts from scratch. Widget lists, cached acceptance answers, the list and
        // add button, the slot lookup and the connection flag are all reset before the help button
        // and page widgets are added again.
        super.init();
        this.tools.clear();
        this.fields.clear();
        this.takes.clear();
        this.list = null;
        this.addButton = null;
        this.ownSlotsKnown = false;
        this.connectionBuilt = false;
        this.sizeBeforeAdd = -1;
        // shownPage is taken from the page at build time, so containerTick can tell when the
        // menu's page no longer matches these widgets.
        this.shownPage = page();
        addHelpButton();
        initContent();
    }

    void addHelpButton() {
        // The help button sits at the right end of the title row, 14 pixels wide and ending at the
        // content's right edge, 155 to 169 in panel coordinates.
        this.addRenderableWidget(UiButton.icon(this.leftPos + CONTENT_X + CONTENT_WIDTH - 14, this.topPos + TITLE_BUTTON_Y, 14, 12, () -> Icon.sprite(HELP, 10, 12), () -> List.of(Ui.text("help"), Ui.hint(Ui.text("help.hint"))), this::openHelp));
    }

    /// the widgets for the open tab and page
    void initContent() {
        // A resource the faced block does not support gets no widgets at all; renderContentBg
        // draws the blocked icon and message in their place.
        if (!menu.supports(this.selected)) return;
        // Checked in priority order. An open editor hides everything else. Then come the slot page
        // (only while the settings have slots), the connection page, and finally the plain pull or
        // receive page. A receive page for a resource that is not filterable adds nothing here.
        if (this.editor != null) {
            this.editor.init();
        } else if (this.slotsShown && settings().hasSlots()) {
            initFaceSlots();
        } else if (this.connectionShown) {
            initConnection();
        } else if (page() == CableSideMenu.Page.PULL) {
            initPullSettings();
        } else if (page() == CableSideMenu.Page.RECEIVE && this.selected.filterable()) {
            addTool(() -> Icon.sprite(CLEAR, 16, 16), () -> List.of(Ui.text("clear_rules"), Ui.hint(Ui.text("clear.hint"))), () -> askToClear(CableSideMenu.Edit.CLEAR_RULES, "clear.confirm.rules"));
            addSlotsTool();
            addConnectionTool();
            addList(RECEIVE_ROWS);
            // A typed priority is limited to MIN_PRIORITY..MAX_PRIORITY by the limit function. The
            // step buttons send STEP_PRIORITY with ±1, or ±10 while shift is held.
            addNumberRow(PRIORITY_Y, () -> settings().priority(), value -> Math.clamp(value, ResourceSettings.MIN_PRIORITY, ResourceSettings.MAX_PRIORITY), CableSideMenu.Edit.SET_PRIORITY, steps -> edit(CableSideMenu.Edit.STEP_PRIORITY, 0, steps), this::priorityTooltip).signed();
        }
    }

    private void initPullSettings() {
        // Filterable resources get the clear and slots tools and the filter list. Every pull page
        // gets the connection tool and the setting rows, so an unfilterable resource shows only
        // those.
        if (this.selected.filterable()) {
            addTool(() -> Icon.sprite(CLEAR, 16, 16), () -> List.of(Ui.text("clear_filter"), Ui.hint(Ui.text("clear.hint"))), () -> askToClear(CableSideMenu.Edit.CLEAR_FILTER, "clear.confirm.filter"));
            addSlotsTool();
        }
        addConnectionTool();
        if (this.selected.filterable()) addList(PULL_ROWS);
        addSpeedRows();
    }

    /// the tool that opens the face's slot page - only where the settings have slots
    private void addSlotsTool() {
        // Offered only when the settings have slots. Opening the page commits any typed field
        // first, since the rebuild would otherwise drop its text.
        if (settings().hasSlots()) addTool(() -> SLOTS_ICON, this::slotsToolTooltip, () -> {
            finishTyping();
            this.slotsShown = true;
            rebuildWidgets();
        });
    }

    private List<Component> slotsToolTooltip() {
        // Lists each face slot row with its current synced set: grey when it accepts any slot,
        // aqua when it is restricted.
        final List<Component> lines = new ArrayList<>();
        lines.add(Ui.text("slots.title"));
        lines.add(Ui.hint(Ui.text("slots.tool.hint")));
        for (final SlotRow row : faceSlotRows()) {
            final SlotSet slots = row.synced().get();
            lines.add(Ui.text("slots.now", Ui.text("slots." + row.key()), slots.any() ? Ui.text("slots.any") : Component.literal(slots.text())).withStyle(slots.any() ? ChatFormatting.GRAY : ChatFormatting.AQUA));
        }
        lines.add(Ui.action(Ui.text("slots.tool.click")));
        return lines;
    }

    /// the face's slot rows with a Done that returns to the list
    private void initFaceSlots() {
        // The Done button is at least 30 pixels wide, or the caption width plus 10, right-aligned
        // and one pixel above the layout top so it sits on the header line.
        addFaceSlotRows(layout().top() + FACE_SLOTS_Y);
        final Component done = Ui.text("slots.done");
        final int width = Math.max(30, this.font.width(done) + 10);
        this.addRenderableWidget(UiButton.text(this.leftPos + layout().right() - width, this.topPos + layout().top() - 1, width, 12, () -> done, List::of, this::closeFaceSlots));
    }

    private void closeFaceSlots() {
        // Typed slot text is committed before the rebuild throws the fields away.
        finishTyping();
        this.slotsShown = false;
        rebuildWidgets();
    }

    private void addConnectionTool() {
        // Added on every pull page and on filterable receive pages, unlike the slots tool, which
        // needs slot-capable settings.
        addTool(() -> Icon.item(Items.CLOCK), this::connectionToolTooltip, () -> {
            finishTyping();
            this.connectionShown = true;
            rebuildWidgets();
        });
    }

    private List<Component> connectionToolTooltip() {
        final List<Component> lines = new ArrayList<>();
        lines.add(Ui.text("connection.title"));
        lines.add(Ui.hint(Ui.text(receiving() ? "connection.tool.hint.receive" : "connection.tool.hint.send")));
        // The distribution line appears only where the connection page will have a distribution
        // row, using the same test as connectionRows.
        if (settings().distributes() && !receiving()) lines.add(Ui.text("connection.now.distribution", Ui.text("distribution." + settings().distribution().key())).withStyle(ChatFormatting.AQUA));
        lines.add(Ui.text("connection.now.schedule", scheduleText()).withStyle(ChatFormatting.AQUA));
        lines.add(Ui.action(Ui.text("connection.tool.click")));
        return lines;
    }

    private void initConnection() {
        // Same header button as the slot page, but its action clears connectionShown instead of
        // slotsShown.
        addConnectionRows(layout().top() + FACE_SLOTS_Y);
        final Component done = Ui.text("slots.done");
        final int width = Math.max(30, this.font.width(done) + 10);
        this.addRenderableWidget(UiButton.text(this.leftPos + layout().right() - width, this.topPos + layout().top() - 1, width, 12, () -> done, List::of, () -> {
            finishTyping();
            this.connectionShown = false;
            rebuildWidgets();
        }));
    }

    /// the connection page's rows - distribution only where the settings distribute and the face sends
    enum ConnectionRow { DISTRIBUTION, SCHEDULE, FROM, TO }

    /**
     * Builds the rows in display order. For example, a sending face that distributes on the hours
     * schedule gets DISTRIBUTION, SCHEDULE, FROM, TO, while a receiving face on any other schedule
     * gets SCHEDULE alone. addConnectionRows and drawConnectionRows both walk this list, which
     * keeps widgets and captions aligned.
     */
    List<ConnectionRow> connectionRows() {
        final List<ConnectionRow> rows = new ArrayList<>();
        if (settings().distributes() && !receiving()) rows.add(ConnectionRow.DISTRIBUTION);
        rows.add(ConnectionRow.SCHEDULE);
        if (settings().schedule() == Schedule.HOURS) {
            rows.add(ConnectionRow.FROM);
            rows.add(ConnectionRow.TO);
        }
        return rows;
    }

    /// whether the connection rows are built, and whether with the hour rows - a schedule change rebuilds them
    private boolean connectionBuilt;
    private boolean builtHours;

    void addConnectionRows(final int y) {
        // These two flags record what was built. containerTick can then rebuild when the schedule
        // switches into or out of HOURS and the FROM and TO rows must appear or vanish.
        this.connectionBuilt = true;
        this.builtHours = settings().schedule() == Schedule.HOURS;
        int row = y;
        final int x = this.leftPos + layout().x();
        // the choice buttons line up behind the longest caption
        final int choiceX = choiceX();
        // Each choice button fills the space from choiceX to the layout's right edge.
        final int choiceWidth = layout().width() - choiceX;
        for (final ConnectionRow kind : connectionRows()) {
            final int top = this.topPos + row;
            switch (kind) {
                // The choice buttons only send a NEXT edit. Their captions read synced settings
                // each frame, so the new choice shows once the server's update arrives.
                case DISTRIBUTION -> addRenderableWidget(UiButton.text(x + choiceX, top, choiceWidth, 12, () -> Ui.text("distribution." + settings().distribution().key()), this::distributionTooltip, () -> edit(CableSideMenu.Edit.NEXT_DISTRIBUTION, 0, 0)));
                case SCHEDULE -> addRenderableWidget(UiButton.text(x + choiceX, top, choiceWidth, 12, this::scheduleText, this::scheduleTooltip, () -> edit(CableSideMenu.Edit.NEXT_SCHEDULE, 0, 0)));
                // Hour fields limit typed values to 0..23 and accept at most two characters. Their
                // step buttons send STEP_FROM or STEP_TO with ±1 or ±10.
                case FROM -> addNumberRow(row, () -> settings().from(), value -> Math.clamp(value, 0, 23), CableSideMenu.Edit.SET_FROM, steps -> edit(CableSideMenu.Edit.STEP_FROM, 0, steps), () -> hoursTooltip("schedule.from")).setMaxLength(2);
                case TO -> addNumberRow(row, () -> settings().to(), value -> Math.clamp(value, 0, 23), CableSideMenu.Edit.SET_TO, steps -> edit(CableSideMenu.Edit.STEP_TO, 0, steps), () -> hoursTooltip("schedule.to")).setMaxLength(2);
            }
            // Every row, button or field, advances by CONNECTION_ROW. drawConnectionRows uses the
            // same step, so captions line up with their widgets.
            row += CONNECTION_ROW;
        }
    }

    /// the column the choice buttons share - behind the longest caption, never left of the field column
    private int choiceX() {
        // Example: if the wider caption measures 50 pixels, the buttons start at max(61, 19 + 50 +
        // 6) = 75. With a 30-pixel caption they stay at the field column, 61.
        final int labels = Math.max(this.font.width(Ui.text("distribution")), this.font.width(Ui.text("schedule")));
        return Math.max(FIELD_X, LABEL_X + labels + 6);
    }

    /// the captions of the connection rows, then whether the schedule runs right now and where the priority is set
    void drawConnectionRows(final GuiGraphics graphics, final int y) {
        // Drawn in label coordinates relative to the panel, unlike addConnectionRows, which adds
        // leftPos and topPos. Both therefore take the same y.
        int row = y;
        final int x = layout().x();
        for (final ConnectionRow kind : connectionRows()) {
            switch (kind) {
                case DISTRIBUTION -> {
                    graphics.renderItem(new ItemStack(Items.HOPPER), x + 1, row - 2);
                    graphics.drawString(this.font, Ui.text("distribution"), x + LABEL_X, row + 2, Ui.TEXT, false);
                }
                case SCHEDULE -> {
                    graphics.renderItem(new ItemStack(Items.CLOCK), x + 1, row - 2);
                    graphics.drawString(this.font, Ui.text("schedule"), x + LABEL_X, row + 2, Ui.TEXT, false);
                }
                case FROM, TO -> {
                    // Hour captions are indented 6 pixels and muted, and the ":00" after the field
                    // shows that only whole hours are set.
                    graphics.drawString(this.font, Ui.text(kind == ConnectionRow.FROM ? "schedule.from" : "schedule.to"), x + LABEL_X + 6, row + 2, Ui.MUTED, false);
                    graphics.drawString(this.font, Component.literal(":00"), x + UNIT_X, row + 2, Ui.MUTED, false);
                }
            }
            row += CONNECTION_ROW;
        }
        // what the shown schedule brings about right now - nothing to say when it always runs
        if (this.minecraft != null && this.minecraft.level != null && settings().schedule() != Schedule.ALWAYS) {
            // active asks whether the schedule runs at the level's current time. The line sits
            // after the last row, and row moves down 12 so the priority note comes below it.
            final boolean active = settings().active(this.minecraft.level);
            graphics.drawString(this.font, Ui.text(active ? "schedule.now.on" : "schedule.now.off"), x + LABEL_X, row + 2, active ? Ui.ACCENT : Ui.MUTED, false);
            row += 12;
        }
        // The wrapped note about where priority is set shows only for sending faces that
        // distribute, never inside a PadMenu. Each wrapped line takes 10 pixels.
        if (!receiving() && settings().distributes() && !(menu instanceof PadMenu)) {
            for (final FormattedCharSequence line : this.font.split(Ui.text("connection.priority_where"), layout().width() - LABEL_X - 2)) {
                graphics.drawString(this.font, line, x + LABEL_X, row + 2, Ui.MUTED, false);
                row += 10;
            }
        }
    }

    private boolean showsPriorityRow() {
        // True only on the plain receive page of a supported, filterable resource with no editor,
        // slot page or connection page, and never in a PadMenu. hoveredTooltip, renderContentBg
        // and renderLabels all use it, so the caption, divider and tooltip appear together.
        return this.editor == null && !this.slotsShown && !this.connectionShown && page() == CableSideMenu.Page.RECEIVE && this.selected.filterable() && menu.supports(this.selected) && !(menu instanceof PadMenu);
    }

    /**
     * For HOURS the range is built from the synced from and to hours; for example, 7 and 19 give
     * 07:00 and 19:00. Every other schedule uses its key's own text.
     */
    Component scheduleText() {
        final ResourceSettings settings = settings();
        return settings.schedule() == Schedule.HOURS
                ? Ui.text("schedule.hours.range", hour(settings.from()), hour(settings.to()))
                : Ui.text("schedule." + settings.schedule().key());
    }

    private static String hour(final int hour) {
        // Locale.ROOT keeps the digits plain whatever the default locale is, and %02d pads single
        // digits with a zero.
        return String.format(Locale.ROOT, "%02d:00", hour);
    }

    private List<Component> distributionTooltip() {
        // Lists every distribution with its hint, the current one in aqua and the rest in grey.
        // copy() turns each line into a MutableComponent that withStyle can style.
        final Distribution now = settings().distribution();
        final List<Component> lines = new ArrayList<>();
        lines.add(Ui.text("distribution"));
        lines.add(Ui.hint(Ui.text("distribution.hint")));
        for (final Distribution kind : Distribution.values()) {
            final Component line = Ui.text("distribution.line", Ui.text("distribution." + kind.key()), Ui.text("distribution." + kind.key() + ".hint"));
            lines.add(kind == now ? line.copy().withStyle(ChatFormatting.AQUA) : line.copy().withStyle(ChatFormatting.GRAY));
        }
        lines.add(Ui.action(Ui.text("connection.click")));
        return lines;
    }

    private List<Component> priorityTooltip() {
        return List.of(Ui.text("priority"), Ui.hint(Ui.text("priority.hint", ResourceSettings.MIN_PRIORITY, ResourceSettings.MAX_PRIORITY)), Ui.action(Ui.text("step.shift")));
    }

    private List<Component> scheduleTooltip() {
        // Same layout as the distribution tooltip and the same line format, with the opening hint
        // worded for receiving or sending.
        final Schedule now = settings().schedule();
        final List<Component> lines = new ArrayList<>();
        lines.add(Ui.text("schedule"));
        lines.add(Ui.hint(Ui.text(receiving() ? "schedule.hint.receive" : "schedule.hint.send")));
        for (final Schedule schedule : Schedule.values()) {
            final Component line = Ui.text("distribution.line", Ui.text("schedule." + schedule.key()), Ui.text("schedule." + schedule.key() + ".hint"));
            lines.add(schedule == now ? line.copy().withStyle(ChatFormatting.AQUA) : line.copy().withStyle(ChatFormatting.GRAY));
        }
        lines.add(Ui.hint(Ui.text("schedule.overworld")));
        lines.add(Ui.action(Ui.text("connection.click")));
        return lines;
    }

    private List<Component> hoursTooltip(final String key) {
        return List.of(Ui.text(key), Ui.hint(Ui.text("schedule.hours.hint")), Ui.action(Ui.text("step.shift")));
    }

    /// whether the connection rows show under the settings - here they have a page of their own
    boolean showsConnectionRows() {
        return false;
    }

    /**
     * y for connection rows placed under the settings: amountRowY + 15 + 6, e.g. 136 + 21 = 157
     * for a non-energy pull page. renderLabels draws there only when showsConnectionRows is true,
     * which it is not here.
     */
    int connectionRowsY() {
        return amountRowY() + CONNECTION_ROW + 6;
    }

    /// the speed and amount rows under the filter - energy has no interval to set
    void addSpeedRows() {
        // The interval's lower bound comes from the installed upgrade, so a better tier allows
        // shorter waits; the upper bound is MAX_INTERVAL. The amount runs from 1 up to the
        // upgrade's capacity for the selected resource.
        if (this.selected != Resource.ENERGY) addSettingRow(speedRowY(), () -> settings().interval(menu.upgrade()), ticks -> Math.clamp(ticks, menu.upgrade().minInterval(), ResourceSettings.MAX_INTERVAL), CableSideMenu.Edit.SET_INTERVAL, CableSideMenu.Edit.STEP_INTERVAL, this::speedStepTooltip, this::speedTooltip);
        addSettingRow(amountRowY(), () -> settings().amount(menu.upgrade()), value -> Math.clamp(value, 1, menu.upgrade().capacity(this.selected)), CableSideMenu.Edit.SET_AMOUNT, CableSideMenu.Edit.STEP_AMOUNT, this::amountStepTooltip, this::perPullTooltip);
    }

    int speedRowY() {
        return SPEED_Y;
    }

    int amountRowY() {
        // Energy's amount row takes the speed row's place at 121. Every other resource has it at
        // 121 + 136 - 121 = 136.
        return this.selected == Resource.ENERGY ? speedRowY() : speedRowY() + PER_PULL_Y - SPEED_Y;
    }

    boolean showsSpeedRows() {
        // hoveredTooltip and renderLabels check this before treating the interval and amount rows
        // as present on the page.
        return this.editor == null && !this.slotsShown && !this.connectionShown && page() == CableSideMenu.Page.PULL && menu.supports(this.selected);
    }

    // the tools stack down the left edge, below the upgrade slot when there is one
    UiButton addTool(final Supplier<Icon> icon, final Supplier<List<Component>> tooltip, final Runnable action) {
        // Example: with an upgrade slot and two tools already added, the next one sits at topPos +
        // 6 + 22 + 2 * 22 = topPos + 72. Tools hang off the panel's left side at leftPos - 22.
        final int y = this.topPos + 6 + (menu.upgradeSlot() != null ? UPGRADE_SPACE : 0) + (this.tools.size() * (TOOL_SIZE + 2));
        final UiButton tool = this.addRenderableWidget(UiButton.icon(this.leftPos - TOOL_SIZE - 2, y, TOOL_SIZE, TOOL_SIZE, icon, tooltip, action));
        this.tools.add(tool);
        return tool;
    }

    void addList(final int rows) {
        // The add button opens a new editor at index -1, preloaded with the carried stack's
        // content and data when that stack maps to the selected resource. The list is rows * 16 +
        // 2 pixels tall.
        this.addButton = this.addRenderableWidget(UiButton.icon(this.leftPos + addButtonX(), this.topPos + addButtonY(), 14, 12, () -> Icon.sprite(ADD, 12, 12), this::addTooltip, () -> openEditor(-1, heldEntry(), heldData())));
        this.list = this.addRenderableWidget(new ScrollList(this.leftPos + layout().x(), this.topPos + layout().top(), layout().width(), rows * ROW_HEIGHT + 2, ROW_HEIGHT, new EntryRows(), this::emptyText, this::finishTyping));
    }

    /// the add button sits in the title row
    int addButtonX() {
        // 139 plus the button's 14 pixels ends at 153, leaving a gap before the help button, which
        // starts at 7 + 162 - 14 = 155.
        return 139;
    }

    int addButtonY() {
        return TITLE_BUTTON_Y;
    }

    /**
     * Builds a number field with minus and plus buttons. Typing sends the set edit with the value
     * the field reports, and the buttons pass -steps() or steps() to the given step callback. One
     * tooltip serves all three widgets, and the field is returned so callers can adjust it.
     */
    private NumberField addNumberRow(final int y, final IntSupplier value, final IntUnaryOperator limit, final CableSideMenu.Edit set, final IntConsumer step, final Supplier<List<Component>> tooltip) {
        final int x = this.leftPos + layout().x();
        final int stepX = this.leftPos + layout().right() - STEP_RIGHT;
        final NumberField field = this.addRenderableWidget(new NumberField(this.font, x + FIELD_X, this.topPos + y, FIELD_WIDTH, SETTING_HEIGHT, value, limit, typed -> edit(set, 0, typed), tooltip));
        this.fields.add(field);
        this.addRenderableWidget(UiButton.text(stepX, this.topPos + y, STEP_WIDTH, SETTING_HEIGHT, () -> Component.literal("-"), tooltip, () -> step.accept(-steps())));
        this.addRenderableWidget(UiButton.text(stepX + STEP_WIDTH + 1, this.topPos + y, STEP_WIDTH, SETTING_HEIGHT, () -> Component.literal("+"), tooltip, () -> step.accept(steps())));
        return field;
    }

    /**
     * Like addNumberRow, except the buttons send the step edit directly. The field shows the row
     * tooltip, while the two buttons show the step tooltip.
     */
    private void addSettingRow(final int y, final IntSupplier value, final IntUnaryOperator limit, final CableSideMenu.Edit set, final CableSideMenu.Edit step, final Supplier<List<Component>> tooltip, final Supplier<List<Component>> rowTooltip) {
        final int x = this.leftPos + layout().x();
        final int stepX = this.leftPos + layout().right() - STEP_RIGHT;
        this.fields.add(this.addRenderableWidget(new NumberField(this.font, x + FIELD_X, this.topPos + y, FIELD_WIDTH, SETTING_HEIGHT, value, limit, typed -> edit(set, 0, typed), rowTooltip)));
        this.addRenderableWidget(UiButton.text(stepX, this.topPos + y, STEP_WIDTH, SETTING_HEIGHT, () -> Component.literal("-"), tooltip, () -> edit(step, 0, -steps())));
        this.addRenderableWidget(UiButton.text(stepX + STEP_WIDTH + 1, this.topPos + y, STEP_WIDTH, SETTING_HEIGHT, () -> Component.literal("+"), tooltip, () -> edit(step, 0, steps())));
    }
    /**
     * An empty list asks nothing. Otherwise typing is committed and a confirmation naming the
     * entry count is shown; the clear edit is sent only from its confirm action.
     */
    void askToClear(final CableSideMenu.Edit clear, final String question) {
        if (entries().isEmpty()) return;
        finishTyping();
        ask(Ui.text(question, entries().size()), Ui.text("clear.confirm.button"), () -> edit(clear));
    }

    /**
     * Read from the menu's synced settings on every call, so values follow server updates without
     * a local copy.
     */
    ResourceSettings settings() {
        return menu.syncedSettings().of(this.selected);
    }

    CableSideMenu.Page page() {
        return menu.page(this.selected);
    }

    boolean receiving() {
        return page() == CableSideMenu.Page.RECEIVE;
    }

    /**
     * The receive page lists rules and the pull page the filter, both from the selected resource's
     * settings.
     */
    List<ListEntry> entries() {
        return receiving() ? settings().rules() : settings().filter();
    }
    void edit(final CableSideMenu.Edit edit) {
        edit(edit, 0, 0);
    }

    /**
     * Each plain edit is one payload carrying the container id, tab resource, edit kind, index and
     * value. The entry slot is null, since only removals carry one.
     */
    private void edit(final CableSideMenu.Edit edit, final int index, final int value) {
        PacketDistributor.sendToServer(new CableSideEditPayload(menu.containerId, this.selected, edit, index, value, null));
    }

    /**
     * Sends the index together with the entry as it was shown, and picks the rule or filter
     * removal by the open page.
     */
    private void remove(final int index, final ListEntry shown) {
        PacketDistributor.sendToServer(new CableSideEditPayload(menu.containerId, this.selected, receiving() ? CableSideMenu.Edit.REMOVE_RULE : CableSideMenu.Edit.REMOVE_FILTER, index, 0, shown));
    }

    private void putEntry(final int index, final ListEntry entry, @Nullable final ListEntry replacing) {
        // index is the editor's, -1 for a new entry. replacing is the entry as it was before
        // editing, or null. The page travels along so the entry lands in the rules or the filter.
        PacketDistributor.sendToServer(new CableSideEntryPayload(menu.containerId, this.selected, page(), index, entry, replacing));
    }

    private static int steps() {
        // Shift multiplies a step by ten: a click sends ±10 instead of ±1.
        return hasShiftDown() ? 10 : 1;
    }

    /// whether the faced block takes the content - cached per content, empty when no transfer can tell
    private Optional<Boolean> faceTakes(final ContentId content) {
        // Asks each transfer of the cable type that handles the selected resource. One that says
        // true ends the search with true. One that says false makes the answer false unless a
        // later one says true. If all answer null, or none handles the resource, the result is
        // empty, and so it is with no level or where seesBlock is false.
        return this.takes.computeIfAbsent(content, key -> {
            if (this.minecraft != null && this.minecraft.level != null && seesBlock()) {
                Boolean result = null;
                for (final ResourceTransfer<?> transfer : menu.cableType().transfers()) {
                    if (transfer.resource() != this.selected) continue;
                    final Boolean accepts = transfer.accepts(this.minecraft.level, menu.facedPos(), menu.facedSide(), key);
                    if (Boolean.TRUE.equals(accepts)) return Optional.of(true);
                    if (accepts != null) result = false;
                }
                return Optional.ofNullable(result);
            }
            return Optional.empty();
        });
    }

    /// a receive rule for a content the faced block does not take
    private boolean refused(final ListEntry entry) {
        // Only receive whitelist rules can be refused, and only when the face is known not to take
        // the content; an unknown answer counts as accepted.
        return receiving() && !entry.blacklist() && faceTakes(entry.content()).map(ok -> !ok).orElse(false);
    }

    @Nullable
    private Component otherTab(@Nullable final ContentId elsewhere, final Resource tab) {
        // Returns null for a null content, so callers can pass a parse result straight in and go
        // on to the next tab when nothing parsed.
        return elsewhere == null ? null : Ui.text("editor.wrong_tab", ContentIcons.name(elsewhere), Component.translatable(tab.tabKey()));
    }

    @Nullable
    private UiField typingField() {
        for (var field : this.fields) {
            if (field.canConsumeInput()) return field;
        }
        return null;
    }

    /**
     * Each focused field loses focus; synced fields then commit their text, and the editor commits
     * an in-place number edit. Called before every rebuild and page switch, so typed text reaches
     * the server or the editor draft first.
     */
    void finishTyping() {
        for (var field : this.fields) {
            if (field.isFocused()) {
                setFocused(null);
                if (field instanceof SyncedField synced) synced.commit();
            }
        }
        if (this.editor != null) this.editor.commitLineEdit();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A page switch drops the editor and its unsaved draft, since the draft was meant for the
        // other list.
        if (page() != this.shownPage) {
            // the page changed - the open editor belongs to the old one
            this.editor = null;
            rebuildWidgets();
        } else if (this.connectionBuilt && this.builtHours != (settings().schedule() == Schedule.HOURS)) {
            // the hour rows come and go with the hours schedule
            finishTyping();
            rebuildWidgets();
        }
        for (var field : this.fields) {
            if (field instanceof SyncedField synced) synced.refresh();
        }
        // The add button is disabled once the list holds MAX_ENTRIES entries.
        if (this.addButton != null) this.addButton.active = entries().size() < ResourceSettings.MAX_ENTRIES;
        if (this.editor != null) this.editor.tick();
        // an add shows as the list growing - then scroll to the new row, or give up after a while
        if (this.sizeBeforeAdd >= 0 && this.list != null) {
            if (entries().size() > this.sizeBeforeAdd) {
                this.list.scrollToEnd();
                this.sizeBeforeAdd = -1;
            } else {
                // The wait counts down from addWait each tick. If it reaches zero without the list
                // growing, sizeBeforeAdd goes back to -1 and nothing scrolls.
                if (--this.addWait <= 0) this.sizeBeforeAdd = -1;
            }
        }
    }

    /// the carried stack as an entry of the selected resource
    @Nullable ListEntry heldEntry() {
        // An empty carried stack, or one the selected resource cannot turn into a content, gives
        // null.
        final ItemStack carried = menu.getCarried();
        final ContentId content = carried.isEmpty() ? null : this.selected.contentOf(carried);
        return content == null ? null : ListEntry.of(content);
    }

    @Nullable CompoundTag heldData() {
        // The data the carried stack would add as a filter, by the same rules as dataOf.
        return dataOf(menu.getCarried());
    }

    /// the component data a stack brings along as a filter - null when it has none
    @Nullable private CompoundTag dataOf(final ItemStack stack) {
        // Chemicals never carry data. Items encode their own components, and a fluid container
        // encodes the components of the fluid it holds, or gives null when it holds none. An empty
        // encoding also gives null, so a plain stack adds no filter.
        if (stack.isEmpty() || this.minecraft == null || this.minecraft.level == null) return null;
        final ContentId content = this.selected.contentOf(stack);
        if (content == null || content.kind() == ContentId.Kind.CHEMICAL) return null;
        final CompoundTag data = content.kind() == ContentId.Kind.ITEM
                ? Candidate.encode(stack.getComponents(), this.minecraft.level.registryAccess())
                : FluidUtil.getFluidContained(stack).map(fluid -> Candidate.encode(fluid.getComponents(), this.minecraft.level.registryAccess())).orElse(null);
        return data == null || data.isEmpty() ? null : data;
    }

    /// the entry a dragged ingredient makes on this tab
    @Nullable public ListEntry entryFor(final Object ingredient) {
        // Item stacks convert through the resource, non-empty fluid stacks become fluid contents,
        // and anything else is tried as a Mekanism chemical when that mod is present. The final
        // accepts check rejects contents that belong to another resource.
        if (!this.selected.filterable() || !menu.supports(this.selected)) return null;
        ContentId content = null;
        if (ingredient instanceof ItemStack stack) {
            content = this.selected.contentOf(stack);
        } else if (ingredient instanceof FluidStack fluid && !fluid.isEmpty()) {
            content = ContentId.fluid(fluid);
        } else if (CableType.hasMekanism()) {
            content = MekanismChemicalTransfer.chemicalOf(ingredient);
        }
        return content == null || !this.selected.accepts(content) ? null : ListEntry.of(content);
    }

    /// the component data a dragged ingredient brings along
    @Nullable public CompoundTag dataFor(final Object ingredient) {
        // Items go through dataOf. A fluid stack encodes its own components directly, with an
        // empty encoding read as no data. Other ingredients bring none.
        if (ingredient instanceof ItemStack stack) return dataOf(stack);
        if (ingredient instanceof FluidStack fluid && this.minecraft != null && this.minecraft.level != null) {
            final CompoundTag data = Candidate.encode(fluid.getComponents(), this.minecraft.level.registryAccess());
            return data.isEmpty() ? null : data;
        }
        return null;
    }

    /// where a dragged ingredient may be dropped - the editor's slot, or the list and its add button
    public List<Rect2i> dropAreas() {
        // Nothing takes a drop while help or another cover is open, on an unsupported or
        // unfilterable tab, on the slot or connection page, or once the list is full.
        if (covered() || !menu.supports(this.selected) || !this.selected.filterable()) return List.of();
        if (this.editor != null) {
            // In the editor only the 18-pixel entry slot takes a drop, and not while the config
            // view or the route picker replaces the form.
            return this.editor.configuring() || this.editor.pickingRoute() ? List.of() : List.of(new Rect2i(this.leftPos + layout().x() + 1, this.topPos + this.editor.slotY(), 18, 18));
        }
        if (this.slotsShown || this.connectionShown) return List.of();
        if (entries().size() >= ResourceSettings.MAX_ENTRIES) return List.of();
        final List<Rect2i> areas = new ArrayList<>();
        if (this.list != null) areas.add(new Rect2i(this.list.getX(), this.list.getY(), this.list.getWidth(), this.list.getHeight()));
        if (this.addButton != null) areas.add(new Rect2i(this.addButton.getX(), this.addButton.getY(), this.addButton.getWidth(), this.addButton.getHeight()));
        return areas;
    }

    /// a dropped ingredient fills the open editor, or opens a new one
    public void drop(final ListEntry entry, @Nullable final CompoundTag data) {
        // The open editor takes the dropped content and data into its current draft; otherwise a
        // new add editor opens with them.
        if (this.editor != null) this.editor.offer(entry.content(), data);
        else openEditor(-1, entry, data);
    }
    /**
     * Areas outside the panel that the screen occupies. The tab strip counts only with two or more
     * tabs and is 6 + count * 25 pixels tall, e.g. 56 for two. Each tool button and the upgrade
     * slot's 18-pixel frame are added too.
     */
    public List<Rect2i> extraAreas() {
        final List<Rect2i> areas = new ArrayList<>();
        if (tabCount() > 1) areas.add(new Rect2i(tabX(), this.topPos, TAB_WIDTH, 6 + tabCount() * TAB_SPACING));
        this.tools.forEach(tool -> areas.add(new Rect2i(tool.getX(), tool.getY(), tool.getWidth(), tool.getHeight())));
        final Slot upgrade = menu.upgradeSlot();
        if (upgrade != null) areas.add(new Rect2i(this.leftPos + upgrade.x - 1, this.topPos + upgrade.y - 1, 18, 18));
        return areas;
    }

    /**
     * The open entry editor, or null. While it is set, initContent, renderLabels and the key
     * handling all hand the content area to it.
     */
    @Nullable Editor editor;
    /**
     * index -1 opens a new entry, blank or preloaded; any other index opens that entry for
     * editing. Typing is committed before the rebuild replaces the list.
     */
    void openEditor(final int index, @Nullable final ListEntry entry, @Nullable final CompoundTag offeredData) {
        finishTyping();
        this.editor = new Editor(index, entry, offeredData);
        rebuildWidgets();
    }

    void closeEditor() {
        // Drops the editor together with its unsaved draft and rebuilds the page underneath.
        this.editor = null;
        rebuildWidgets();
    }

    @Nullable HelpOverlay help;

    /// the help overlay for the page open - capacities read off the installed upgrade
    void openHelp() {
        finishTyping();
        final Component noun = Ui.text("noun." + this.selected.key());
        final CableUpgrade upgrade = menu.upgrade();
        final String perPull = amountText(upgrade.capacity(this.selected));
        // pullsPerSecond is 20 / minInterval. An upgrade with a 10-tick minimum and 64 per pull
        // gives 2 pulls and 128 per second. Energy counts 20 a second, one per tick, and its
        // per-second figure is shown with the FE unit.
        final int pullsPerSecond = this.selected == Resource.ENERGY ? 20 : 20 / upgrade.minInterval();
        final int flow = upgrade.capacity(this.selected) * pullsPerSecond;
        final String perSecond = this.selected == Resource.ENERGY ? flow + " " + Ui.text("unit.fe").getString() : amountText(flow);
        final List<HelpOverlay.Section> sections = new ArrayList<>();
        // Help sections follow the page that is open, checked in the same order as initContent.
        if (this.editor != null) {
            sections.add(section("help.entries", noun));
            if (receiving()) sections.add(section("help.rules"));
            if (entriesSlot()) sections.add(section("help.entry_slots"));
        } else if (this.slotsShown && settings().hasSlots()) {
            sections.add(section(receiving() ? "help.slots_receive" : "help.slots_pull"));
            sections.add(section("help.slots_typing"));
        } else if (this.connectionShown) {
            // only the rows standing on the page are explained
            if (settings().distributes() && !receiving()) sections.add(section("help.distribution"));
            sections.add(section("help.schedule"));
        } else if (page() == CableSideMenu.Page.PULL) {
            if (this.selected.filterable()) {
                sections.add(section("help.pull", noun));
                sections.add(section("help.filter", noun));
                sections.add(section("help.speed", upgrade.minInterval()));
                sections.add(section("help.amount", perPull, perSecond, upgrade.minInterval()));
            } else {
                sections.add(section("help.pull_energy"));
                sections.add(section("help.amount_energy", perPull, perSecond));
            }
            final MutableComponent body = Ui.text("help.upgrades.body");
            // Lists every upgrade tier on its own line with its minimum interval and its capacity
            // for items, fluids, gases and energy.
            for (final CableUpgrade tier : CableUpgrade.values()) {
                body.append("\n").append(Ui.text("help.upgrades.tier", upgradeName(tier), tier.minInterval(), tier.capacity(Resource.ITEMS), tier.capacity(Resource.FLUIDS), tier.capacity(Resource.GASES), tier.capacity(Resource.ENERGY)));
            }
            sections.add(new HelpOverlay.Section(Ui.text("help.upgrades.title"), body.append("\n").append(Ui.text("help.upgrades.limits"))));
        } else {
            sections.add(section("help.receive", noun));
            sections.add(section("help.priority"));
            sections.add(section("help.receive_list", noun));
            sections.add(section("help.rules"));
            // The receive page's limits span the NONE to the ULTIMATE capacity of the selected
            // resource.
            sections.add(section("help.limits", amountText(CableUpgrade.NONE.capacity(this.selected)), amountText(CableUpgrade.ULTIMATE.capacity(this.selected))));
        }
        this.help = new HelpOverlay(this.font, Ui.text("help.title", Component.translatable(this.selected.tabKey())), sections);
    }

    /**
     * Builds a section from the key's .title and .body texts, passing the arguments to the body
     * only.
     */
    HelpOverlay.Section section(final String key, final Object... arguments) {
        return new HelpOverlay.Section(Ui.text(key + ".title"), Ui.text(key + ".body", arguments));
    }

    @Override
    protected boolean clickFirst(final double mouseX, final double mouseY, final int button) {
        // the help overlay takes every click while it is open
        if (this.help != null) {
            if (this.help.isOverClose(mouseX, mouseY, this.width)) {
                Ui.click();
                this.help = null;
            } else this.help.click(mouseX, mouseY);
            return true;
        }
        // a click outside the focused field commits it
        final var typing = typingField();
        // A click inside the focused field goes straight to it, so moving the text cursor does not
        // commit the field.
        if (typing != null && typing.isMouseOver(mouseX, mouseY)) {
            typing.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        if (typing != null) finishTyping();
        // the tab strip sits outside the panel - handled before the out-of-bounds check
        final int tab = tabAt(mouseX, mouseY);
        if (tab >= 0) {
            // Tabs lie outside the panel, so they are tested here, before the base screen decides
            // whether a click fell outside.
            selectTab(tab);
            return true;
        }
        return false;
    }

    @Override
    protected boolean covered() {
        // The help overlay counts as a cover, which also makes dropAreas return nothing while it
        // is open.
        return super.covered() || this.help != null;
    }

    @Override
    protected void uncover() {
        this.help = null;
    }

    @Override
    protected void scrollCovered(final double scrollY) {
        // Scrolling while covered moves the help overlay's text, when it is the cover.
        if (this.help != null) this.help.scroll(scrollY);
    }

    @Override
    protected boolean keys(final int keyCode, final int scanCode, final int modifiers) {
        // Order matters. With no editor open, escape first leaves a sub-page. An open editor then
        // takes escape and enter, and its focused text panel takes every other key. A focused
        // field takes all keys but escape, with enter committing it. Returning false leaves the
        // key to the default handling.
        final boolean enter = enter(keyCode);
        if (keyCode == InputConstants.KEY_ESCAPE && this.editor == null && escape()) return true;
        if (this.editor != null) {
            if (keyCode == InputConstants.KEY_ESCAPE) {
                this.editor.escape();
                return true;
            }
            if (enter) {
                this.editor.enter();
                return true;
            }
            // the text panel takes plain typing directly
            final TextArea area = this.editor.textArea();
            if (area != null && area.isFocused()) {
                area.keyPressed(keyCode, scanCode, modifiers);
                return true;
            }
        }
        // a focused field types freely - only escape and enter do anything else
        final var typing = typingField();
        if (typing != null && keyCode != InputConstants.KEY_ESCAPE) {
            if (enter) finishTyping();
            else typing.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return false;
    }

    /// escape leaves the slots or connection page first - only then does it close the screen
    boolean escape() {
        if (this.slotsShown) {
            closeFaceSlots();
            return true;
        }
        // Same as the connection page's Done button: commit typing, leave the page, rebuild.
        if (this.connectionShown) {
            finishTyping();
            this.connectionShown = false;
            rebuildWidgets();
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        // what was typed is sent before the screen goes
        finishTyping();
        super.onClose();
    }

    @Override
    public void removed() {
        // Called whenever the screen is removed, so the place is saved however the screen closes.
        rememberPlace();
        super.removed();
    }

    /// the cable face a remembered place belongs to
    private record CableFace(@Nullable ResourceKey<Level> dimension, BlockPos pos, Direction side) {}

    /**
     * What is remembered per face: the open tab and whether the slot page was open. The connection
     * page is not kept.
     */
    private record CablePlace(Resource selected, boolean slots) {}

    private CableFace cableFace() {
        // The dimension is null when no level is loaded. The position is made immutable so the key
        // cannot change afterwards through a mutable position.
        final Level level = Minecraft.getInstance().level;
        return new CableFace(level == null ? null : level.dimension(), menu.pos().immutable(), menu.side());
    }

    /// remembers the open tab and slot page for this cable face
    void rememberPlace() {
        ScreenMemory.remember(cableFace(), new CablePlace(this.selected, this.slotsShown));
    }

    /// tabs and tools stand outside the panel edge - clicking on them is not clicking outside the screen
    @Override
    protected boolean hasClickedOutside(final double mouseX, final double mouseY, final int left, final int top, final int button) {
        return super.hasClickedOutside(mouseX, mouseY, left, top, button)
                && tabAt(mouseX, mouseY) < 0
                && this.tools.stream().noneMatch(tool -> tool.isMouseOver(mouseX, mouseY));
    }

    private int tabX() {
        // The strip starts TAB_OVERLAP pixels inside the panel's right edge, so each tab reaches
        // under the panel border.
        return this.leftPos + this.imageWidth - TAB_OVERLAP;
    }

    private int tabY(final int index) {
        // Tab i starts 6 + 25 * i below the panel top; for example, the third tab is at topPos +
        // 56.
        return this.topPos + 6 + index * TAB_SPACING;
    }

    int tabCount() {
        return this.tabs.size();
    }

    private void selectTab(final int index) {
        // Clicking the open tab does nothing. Another tab drops the editor and both sub-pages
        // without saving, then rebuilds for the new resource.
        final Resource chosen = this.tabs.get(index);
        if (chosen == this.selected) return;
        this.selected = chosen;
        this.editor = null;
        this.slotsShown = false;
        this.connectionShown = false;
        Ui.click();
        rebuildWidgets();
    }

    /// the tab under the point, or -1 - a single tab is not drawn
    private int tabAt(final double mouseX, final double mouseY) {
        // The hit area starts at the panel edge, not at the overlap, so the overlapping pixels
        // belong to the panel. Example: tab 1 covers topPos + 31 up to topPos + 54, and topPos +
        // 55 falls in the gap and gives -1.
        if (tabCount() < 2 || mouseX < tabX() + TAB_OVERLAP || mouseX >= tabX() + TAB_WIDTH) return -1;
        for (int i = 0; i < tabCount(); i++) {
            if (mouseY >= tabY(i) && mouseY < tabY(i) + TAB_HEIGHT) return i;
        }
        return -1;
    }

    /// the help overlay draws over everything else
    @Override
    protected void renderOver(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        if (this.help != null) this.help.render(graphics, this.width, this.height, mouseX, mouseY);
    }
    @Override
    protected List<Component> hoveredTooltip(final int mouseX, final int mouseY) {
        // Widget tooltips win. After them come the empty upgrade slot, the tabs (naming the faced
        // block where a resource is unsupported), and the row captions, in that order.
        final List<Component> widget = super.hoveredTooltip(mouseX, mouseY);
        if (!widget.isEmpty()) return widget;
        // an empty upgrade slot explains itself
        final Slot upgrade = menu.upgradeSlot();
        if (upgrade != null && this.hoveredSlot == upgrade && !upgrade.hasItem()) return upgradeTooltip();
        final int tab = tabAt(mouseX, mouseY);
        if (tab >= 0) {
            final Resource resource = this.tabs.get(tab);
            final Component name = Component.translatable(resource.tabKey());
            if (!menu.supports(resource)) return List.of(name, Ui.text("tab.unsupported", blockName()).withStyle(ChatFormatting.RED));
            return List.of(name);
        }
        // the row captions explain their fields too
        if (showsPriorityRow() && mouseX >= this.leftPos + layout().x() + 1 && mouseX < this.leftPos + layout().x() + FIELD_X - 2 && mouseY >= this.topPos + PRIORITY_Y - 1 && mouseY < this.topPos + PRIORITY_Y + SETTING_HEIGHT + 1) return priorityTooltip();
        // A caption area runs from one pixel inside the content to 2 pixels before the field
        // column, and from one pixel above to one pixel below the 12-pixel row.
        if (showsSpeedRows() && mouseX >= this.leftPos + layout().x() + 1 && mouseX < this.leftPos + layout().x() + FIELD_X - 2) {
            if (mouseY >= this.topPos + amountRowY() - 1 && mouseY < this.topPos + amountRowY() + SETTING_HEIGHT + 1) return perPullTooltip();
            if (this.selected != Resource.ENERGY && mouseY >= this.topPos + speedRowY() - 1 && mouseY < this.topPos + speedRowY() + SETTING_HEIGHT + 1) return speedTooltip();
        }
        return List.of();
    }

    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        // Draws the frame, a slot frame for each active slot, the upgrade hint while that slot is
        // empty, then the content background.
        renderFrame(graphics, mouseX, mouseY);
        for (var slot : menu.slots) {
            if (slot.isActive()) Ui.slot(graphics, this.leftPos + slot.x - 1, this.topPos + slot.y - 1);
        }

        // the empty upgrade slot shows what belongs in it
        final Slot upgrade = menu.upgradeSlot();
        if (upgrade != null && !upgrade.hasItem()) graphics.blitSprite(UPGRADE_HINT, this.leftPos + upgrade.x, this.topPos + upgrade.y, 16, 16);
        renderContentBg(graphics);
    }

    /// the tabs, the panel and the title divider
    void renderFrame(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        // Unselected tabs are drawn before the panel so it covers their overlap. The selected tab
        // is drawn after it, over the edge, so it looks joined to the panel. The icons of all tabs
        // come last, 7 pixels in and 4 down.
        final int hoveredTab = tabAt(mouseX, mouseY);
        final int current = this.tabs.indexOf(this.selected);
        for (int i = 0; i < tabCount() && tabCount() > 1; i++) {
            if (i == current) continue;
            graphics.blitSprite(i == hoveredTab ? TAB_HOVER : TAB, tabX(), tabY(i), TAB_WIDTH, TAB_HEIGHT);
        }

        Ui.panel(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);

        // the selected tab draws over the panel edge
        if (tabCount() > 1) {
            graphics.blitSprite(TAB_SELECTED, tabX(), tabY(current), TAB_WIDTH, TAB_HEIGHT);
            for (int i = 0; i < tabCount(); i++) drawTabIcon(graphics, this.tabs.get(i), tabX() + 4 + 3, tabY(i) + 4);
        }

        Ui.divider(graphics, this.leftPos + CONTENT_X, this.topPos + TITLE_DIVIDER_Y, CONTENT_WIDTH);
    }

    /**
     * An unsupported resource gets an inset across the whole content height with a centred blocked
     * icon and message. The plain pull page gets its list background and divider, and the receive
     * page the divider above the priority row.
     */
    void renderContentBg(final GuiGraphics graphics) {
        final Layout layout = layout();
        final int x = this.leftPos + layout.x();
        final int top = this.topPos + layout.top();
        if (!menu.supports(this.selected)) {
            Ui.inset(graphics, x, top, layout.width(), layout.bottom() - layout.top());
            graphics.blitSprite(BLOCKED, x + (layout.width() - 16) / 2, top + 30, 16, 16);
            final Component message = Ui.text("unsupported", blockName(), Ui.text("noun." + this.selected.key()));
            Ui.centeredText(graphics, this.font, message, x, top + 50, layout.width(), 40, Ui.TEXT);
        } else if (this.editor == null && !this.slotsShown && !this.connectionShown && page() == CableSideMenu.Page.PULL) {
            renderPullBg(graphics);
        } else if (showsPriorityRow()) {
            Ui.divider(graphics, this.leftPos + CONTENT_X, this.topPos + RECEIVE_DIVIDER_Y, CONTENT_WIDTH);
        }
    }

    void renderPullBg(final GuiGraphics graphics) {
        // a resource without a filter says so where the list would stand
        if (!this.selected.filterable()) {
            // 98 matches the pull list's 6 * 16 + 2 pixels, so the message fills the space where
            // the list would stand.
            final int height = 98;
            Ui.inset(graphics, this.leftPos + CONTENT_X, this.topPos + LIST_Y, CONTENT_WIDTH, height);
            Ui.centeredText(graphics, this.font, Ui.text("no_filter"), this.leftPos + CONTENT_X, this.topPos + LIST_Y, CONTENT_WIDTH, height, Ui.MUTED);
        }

        Ui.divider(graphics, this.leftPos + CONTENT_X, this.topPos + SETTINGS_DIVIDER_Y, CONTENT_WIDTH);
    }

    private void drawTabIcon(final GuiGraphics graphics, final Resource resource, final int x, final int y) {
        final ResourceLocation icon = Ui.icon(resource);
        if (menu.supports(resource)) {
            graphics.blitSprite(icon, x, y, 16, 16);
            return;
        }
        // An unsupported tab draws its icon at 35% alpha with a small blocked mark at the lower
        // right. The colour is set back to opaque white before the mark so later draws are not
        // faded.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1, 1, 1, 0.35f);
        graphics.blitSprite(icon, x, y, 16, 16);
        graphics.setColor(1, 1, 1, 1);
        graphics.blitSprite(BLOCKED, x + 8, y + 8, 9, 9);
    }
    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        // Label coordinates here are relative to the panel. The title comes first, and the rest
        // follows the same order as initContent.
        drawTitle(graphics);
        if (!menu.supports(this.selected)) return;
        if (this.editor != null) {
            this.editor.renderLabels(graphics);
        } else if (this.slotsShown && settings().hasSlots()) {
            Ui.header(graphics, this.font, Ui.text("slots.title"), layout().x() + 1, layout().top() + 1);
            drawFaceSlots(graphics, layout().top() + FACE_SLOTS_Y);
        } else if (this.connectionShown) {
            Ui.header(graphics, this.font, Ui.text("connection.title"), layout().x() + 1, layout().top() + 1);
            drawConnectionRows(graphics, layout().top() + FACE_SLOTS_Y);
        } else {
            if (showsSpeedRows()) {
                // Energy shows only its per-tick row. Other resources show the interval row, the
                // amount row, and the progress bar under the interval.
                if (this.selected == Resource.ENERGY) {
                    drawSettingRow(graphics, amountRowY(), PER_PULL, Ui.text("per_tick"), unit());
                } else {
                    drawSettingRow(graphics, speedRowY(), SPEED, Ui.text("every"), Ui.text("unit.ticks"));
                    drawSettingRow(graphics, amountRowY(), PER_PULL, Ui.text("per_pull"), unit());
                    drawPullProgress(graphics);
                }
            }

            if (showsConnectionRows()) drawConnectionRows(graphics, connectionRowsY());

            if (showsPriorityRow()) {
                final int x = layout().x();
                // The comparator item is drawn 2 pixels above the row so its 16 pixels centre on
                // the 12-pixel field.
                graphics.renderItem(new ItemStack(Items.COMPARATOR), x + 1, PRIORITY_Y - 2);
                graphics.drawString(this.font, Ui.text("priority"), x + LABEL_X, PRIORITY_Y + 2, Ui.TEXT, false);
            }
        }
    }

    void drawTitle(final GuiGraphics graphics) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, Ui.TEXT, false);
    }

    /// a bar under the speed row filling up until the next pull
    private void drawPullProgress(final GuiGraphics graphics) {
        // A bar two pixels high just under the speed row, from the caption column to two pixels
        // before the step buttons. Its filled width is the track width times pullProgress,
        // rounded.
        final int y = speedRowY() + SETTING_HEIGHT + 1;
        final int left = layout().x() + LABEL_X;
        final int right = layout().right() - STEP_RIGHT - 2;
        graphics.fill(left, y, right, y + 2, PROGRESS_TRACK);
        graphics.fill(left, y, left + Math.round((right - left) * pullProgress()), y + 2, Ui.ACCENT);
    }

    /// how far the wait before the next pull has run, interpolated to the frame
    private float pullProgress() {
        // Example: with an interval of 20, the last pull at game time 100, now 110 and half a tick
        // into the frame, (110 - 100 + 0.5) / 20 = 0.525. An unknown last pull, marked by
        // Long.MIN_VALUE, gives 0.
        final int interval = settings().interval(menu.upgrade());
        final long last = menu.lastPull(this.selected);
        if (this.minecraft == null || this.minecraft.level == null || last == Long.MIN_VALUE) return 0.0F;
        final float partialTick = this.minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        return Math.clamp((this.minecraft.level.getGameTime() - last + partialTick) / interval, 0.0F, 1.0F);
    }

    /// the ticks left until the next pull - a full interval when no pull is known
    private int ticksToPull() {
        // Example: interval 20 with 25 ticks since the last pull gives 20 - 25 = -5, which is
        // clamped to 0. An unknown last pull gives the full 20.
        final int interval = settings().interval(menu.upgrade());
        final long last = menu.lastPull(this.selected);
        if (this.minecraft == null || this.minecraft.level == null || last == Long.MIN_VALUE) return interval;
        return Math.clamp(interval - (this.minecraft.level.getGameTime() - last), 0, interval);
    }

    /// a settings row's icon, caption and unit
    private void drawSettingRow(final GuiGraphics graphics, final int y, final ResourceLocation icon, final Component label, final Component unit) {
        final int x = layout().x();
        graphics.blitSprite(icon, x + 1, y - 2, 16, 16);
        graphics.drawString(this.font, label, x + LABEL_X, y + 2, Ui.TEXT, false);
        graphics.drawString(this.font, unit, x + UNIT_X, y + 2, Ui.MUTED, false);
    }

    /// the whitelist/blacklist mark's hit area inside a row
    private static boolean overMark(final int mouseX, final int mouseY) {
        // The box is 13 pixels wide from 2 pixels before MARK_X and 14 tall from the row's second
        // pixel, the same box render highlights on hover.
        return Ui.within(mouseX, mouseY, MARK_X - 2, 1, 13, 14);
    }

    private boolean overRemove(final int mouseX, final int mouseY) {
        // A 14-pixel square starting 2 pixels before the cross, in row coordinates like overMark.
        return Ui.within(mouseX, mouseY, removeX() - 2, 1, 14, 14);
    }

    /// the remove cross's position in a row, at its right edge
    private int removeX() {
        // Without a list, the row width falls back to the layout width less 9, giving 162 - 9 - 12
        // = 141.
        final int rowWidth = this.list == null ? layout().width() - 9 : this.list.rowWidth();
        return rowWidth - REMOVE_RIGHT;
    }

    /// the note a row shows beside the name
    @Nullable Component entryNote(final ListEntry entry) {
        // On a cable face a row's note is its slot note alone.
        return slotsNote(entry);
    }

    @Nullable MutableComponent slotsNote(final ListEntry entry) {
        // Blacklist entries and entries open to any slot on both sides show nothing. Otherwise the
        // note names each restricted side, separated by a space when both are restricted.
        if (entry.blacklist() || (entry.from().any() && entry.into().any())) return null;
        final MutableComponent note = Ui.info(Component.empty());
        if (!entry.from().any()) note.append(Ui.text("slots.note.from", entry.from().text()));
        if (!entry.into().any()) note.append(entry.from().any() ? Component.empty() : Component.literal(" ")).append(Ui.text("slots.note.into", entry.into().text()));
        return note;
    }

    private final class EntryRows implements ScrollList.Rows {
        @Override
        public int count() {
            return entries().size();
        }

        @Override
        public void render(final GuiGraphics graphics, final int index, final int x, final int y, final int width, final int mouseX, final int mouseY) {
            final ListEntry entry = entries().get(index);
            ContentIcons.drawInGui(graphics, entry.content(), x, y);
            if (overMark(mouseX, mouseY)) graphics.fill(x + MARK_X - 2, y + 1, x + MARK_X + 11, y + ROW_HEIGHT - 1, Ui.HOVER);
            if (entry.blacklist()) graphics.blitSprite(DENY, x + MARK_X, y + 4, 8, 8);
            else graphics.blitSprite(ALLOW, x + MARK_X, y + 5, 9, 7);

            final int removeX = removeX();
            int nameEnd = removeX - 4;
            if (receiving() && !entry.blacklist()) {
                // The amount reads as an hourglass when the rule has a cooldown, then the
                // comparison symbol and the formatted amount. It turns the warning colour when no
                // single pull can deliver it.
                final String amount = (entry.cooldown() > 0 ? "\u231B" : "") + entry.comparison().symbol() + Format.amount(entry.amount(), CableSideScreen.this.selected.measuredInMillibuckets());
                nameEnd = removeX - 4 - CableSideScreen.this.font.width(amount) - 4;
                final int color = overPull(entry.comparison(), entry.amount()) ? Ui.WARNING : Ui.ACCENT;
                graphics.drawString(CableSideScreen.this.font, amount, x + removeX - 4 - CableSideScreen.this.font.width(amount), y + 4, color, false);
            }
            final Component note = entryNote(entry);
            if (note != null) {
                // The note takes at most the right half of the name space. Example: with the name
                // space running from 30 to 120, a 30-pixel note starts at max(75, 90) = 90, while
                // a 60-pixel note starts at 75 and scrolls within 75..120.
                final int noteX = Math.max(NAME_X + (nameEnd - NAME_X) / 2, nameEnd - CableSideScreen.this.font.width(note));
                ScrollList.scrollingText(graphics, CableSideScreen.this.font, note, x + noteX, y, x + nameEnd, y + ROW_HEIGHT, Ui.MUTED);
                nameEnd = noteX - 4;
            }

            // a warning mark in front of a name the faced block will not take
            final boolean refused = refused(entry);
            final MutableComponent name = refused ? Component.literal("\u26A0 ").append(ContentIcons.name(entry.content())) : ContentIcons.name(entry.content()).copy();
            // An entry with a data filter gets a muted ellipsis in braces after its name.
            if (entry.data() != null) name.append(Ui.muted(Component.literal(" {\u2026}")));
            ScrollList.scrollingText(graphics, CableSideScreen.this.font, name, x + NAME_X, y, x + nameEnd, y + ROW_HEIGHT, refused ? Ui.DANGER : Ui.TEXT);
            graphics.blitSprite(overRemove(mouseX, mouseY) ? Ui.REMOVE_HOVER : Ui.REMOVE, x + removeX, y + 3, 10, 10);
        }

        @Override
        public void click(final int index, final int mouseX, final int mouseY, final int button) {
            // Only the left button acts. On the cross the entry is removed; on the mark its
            // blacklist flag is flipped and sent as a replacement of the old entry; anywhere else
            // the editor opens on it.
            if (button != 0) return;
            final ListEntry entry = entries().get(index);
            Ui.click();
            if (overRemove(mouseX, mouseY)) remove(index, entry);
            else if (overMark(mouseX, mouseY)) putEntry(index, entry.withBlacklist(!entry.blacklist()), entry);
            else openEditor(index, entry, null);
        }

        @Override
        public List<Component> tooltip(final int index, final int mouseX, final int mouseY) {
            // The tooltip follows the part under the mouse: the cross, the mark with what its mode
            // does, or the whole entry.
            final ListEntry entry = entries().get(index);
            if (overRemove(mouseX, mouseY)) return List.of(Ui.text("remove"));
            if (overMark(mouseX, mouseY)) {
                return List.of(Ui.text(entry.blacklist() ? "blacklist" : "whitelist"), modeLine(entry.blacklist()), Ui.action(Ui.text("switch_mode")));
            }
            return entryTooltip(entry);
        }
    }

    /// one line of the suggestion catalog - the name and id, lowercased for matching
    private record Suggestion(ContentId content, String haystack) {}

    /// the catalogs are built again on next use
    static void forgetCatalogs() {
        CATALOGS.clear();
    }

    static void onTagsUpdated(final TagsUpdatedEvent event) {
        // Tags synced from the server can change the tag lists, so the catalogs are dropped then;
        // other update causes keep them.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) forgetCatalogs();
    }

    private List<Suggestion> catalog(final boolean tags) {
        // Each resource-and-flag pair is built on first use and kept in CATALOGS. Items list their
        // tag names, or every item except air. Fluids and gases list fluid tags, or the source
        // fluids the resource accepts, plus Mekanism chemicals or chemical tags for gases when
        // that mod is present. Other resources get an empty catalog.
        return CATALOGS.computeIfAbsent(this.selected, resource -> new HashMap<>()).computeIfAbsent(tags, wanted -> {
            final List<ContentId> contents = new ArrayList<>();
            switch (this.selected) {
                case ITEMS -> {
                    if (wanted) BuiltInRegistries.ITEM.getTagNames().forEach(key -> contents.add(ContentId.tag(ContentId.Kind.ITEM, key.location())));
                    else BuiltInRegistries.ITEM.stream().filter(item -> item != Items.AIR).forEach(item -> contents.add(ContentId.item(item)));
                }
                case FLUIDS, GASES -> {
                    if (wanted) BuiltInRegistries.FLUID.getTagNames().forEach(key -> contents.add(ContentId.tag(ContentId.Kind.FLUID, key.location())));
                    else BuiltInRegistries.FLUID.stream().filter(fluid -> fluid.isSource(fluid.defaultFluidState())).map(ContentId::fluid).filter(this.selected::accepts).forEach(contents::add);
                    if (this.selected == Resource.GASES && CableType.hasMekanism()) contents.addAll(wanted ? MekanismChemicalTransfer.chemicalTags() : MekanismChemicalTransfer.chemicals());
                }
                default -> {
                }
            }
            // Each haystack joins the display name and the id with a space, lowercased with
            // Locale.ROOT, so a search matches either one.
            return contents.stream().map(content -> new Suggestion(content, (ContentIcons.name(content).getString() + ' ' + content.text()).toLowerCase(Locale.ROOT))).toList();
        });
    }

    /**
     * Holds the draft of one filter or rule entry across rebuilds: the typed texts, the chosen
     * content and data, and which view is open (the form, the data config list, its text panel, or
     * the route picker). init builds the widgets for the current view, tick updates visibility and
     * the save state, and save sends the entry and closes the editor. Widget references are
     * dropped on each init, while the draft fields persist.
     */
    final class Editor {
        static final int HEADER_Y = 1;
        static final int SLOT_Y = 12;
        static final int ID_X = 23;
        static final int SUGGESTIONS_Y = 31;
        static final int CONTROL_HEIGHT = 12;
        static final int MODE_Y = 34;
        static final int NBT_LABEL_Y = 50;
        static final int NBT_Y = 61;
        static final int DELIVERY_Y = 77;
        static final int COOLDOWN_Y = 93;
        static final int CONTROL_X = 50;
        static final int COOLDOWN_WIDTH = 38;
        static final int CONFIG_WIDTH = 40;
        static final int CONFIG_LIST_Y = 13;
        static final int VALUE_X = 98;
        static final int TEXT_Y = 13;
        /**
         * The longest text the data field accepts, and the most suggestions a search returns.
         */
        static final int MAX_DATA_LENGTH = 8_192;
        private static final int MAX_SUGGESTIONS = 300;
        /// how long a notice stands in the header
        private static final long NOTICE_MILLIS = 4_000L;

        /**
         * The position being edited, or -1 for a new entry. It decides the save caption, the
         * full-list check and which entry the duplicate check skips.
         */
        private final int index;
        @Nullable private ContentId content;
        @Nullable private CompoundTag offeredData;
        /**
         * Draft values taken from the entry or from defaults. They change locally and reach the
         * server only through save.
         */
        private boolean blacklist;
        private ListEntry.Comparison comparison;
        /// the id field's text - `content` is what it parses to
        private String idText;
        /// the NBT filter's text - blank means no filter
        private String dataText;
        private String amountText;
        private String cooldownText;
        /// the data text last parsed and its result
        @Nullable private String parsedText;
        @Nullable private CompoundTag parsed;
        /**
         * Current search results for the id text, shown by SuggestionRows.
         */
        private List<ContentId> matches = List.of();

        /// whether the config view of the data is open
        private boolean configuring;
        private List<NbtLine> nbtLines = List.of();
        /// values changed in the config view for keys not ticked into the filter
        private final Map<String, Tag> edited = new HashMap<>();
        /// the line whose number is being typed in place
        @Nullable private NbtLine lineEdit;
        @Nullable private UiField lineField;
        /// the line whose value is edited in the text panel
        @Nullable private NbtLine textLine;
        private String textValue = "";
        @Nullable private TextArea textArea;

        @Nullable private UiButton applyButton;

        @Nullable private ScrollList configList;

        @Nullable private UiField idField;
        @Nullable private UiField dataField;
        @Nullable private UiField amountField;
        @Nullable private UiField cooldownField;
        @Nullable private UiButton comparisonButton;
        @Nullable private UiButton configButton;
        @Nullable private UiButton saveButton;
        @Nullable private ScrollList suggestions;
        /// a note shown in the header instead of the title, and until when
        @Nullable private Component notice;
        /**
         * Milliseconds timestamp after which the notice stops showing.
         */
        private long noticeUntil;
        /**
         * The entry as it was when opened for editing. It is null for a new entry, even a
         * preloaded one, and is sent as the entry being replaced.
         */
        @Nullable private final ListEntry original;
        /// what keeps the entry from being saved, null when it can be
        @Nullable private Component problemNow;
        /**
         * Cache for textValueTag: the text last parsed and its tag.
         */
        @Nullable private String textParsed;
        @Nullable private Tag textTag;
        @Nullable private PadTarget route;
        private boolean pickingRoute;
        @Nullable private UiButton routeButton;
        /**
         * The typed take-from and put-into texts, parsed with slots() on save and in the captions.
         */
        private String fromText;
        private String intoText;
        @Nullable private SlotField fromField;
        @Nullable private SlotField intoField;
        /// the next header button's right edge, counting inward from the panel's edge
        private int headerRight;

        /**
         * Copies the entry's fields into editable text. A missing entry starts blank, as a
         * whitelist with amount 1, cooldown 0 and EQUAL_OR_GREATER.
         */
        Editor(final int index, @Nullable final ListEntry entry, @Nullable final CompoundTag offeredData) {
            this.index = index;
            this.original = index >= 0 ? entry : null;
            this.offeredData = offeredData;
            this.content = entry == null ? null : entry.content();
            this.route = entry == null ? null : entry.to();
            this.fromText = entry == null ? "" : entry.from().text();
            this.intoText = entry == null ? "" : entry.into().text();
            this.blacklist = entry != null && entry.blacklist();
            this.comparison = entry == null ? ListEntry.Comparison.EQUAL_OR_GREATER : entry.comparison();
            this.idText = content == null ? "" : content.text();
            // an entry with a filter opens on its data in readable form
            this.dataText = entry == null || entry.data() == null ? "" : ListEntry.readableData(entry.data()).toString();
            this.amountText = String.valueOf(entry == null ? 1 : entry.amount());
            this.cooldownText = String.valueOf(entry == null ? 0 : entry.cooldown());
        }

        /**
         * Layout edges in panel coordinates; slotY is the entry slot's row.
         */
        private int left() { return layout().x(); }
        private int right() { return layout().right(); }
        private int top() { return layout().top(); }
        private int bottom() { return layout().bottom(); }
        int slotY() { return top() + SLOT_Y; }

        UiButton headerButton(final Component label, final Supplier<List<Component>> tooltip, final Runnable action) {
            // Buttons stack leftward from the right edge. A caption 40 pixels wide makes a
            // 50-pixel button ending at headerRight, and the next button ends 2 pixels to its
            // left. title and alert then scroll within the space left of the last button.
            final int width = Math.max(30, CableSideScreen.this.font.width(label) + 10);
            this.headerRight -= width;
            final UiButton button = CableSideScreen.this.addRenderableWidget(UiButton.text(CableSideScreen.this.leftPos + this.headerRight, CableSideScreen.this.topPos + top() + HEADER_Y - 2, width, 12, () -> label, tooltip, action));
            this.headerRight -= 2;
            return button;
        }

        /**
         * The widget references are cleared first because the rebuild has already discarded the
         * old widgets. headerRight restarts at the right edge.
         */
        void init() {
            this.idField = null;
            this.dataField = null;
            this.amountField = null;
            this.cooldownField = null;
            this.comparisonButton = null;
            this.configButton = null;
            this.saveButton = null;
            this.suggestions = null;
            this.lineEdit = null;
            this.lineField = null;
            this.textArea = null;
            this.applyButton = null;
            this.configList = null;
            this.routeButton = null;
            this.fromField = null;
            this.intoField = null;
            this.headerRight = right();

            // The config view, or its text panel while a line is open in it, replaces the whole
            // form.
            if (this.configuring) {
                if (this.textLine != null) initTextPanel();
                else initConfig();
                return;
            }

            // the route picker owns the page while it is up
            if (this.pickingRoute) {
                CableSideScreen.this.initRoutePicker(this);
                return;
            }

            final int x = CableSideScreen.this.leftPos;
            final int y = CableSideScreen.this.topPos;
            // the suggestions cover the rows below the id field while it is typed in
            this.suggestions = new ScrollList(x + left(), y + top() + SUGGESTIONS_Y, layout().width(), bottom() - 2 - top() - SUGGESTIONS_Y, CableSideScreen.ROW_HEIGHT, new SuggestionRows(), () -> Ui.text("editor.no_match"));
            // Hidden until tick sees the id field focused with text. It is registered for input
            // here, ahead of the form's widgets, but added for drawing only at the end of init so
            // it is drawn over them.
            this.suggestions.visible = false;
            CableSideScreen.this.addWidget(this.suggestions);

            CableSideScreen.this.addRenderableWidget(new GhostSlot(x + left() + 1, y + slotY()));
            // Every keystroke runs typedId, which reparses the content and reruns the search. The
            // field shows as invalid while it has text that parses to nothing.
            this.idField = CableSideScreen.this.addRenderableWidget(new UiField(CableSideScreen.this.font, x + left() + ID_X, y + slotY() + 1, layout().width() - ID_X, 16, this::idTooltip));
            this.idField.setMaxLength(200);
            this.idField.setHint(Ui.text("editor.id").withStyle(ChatFormatting.DARK_GRAY));
            this.idField.setValue(this.idText);
            this.idField.setResponder(this::typedId);
            this.idField.valid(() -> this.idText.isBlank() || this.content != null);
            CableSideScreen.this.fields.add(this.idField);

            // Flips the draft's blacklist flag locally; nothing is sent until save.
            CableSideScreen.this.addRenderableWidget(UiButton.text(x + left() + CONTROL_X, y + top() + MODE_Y, layout().width() - CONTROL_X, CONTROL_HEIGHT, this::modeLabel, () -> List.of(CableSideScreen.this.modeLine(this.blacklist), Ui.action(Ui.text("switch_mode"))), () -> this.blacklist = !this.blacklist));

            this.dataField = CableSideScreen.this.addRenderableWidget(new UiField(CableSideScreen.this.font, x + left() + 1, y + top() + NBT_Y, layout().width() - 1, CONTROL_HEIGHT, () -> List.of(Ui.text("editor.nbt"), Ui.hint(Ui.text("editor.nbt.hint")))));
            this.dataField.setMaxLength(MAX_DATA_LENGTH);
            this.dataField.setHint(Ui.text("editor.nbt.empty").withStyle(ChatFormatting.DARK_GRAY));
            this.dataField.setValue(this.dataText);
            // The text is kept as typed. data() parses and caches it, and the field shows as
            // invalid while non-blank text does not parse.
            this.dataField.setResponder(text -> this.dataText = text);
            this.dataField.valid(this::dataValid);
            CableSideScreen.this.fields.add(this.dataField);

            // Opens the config view. tick enables it only once the draft has a content.
            this.configButton = CableSideScreen.this.addRenderableWidget(UiButton.text(x + right() - CONFIG_WIDTH, y + top() + NBT_LABEL_Y - 2, CONFIG_WIDTH, 11, () -> Ui.text("editor.config"), () -> List.of(Ui.text("editor.config"), Ui.hint(Ui.text("editor.config.hint"))), this::openConfig));

            // The route button would share the delivery row with the comparison and amount
            // controls; with entriesRoute false here, it is not built.
            if (CableSideScreen.this.entriesRoute()) {
                this.routeButton = CableSideScreen.this.addRenderableWidget(UiButton.text(x + left() + CONTROL_X, y + top() + DELIVERY_Y, layout().width() - CONTROL_X, CONTROL_HEIGHT, () -> CableSideScreen.this.routeName(this.route), this::routeTooltip, this::pickRoute));
            }
            if (CableSideScreen.this.receiving()) {
                this.comparisonButton = CableSideScreen.this.addRenderableWidget(UiButton.text(x + left() + CONTROL_X, y + top() + DELIVERY_Y, 16, CONTROL_HEIGHT, () -> Component.literal(this.comparison.symbol()), () -> CableSideScreen.this.comparisonTooltip(this.comparison), () -> this.comparison = this.comparison.next()));
                // Digits only and at most nine of them, so the value stays below 1,000,000,000 and
                // fits Integer.parseInt in build.
                this.amountField = CableSideScreen.this.addRenderableWidget(new UiField(CableSideScreen.this.font, x + left() + CONTROL_X + 18, y + top() + DELIVERY_Y, 52, CONTROL_HEIGHT, CableSideScreen.this::amountTooltip));
                this.amountField.setMaxLength(9);
                this.amountField.setFilter(text -> text.chars().allMatch(Character::isDigit));
                this.amountField.setValue(this.amountText);
                this.amountField.setResponder(text -> this.amountText = text);
                this.amountField.valid(() -> !this.amountText.isEmpty());
                CableSideScreen.this.fields.add(this.amountField);

                // Digits only and at most nine; blank reads as 0 in cooldown().
                this.cooldownField = CableSideScreen.this.addRenderableWidget(new UiField(CableSideScreen.this.font, x + left() + CONTROL_X, y + top() + COOLDOWN_Y, COOLDOWN_WIDTH, CONTROL_HEIGHT, this::cooldownTooltip));
                this.cooldownField.setMaxLength(9);
                this.cooldownField.setHint(Component.literal("0").withStyle(ChatFormatting.DARK_GRAY));
                this.cooldownField.setFilter(text -> text.chars().allMatch(Character::isDigit));
                this.cooldownField.setValue(this.cooldownText);
                this.cooldownField.setResponder(text -> this.cooldownText = text);
                CableSideScreen.this.fields.add(this.cooldownField);
            }

            // the entry's slot rows - receiving has no take-from row
            if (CableSideScreen.this.entriesSlot()) {
                // The take-from row is only for sending; the put-into row's tooltip explains the
                // receiving or the sending case.
                if (!CableSideScreen.this.receiving()) this.fromField = addSlotField(fromRowY(), this.fromText, text -> this.fromText = text, () -> CableSideScreen.this.slotTooltip("take_from", "take_from.hint.entry", CableSideScreen.this.ownSlots()));
                this.intoField = addSlotField(intoRowY(), this.intoText, text -> this.intoText = text, () -> CableSideScreen.this.slotTooltip("put_into", CableSideScreen.this.receiving() ? "put_into.hint.entry_receive" : "put_into.hint.entry_send", intoSlots()));
            }

            // The caption reads add for a new entry and save for an existing one. The cancel
            // button then goes to its left.
            this.saveButton = headerButton(Ui.text(this.index < 0 ? "editor.add" : "editor.save"), this::saveTooltip, this::save).on(() -> this.problemNow == null);
            headerButton(Ui.text("editor.cancel"), List::of, CableSideScreen.this::closeEditor);

            CableSideScreen.this.addRenderableOnly(this.suggestions);
            // matches is recomputed from the kept id text, so the suggestions match the field
            // again after a rebuild.
            this.matches = search(this.idText);

            // a fresh add starts typing in the id field
            if (this.content == null) {
                CableSideScreen.this.setFocused(this.idField);
                CableSideScreen.this.pendingFocus = this.idField;
            }
            // tick runs once here so visibility and the save state are right on the first frame.
            tick();
        }

        /// the config view - one row per data key, ticked keys go into the filter
        private void initConfig() {
            final int x = CableSideScreen.this.leftPos;
            final int y = CableSideScreen.this.topPos;
            this.nbtLines = nbtLines();
            // As many whole rows as fit between CONFIG_LIST_Y and two pixels above the bottom.
            // With the cable layout that is (149 - 2 - 19 - 13) / 16 = 7 rows.
            final int rows = (bottom() - 2 - top() - CONFIG_LIST_Y) / CableSideScreen.ROW_HEIGHT;
            this.configList = CableSideScreen.this.addRenderableWidget(new ScrollList(x + left(), y + top() + CONFIG_LIST_Y, layout().width(), rows * CableSideScreen.ROW_HEIGHT + 2, CableSideScreen.ROW_HEIGHT, new NbtRows(), () -> Ui.text("editor.config.empty"), this::commitLineEdit));
            headerButton(Ui.text("editor.config.done"), List::of, this::closeConfig);
            // Clear unticks every key rather than deleting the values, see untickAll.
            headerButton(Ui.text("editor.config.clear"), () -> List.of(Ui.hint(Ui.text("editor.config.clear.hint"))), this::untickAll);
        }

        /// a text panel for one value too long or complex for a row
        private void initTextPanel() {
            final int x = CableSideScreen.this.leftPos;
            final int y = CableSideScreen.this.topPos;
            // A string value is edited as raw text and anything else as SNBT; the placeholder and
            // tooltip say which.
            final boolean string = this.textLine != null && this.textLine.value() instanceof StringTag;
            this.textArea = CableSideScreen.this.addRenderableWidget(new TextArea(CableSideScreen.this.font, x + left(), y + top() + TEXT_Y, layout().width() - 9, bottom() - 4 - top() - TEXT_Y, Ui.text(string ? "editor.config.text.string" : "editor.config.text.nbt").withStyle(ChatFormatting.DARK_GRAY), () -> List.of(Ui.text(string ? "editor.config.text.string" : "editor.config.text.nbt"), Ui.action(Ui.text("editor.config.text.keys")))));
            this.textArea.setValue(this.textValue);
            this.textArea.setValueListener(value -> this.textValue = value);
            // The panel takes focus at once. Apply's tooltip says why while the text does not
            // parse, and tick keeps the button disabled then.
            this.textArea.valid(() -> textValueTag() != null);
            CableSideScreen.this.setFocused(this.textArea);
            this.applyButton = headerButton(Ui.text("editor.config.apply"), () -> textValueTag() == null ? List.of(Ui.text("editor.config.text.invalid").withStyle(ChatFormatting.RED)) : List.of(), this::applyText);
            headerButton(Ui.text("editor.cancel"), List::of, this::closeTextPanel);
            tick();
        }

        boolean configuring() {
            return this.configuring;
        }

        boolean pickingRoute() {
            return this.pickingRoute;
        }

        private int fromRowY() {
            // Without routes, the take-from row takes the delivery row's place at 77; with routes
            // it moves down to 93.
            return CableSideScreen.this.entriesRoute() ? COOLDOWN_Y : DELIVERY_Y;
        }

        private int intoRowY() {
            // On the receive page, the put-into row sits under the cooldown row at 109. Otherwise
            // it follows the take-from row by 16, e.g. at 93 when there are no routes.
            return CableSideScreen.this.receiving() ? COOLDOWN_Y + CableSideScreen.ROW_HEIGHT : fromRowY() + CableSideScreen.ROW_HEIGHT;
        }

        @Nullable
        private MachineSlots intoSlots() {
            // Receiving puts into the faced block. Sending puts into the route's block, which
            // targetSlots leaves unknown here.
            return CableSideScreen.this.receiving() ? CableSideScreen.this.ownSlots() : CableSideScreen.this.targetSlots(this.route);
        }

        private SlotField addSlotField(final int rowY, final String text, final Consumer<String> typed, final Supplier<List<Component>> tooltip) {
            // The field gets no synced source and ignores parsed sets. The editor keeps its text
            // through the responder and parses it when building.
            final SlotField field = CableSideScreen.this.addRenderableWidget(new SlotField(CableSideScreen.this.font, CableSideScreen.this.leftPos + left() + CONTROL_X, CableSideScreen.this.topPos + top() + rowY, CableSideScreen.this.slotFieldWidth(), 12, null, slots -> {}, tooltip));
            field.setHint(Ui.text("slots.any").withStyle(ChatFormatting.DARK_GRAY));
            field.setValue(text);
            field.setResponder(typed);
            CableSideScreen.this.fields.add(field);
            return field;
        }

        private SlotSet slots(final String text) {
            // Text that does not parse reads as ANY here; slotsValid keeps such text from being
            // saved.
            final SlotSet slots = SlotSet.parse(text);
            return slots == null ? SlotSet.ANY : slots;
        }

        private boolean slotsValid() {
            // && binds tighter than ||. The entry is valid when it has no slots or is a blacklist
            // entry, or when the into text parses and, unless receiving, the from text parses too.
            return !CableSideScreen.this.entriesSlot() || this.blacklist || (CableSideScreen.this.receiving() || SlotSet.parse(this.fromText) != null) && SlotSet.parse(this.intoText) != null;
        }

        @Nullable
        PadTarget route() {
            return this.route;
        }

        private void pickRoute() {
            // Commits typing before the rebuild swaps the form for the picker.
            CableSideScreen.this.finishTyping();
            this.pickingRoute = true;
            CableSideScreen.this.rebuildWidgets();
        }

        /**
         * A null choice clears the route; either way the form comes back.
         */
        void chooseRoute(@Nullable final PadTarget chosen) {
            this.route = chosen;
            this.pickingRoute = false;
            CableSideScreen.this.rebuildWidgets();
        }

        void closeRoutePicker() {
            this.pickingRoute = false;
            CableSideScreen.this.rebuildWidgets();
        }

        private List<Component> routeTooltip() {
            return List.of(Ui.text("editor.route"), Ui.hint(Ui.text("editor.route.hint")), Ui.action(Ui.text("editor.route.click")));
        }

        @Nullable
        TextArea textArea() {
            return this.textArea;
        }

        private void openConfig() {
            CableSideScreen.this.finishTyping();
            this.configuring = true;
            CableSideScreen.this.rebuildWidgets();
        }

        void closeConfig() {
            // A pending number edit is committed before leaving, and an open text panel is dropped
            // without applying it.
            commitLineEdit();
            this.configuring = false;
            this.textLine = null;
            CableSideScreen.this.rebuildWidgets();
        }

        /// escape closes the innermost open part first
        void escape() {
            if (this.pickingRoute) closeRoutePicker();
            else if (this.lineField != null) cancelLineEdit();
            else if (this.textLine != null) closeTextPanel();
            else if (this.configuring) closeConfig();
            else CableSideScreen.this.closeEditor();
        }

        /// the parsed data filter, cached per text - null when blank or invalid
        @Nullable private CompoundTag data() {
            if (this.dataText.isBlank()) return null;
            if (!this.dataText.equals(this.parsedText)) {
                this.parsedText = this.dataText;
                try {
                    // The parsed tag is stored after normalizeData, so the cached filter is the
                    // normalized form; text that fails to parse caches null.
                    this.parsed = ListEntry.normalizeData(TagParser.parseTag(this.dataText));
                } catch (final CommandSyntaxException e) {
                    this.parsed = null;
                }
            }
            return this.parsed;
        }

        private boolean dataValid() {
            return this.dataText.isBlank() || data() != null;
        }

        /**
         * Parses the digits-only text; nine digits at most keep it within int range.
         */
        private int cooldown() {
            return this.cooldownText.isEmpty() ? 0 : Integer.parseInt(this.cooldownText);
        }

        /// what keeps the entry from being saved - only the first problem is named
        @Nullable private Component problem() {
            if (this.content == null) return Ui.text("editor.missing");
            // The full-list check applies only to new entries, so an existing entry can still be
            // edited while the list is full.
            if (this.index < 0 && entries().size() >= ResourceSettings.MAX_ENTRIES) return Ui.text("list_full", ResourceSettings.MAX_ENTRIES);
            if (!dataValid()) return Ui.text("editor.nbt.invalid");
            if (!slotsValid()) return Ui.text("slots.invalid");

            // build runs here to check the data size and duplicates. sameTarget is tested against
            // every other entry, skipping the entry's own index.
            final ListEntry entry = build();
            if (entry != null && !entry.dataFits()) return Ui.text("editor.nbt.too_big");
            if (receiving() && !this.blacklist && this.amountText.isEmpty()) return Ui.text("editor.amount.missing");
            final List<ListEntry> others = entries();
            for (int i = 0; i < others.size(); i++) {
                if (i != this.index && entry != null && others.get(i).sameTarget(entry)) return Ui.text("editor.duplicate");
            }
            return null;
        }

        @Nullable private ListEntry build() {
            if (this.content == null) return null;
            // Blank gives 1, and anything below 1 is raised to 1, so "0" becomes 1.
            final int amount = this.amountText.isEmpty() ? 1 : Math.max(1, Integer.parseInt(this.amountText));
            // Cooldown, route and slots apply only to whitelist entries, with the cooldown only on
            // the receive page and the from slots only off it.
            final int cooldown = receiving() && !this.blacklist ? cooldown() : 0;
            final boolean slots = entriesSlot() && !this.blacklist;
            return new ListEntry(this.content, data(),
                    this.blacklist, amount, this.comparison, cooldown,
                    entriesRoute() && !this.blacklist ? this.route : null,
                    slots && !receiving() ? slots(this.fromText) : SlotSet.ANY,
                    slots ? slots(this.intoText) : SlotSet.ANY
            );
        }

        private void save() {
            // Saves only when problem() finds nothing. The original entry travels along so the
            // edit replaces it.
            final ListEntry entry = problem() == null ? build() : null;
            if (entry == null) return;
            if (this.index < 0) {
                CableSideScreen.this.sizeBeforeAdd = entries().size();
                CableSideScreen.this.addWait = ADD_WAIT;
            }
            putEntry(this.index, entry, this.original);
            closeEditor();
        }

        /// the config rows - defaults or offered data, overlaid with edits and the typed filter; changed values first
        private List<NbtLine> nbtLines() {
            // Values are layered in order: the known values, then edits made in the view, then
            // keys in the typed filter, each later layer winning. A line counts as changed when
            // its value differs from the default.
            final CompoundTag defaults = defaultsOf(this.content);
            final CompoundTag known = this.offeredData != null ? this.offeredData : defaults;
            final CompoundTag typed = data();
            final Map<String, Tag> values = new HashMap<>();
            known.getAllKeys().forEach(key -> values.put(key, known.get(key)));
            values.putAll(this.edited);
            if (typed != null) typed.getAllKeys().forEach(key -> values.put(key, typed.get(key)));
            final List<NbtLine> lines = new ArrayList<>();
            values.forEach((key, value) -> lines.add(new NbtLine(key, value, !Objects.equals(value, defaults.get(key)), shorten(value.toString()))));
            // Boolean false sorts before true, so keys whose known value differs from the default
            // come first, then the rest by readable name.
            lines.sort(Comparator.comparing((NbtLine line) -> Objects.equals(known.get(line.key()), defaults.get(line.key()))).thenComparing(line -> nbtName(line.key())));
            return lines;
        }

        private CompoundTag defaultsOf(@Nullable final ContentId content) {
            // Only a plain item id has defaults: the registered item's components. Tags, fluids
            // and chemicals get an empty tag, so every value they show counts as changed.
            if (content != null && !content.tag() && content.kind() == ContentId.Kind.ITEM && CableSideScreen.this.minecraft != null && CableSideScreen.this.minecraft.level != null) {
                return Candidate.encode(BuiltInRegistries.ITEM.get(content.id()).components(), CableSideScreen.this.minecraft.level.registryAccess());
            }
            return new CompoundTag();
        }

        private boolean checked(final NbtLine line) {
            final CompoundTag typed = data();
            return typed != null && typed.contains(line.key());
        }

        private void toggle(final NbtLine line) {
            // Unticking removes the key from the filter and keeps its value in edited, so the line
            // still shows it. Ticking copies the value into the filter and drops the edit. setData
            // then rewrites the filter text and rebuilds the lines.
            final CompoundTag typed = data();
            final CompoundTag data = typed == null ? new CompoundTag() : typed.copy();
            if (data.contains(line.key())) {
                data.remove(line.key());
                this.edited.put(line.key(), line.value());
            } else {
                data.put(line.key(), line.value().copy());
                this.edited.remove(line.key());
            }
            setData(data);
        }

        private void untickAll() {
            // Every filter value is saved as an edit before the filter is emptied, so the lines
            // keep showing them unticked.
            commitLineEdit();
            final CompoundTag typed = data();
            if (typed != null) typed.getAllKeys().forEach(key -> this.edited.put(key, typed.get(key)));
            setData(new CompoundTag());
        }

        private void setLineValue(final NbtLine line, final Tag value) {
            final CompoundTag typed = data();
            // A ticked key changes inside the filter text. An unticked key changes only in edited,
            // which affects what the line shows but not the saved entry.
            if (typed != null && typed.contains(line.key())) {
                final CompoundTag data = typed.copy();
                data.put(line.key(), value);
                setData(data);
            } else {
                this.edited.put(line.key(), value);
                this.nbtLines = nbtLines();
            }
        }

        private void setData(final CompoundTag data) {
            // An empty tag clears the text, which means no filter; otherwise the text is rewritten
            // in readable form.
            this.dataText = data.isEmpty() ? "" : ListEntry.readableData(data).toString();
            this.nbtLines = nbtLines();
        }

        /// numbers are typed in place, anything else opens the text panel
        private void editValue(final int index) {
            commitLineEdit();
            final NbtLine line = this.nbtLines.get(index);
            // Numbers get a field laid directly over the row's value column and added without a
            // rebuild. Floats and doubles also allow a dot, and every numeric type allows digits
            // and minus. The field opens with the current value as plainNumber writes it.
            if (line.value() instanceof NumericTag number && this.configList != null) {
                final boolean whole = !(number instanceof FloatTag) && !(number instanceof DoubleTag);
                final UiField field = new UiField(CableSideScreen.this.font, this.configList.rowX() + VALUE_X - 3, this.configList.rowY(index) + 2, this.configList.rowWidth() - VALUE_X + 2, 12, List::of);
                field.setMaxLength(24);
                field.setFilter(text -> text.chars().allMatch(c -> Character.isDigit(c) || c == '-' || !whole && c == '.'));
                field.setValue(plainNumber(number));
                field.setHighlightPos(0);
                field.valid(() -> parseNumber(number, field.getValue()) != null);
                this.lineField = CableSideScreen.this.addRenderableWidget(field);
                this.lineEdit = line;
                CableSideScreen.this.fields.add(field);
                CableSideScreen.this.pendingFocus = field;
            } else {
                // Other values open the text panel through a rebuild. Strings show their raw text,
                // anything else its SNBT form.
                this.textLine = line;
                this.textValue = line.value() instanceof StringTag string ? string.getAsString() : line.value().toString();
                CableSideScreen.this.rebuildWidgets();
                CableSideScreen.this.pendingFocus = this.textArea;
            }
        }

        private boolean typing(final NbtLine line) {
            return this.lineField != null && this.lineEdit != null && this.lineEdit.key().equals(line.key());
        }

        void commitLineEdit() {
            // The field is removed first, then its text is parsed to the line's numeric type and
            // applied. Text that does not parse is dropped and the value stays as it was.
            final NbtLine line = this.lineEdit;
            final UiField field = this.lineField;
            cancelLineEdit();
            if (line != null && field != null && line.value() instanceof NumericTag number) {
                final Tag value = parseNumber(number, field.getValue());
                if (value != null) setLineValue(line, value);
            }
        }

        private void cancelLineEdit() {
            // Removes the in-place field from the screen and from the field list, clearing focus
            // if it held it.
            if (this.lineField != null) {
                CableSideScreen.this.removeWidget(this.lineField);
                CableSideScreen.this.fields.remove(this.lineField);
                if (CableSideScreen.this.getFocused() == this.lineField) CableSideScreen.this.setFocused(null);
            }
            this.lineField = null;
            this.lineEdit = null;
        }

        private void closeTextPanel() {
            this.textLine = null;
            CableSideScreen.this.rebuildWidgets();
        }

        private void applyText() {
            // Applies only text that parses; otherwise the panel stays open.
            final Tag value = textValueTag();
            if (this.textLine != null && value != null) {
                final NbtLine line = this.textLine;
                this.textLine = null;
                setLineValue(line, value);
                CableSideScreen.this.rebuildWidgets();
            }
        }

        /// the text panel's value as a tag - strings as they are, anything else parsed as SNBT
        @Nullable
        private Tag textValueTag() {
            if (this.textLine == null) return null;
            // Strings take the text as it is, so any text is valid. Other values are parsed only
            // when the text has changed since the last call.
            if (this.textLine.value() instanceof StringTag) return StringTag.valueOf(this.textValue);
            if (!this.textValue.equals(this.textParsed)) {
                this.textParsed = this.textValue;
                this.textTag = parseValue(this.textValue);
            }
            return this.textTag;
        }

        void tick() {
            // Suggestions show only while the id field is focused and holds text.
            final boolean typingId = this.idField != null && this.idField.isFocused() && !this.idText.isBlank();
            if (this.suggestions != null) this.suggestions.visible = typingId;

            // delivery settings only for receive whitelist rules
            final boolean delivery = receiving() && !this.blacklist;
            if (this.comparisonButton != null) this.comparisonButton.visible = delivery;
            if (this.amountField != null) this.amountField.visible = delivery;
            if (this.cooldownField != null) this.cooldownField.visible = delivery;

            // Route and slot controls apply only to whitelist entries and are hidden for blacklist
            // ones.
            if (this.routeButton != null) this.routeButton.visible = !this.blacklist;
            if (this.fromField != null) this.fromField.visible = !this.blacklist;
            if (this.intoField != null) this.intoField.visible = !this.blacklist;

            if (this.configButton != null) this.configButton.active = this.content != null;
            if (this.applyButton != null) this.applyButton.active = textValueTag() != null;
            // The first problem is computed once per tick and kept, so the save button's state
            // follows the draft.
            this.problemNow = problem();
            if (this.saveButton != null) this.saveButton.active = this.problemNow == null;
        }

        private void typedId(final String text) {
            // Also runs on every setValue of the id field, so offer and clear come through here as
            // well.
            this.idText = text;
            final ContentId typed = selected.parse(text);
            // a different content drops the data brought along for the old one
            if (!Objects.equals(typed, this.content)) {
                this.offeredData = null;
                this.edited.clear();
            }
            this.content = typed;
            this.matches = search(text);
            tick();
        }

        /// catalog entries whose name or id contains the query - a leading # searches tags
        private List<ContentId> search(final String query) {
            // Example: "#Logs " trims and lowercases to "#logs" and searches the tag catalog for
            // "logs", returning at most 300 matches in catalog order. A blank query returns
            // nothing.
            final String wanted = query.trim().toLowerCase(Locale.ROOT);
            if (wanted.isEmpty()) return List.of();
            final boolean tags = wanted.startsWith("#");
            final String needle = tags ? wanted.substring(1) : wanted;
            return catalog(tags).stream().filter(suggestion -> suggestion.haystack().contains(needle)).limit(MAX_SUGGESTIONS).map(Suggestion::content).toList();
        }

        void offer(final ContentId offered, @Nullable final CompoundTag data) {
            // The id field is set first and the content and data after, so whatever the field's
            // change handler does with the text is overwritten by the offered values.
            if (this.idField != null) this.idField.setValue(offered.text());
            this.content = offered;
            this.offeredData = data;
            tick();
        }

        private void clear() {
            // Emptying the field goes through typedId first; content and offered data are then
            // cleared outright.
            if (this.idField != null) this.idField.setValue("");
            this.content = null;
            this.offeredData = null;
            tick();
        }

        /// enter confirms the innermost open part, picks the first suggestion, or saves
        void enter() {
            if (this.pickingRoute) closeRoutePicker();
            else if (this.lineField != null) commitLineEdit();
            else if (this.textLine != null) applyText();
            else if (this.configuring) closeConfig();
            else if (this.suggestions != null && this.suggestions.visible && !this.matches.isEmpty() && this.content == null) choose(this.matches.getFirst());
            else if (problem() == null) save();
            else finishTyping();
        }

        private void choose(final ContentId chosen) {
            // A chosen suggestion carries no data. Clearing focus hides the suggestion list at the
            // next tick check.
            offer(chosen, null);
            setFocused(null);
            tick();
        }

        private Component modeLabel() {
            return this.blacklist
                    ? Ui.bad(Component.literal("\u2718 ").append(Ui.text("blacklist")))
                    : Ui.good(Component.literal("\u2714 ").append(Ui.text("whitelist")));
        }

        private List<Component> idTooltip() {
            final List<Component> lines = new ArrayList<>();
            lines.add(Ui.text("editor.id.title"));
            lines.add(Ui.hint(Ui.text("editor.id.hint")));
            if (!this.idText.isBlank() && this.content == null) lines.add(Ui.text("editor.id.unknown").withStyle(ChatFormatting.RED));
            return lines;
        }

        private List<Component> cooldownTooltip() {
            // TOP_UP rules get their own wording of what the cooldown waits for.
            final String wait = this.comparison == ListEntry.Comparison.TOP_UP ? "editor.cooldown.hint.top_up" : "editor.cooldown.hint";
            return List.of(Ui.text("editor.cooldown"), Ui.hint(Ui.text(wait)), Ui.hint(Ui.text("editor.cooldown.limits")), Ui.action(Ui.text("type_number")));
        }

        private Component cooldownUnit() {
            final int ticks = cooldown();
            // 0 shows a no-cooldown label; otherwise the duration of that many ticks.
            return ticks == 0 ? Ui.text("editor.cooldown.none") : Ui.text("editor.cooldown.unit", Format.duration(ticks));
        }
        private List<Component> saveTooltip() {
            final Component problem = problem();
            return problem == null ? List.of() : List.of(problem.copy().withStyle(ChatFormatting.RED));
        }

        /// a header warning - a fresh notice, an id that belongs to another tab, or a content the faced block refuses
        @Nullable private Component warning() {
            if (this.notice != null && Util.getMillis() < this.noticeUntil) return this.notice;
            if (!this.idText.isBlank() && this.content == null) {
                // An id that does not parse on this tab is tried on every other filterable tab,
                // and the first one that parses it is named.
                for (final Resource tab : Resource.values()) {
                    if (tab != CableSideScreen.this.selected && tab.filterable() && tab.parse(this.idText) != null) return otherTab(tab.parse(this.idText), tab);
                }
            }
            // A receive whitelist rule for a content the faced block is known to refuse gets a
            // warning naming both.
            if (this.content != null && receiving() && !this.blacklist && faceTakes(this.content).map(ok -> !ok).orElse(false)) return Ui.text("editor.refused", blockName(), ContentIcons.name(this.content));
            return null;
        }

        /// an amount no single pull can deliver
        @Nullable private Component caution() {
            if (!receiving() || this.blacklist || this.amountText.isEmpty()) return null;
            // Long.parseLong reads the nine-digit text. The caution appears when overPull finds
            // the smallest delivery above the largest pull.
            return overPull(this.comparison, Long.parseLong(this.amountText)) ? Ui.text("editor.over_pull", amountText(largestPull())) : null;
        }

        private void warn(final Component text) {
            // The notice shows for four seconds from now; warning compares the clock each frame.
            this.notice = text;
            this.noticeUntil = Util.getMillis() + NOTICE_MILLIS;
        }

        void renderLabels(final GuiGraphics graphics) {
            // Header text first. In the config view it is the title or an invalid-data alert, and
            // in the route picker its title. Otherwise the first that applies of a warning, a
            // caution, or the plain title.
            final int left = left() + 1;
            final int slotTop = top();
            if (this.configuring) {
                if (this.textLine != null) title(graphics, Ui.text("editor.config.edit", CableSideScreen.nbtName(this.textLine.key())));
                else if (dataValid()) title(graphics, Ui.text("editor.config.title"));
                else alert(graphics, Ui.text("editor.config.invalid"), Ui.DANGER);
                return;
            }
            if (this.pickingRoute) {
                title(graphics, Ui.text("editor.route.title"));
                return;
            }
            final Component warning = warning();
            final Component caution = warning == null ? caution() : null;
            if (warning != null) alert(graphics, warning, Ui.DANGER);
            else if (caution != null) alert(graphics, caution, Ui.WARNING);
            else title(graphics, Ui.text(this.index < 0 ? "editor.new" : "editor.edit"));

            // the suggestions cover the other rows
            if (this.suggestions != null && this.suggestions.visible) return;
            graphics.drawString(CableSideScreen.this.font, Ui.text("editor.mode"), left, slotTop + MODE_Y + 2, Ui.TEXT, false);
            graphics.drawString(CableSideScreen.this.font, Ui.text("editor.nbt"), left, slotTop + NBT_LABEL_Y, Ui.TEXT, false);

            // Delivery captions appear only for receive whitelist rules, matching the controls
            // tick leaves visible. The unit sits right of the 16-pixel symbol button and the
            // 52-pixel amount field.
            if (receiving() && !this.blacklist) {
                graphics.drawString(CableSideScreen.this.font, Ui.text("editor.delivery"), left, slotTop + DELIVERY_Y + 2, Ui.TEXT, false);
                graphics.drawString(CableSideScreen.this.font, CableSideScreen.this.unit(), left() + CONTROL_X + 74, slotTop + DELIVERY_Y + 2, Ui.MUTED, false);
                graphics.drawString(CableSideScreen.this.font, Ui.text("editor.cooldown"), left, slotTop + COOLDOWN_Y + 2, Ui.TEXT, false);
                graphics.drawString(CableSideScreen.this.font, cooldownUnit(), left() + CONTROL_X + COOLDOWN_WIDTH + 3, slotTop + COOLDOWN_Y + 2, Ui.MUTED, false);
            } else if (CableSideScreen.this.entriesRoute() && !this.blacklist) {
                graphics.drawString(CableSideScreen.this.font, Ui.text("editor.route"), left, slotTop + DELIVERY_Y + 2, Ui.TEXT, false);
            }

            if (CableSideScreen.this.entriesSlot() && !this.blacklist) {
                // Slot captions and summaries come only where the form built slot fields, and the
                // take-from row only off the receive page.
                if (!CableSideScreen.this.receiving()) CableSideScreen.this.drawSlotRow(graphics, slotTop + fromRowY(), "take_from", slots(this.fromText), CableSideScreen.this.ownSlots());
                CableSideScreen.this.drawSlotRow(graphics, slotTop + intoRowY(), "put_into", slots(this.intoText), intoSlots());
            }
        }

        /// the header title with its marker, left of the header buttons
        private void title(final GuiGraphics graphics, final Component text) {
            // A small accent bar marks the title. The text scrolls from 6 pixels in to 3 pixels
            // before the leftmost header button.
            final int y = top() + HEADER_Y;
            graphics.fill(left() + 1, y, left() + 3, y + 7, Ui.ACCENT);
            labelText(graphics, text, left() + 6, y - 4, this.headerRight - 3, y + 12, Ui.TEXT);
        }

        /// a header warning with a warning sign in front
        private void alert(final GuiGraphics graphics, final Component text, final int color) {
            final int y = top() + HEADER_Y;
            graphics.drawString(CableSideScreen.this.font, "\u26A0", left() + 1, y, color, false);
            // Like title, but a warning sign takes the marker's place and the text starts 11
            // pixels in, in the given colour.
            labelText(graphics, text, left() + 11, y - 4, this.headerRight - 3, y + 12, color);
        }

        /// the entry's slot - a left click takes the carried stack's content, a right click clears it
        private final class GhostSlot extends AbstractWidget implements HasTooltip {
            GhostSlot(final int x, final int y) {
                super(x, y, 18, 18, Component.empty());
            }

            @Override
            protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
                Ui.slot(graphics, getX(), getY());
                ContentIcons.drawInGui(graphics, Editor.this.content, getX() + 1, getY() + 1);
                if (isHovered()) graphics.fill(getX() + 1, getY() + 1, getX() + 17, getY() + 17, 0x30FFFFFF);
            }

            @Override
            public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
                // Only left and right clicks over a visible slot are taken.
                if (!this.visible || !isMouseOver(mouseX, mouseY) || (button != 0 && button != 1)) return false;
                Ui.click();
                if (button == 1) Editor.this.clear();
                else {
                    final ListEntry held = heldEntry();
                    final ItemStack carried = menu.getCarried();
                    if (held != null) Editor.this.offer(held.content(), heldData());
                    // a stack this tab cannot take - name the tab that could, if any
                    else if (!carried.isEmpty()) {
                        Component elsewhere = null;
                        for (final Resource tab : Resource.values()) {
                            // The first other filterable tab that can read the carried stack is
                            // named. When none can, the notice says nothing here takes the stack.
                            if (elsewhere == null && tab != CableSideScreen.this.selected && tab.filterable()) elsewhere = otherTab(tab.contentOf(carried), tab);
                        }
                        Editor.this.warn(elsewhere != null ? elsewhere : Ui.text("editor.nothing_here", carried.getHoverName()));
                    }
                }
                return true;
            }

            @Override
            public List<Component> tooltip(final double mouseX, final double mouseY) {
                final List<Component> lines = new ArrayList<>();
                // Names the chosen content and its id, or asks for one; then a per-resource hint
                // and the clear action.
                if (Editor.this.content != null) {
                    lines.add(ContentIcons.name(Editor.this.content));
                    lines.add(Component.literal(Editor.this.content.text()).withStyle(ChatFormatting.DARK_GRAY));
                }
                else lines.add(Ui.text("editor.slot"));
                lines.add(Ui.hint(Ui.text("editor.slot." + CableSideScreen.this.selected.key())));
                lines.add(Ui.action(Ui.text("editor.slot.clear")));
                return lines;
            }

            @Override
            protected void updateWidgetNarration(final NarrationElementOutput output) {}
        }

        /// the suggestions below the id field - contents already listed without data are checked
        private final class SuggestionRows implements ScrollList.Rows {
            @Override
            public int count() {
                return Editor.this.matches.size();
            }

            @Override
            public void render(final GuiGraphics graphics, final int index, final int x, final int y, final int width, final int mouseX, final int mouseY) {
                final ContentId suggestion = Editor.this.matches.get(index);
                ContentIcons.drawInGui(graphics, suggestion, x, y);
                final boolean listed = entries().stream().anyMatch(entry -> entry.content().equals(suggestion) && entry.data() == null);
                // the name leaves room for the check mark
                final int end = x + width - (listed ? 12 : 3);
                ScrollList.scrollingText(graphics, CableSideScreen.this.font, ContentIcons.name(suggestion), x + 19, y, end, y + CableSideScreen.ROW_HEIGHT, listed ? Ui.MUTED : Ui.TEXT);
                if (listed) graphics.blitSprite(ALLOW, x + width - 11, y + 5, 9, 7);
            }

            @Override
            public void click(final int index, final int mouseX, final int mouseY, final int button) {
                // Any mouse button picks the suggestion.
                Ui.click();
                choose(Editor.this.matches.get(index));
            }

            @Override
            public List<Component> tooltip(final int index, final int mouseX, final int mouseY) {
                final ContentId suggestion = Editor.this.matches.get(index);
                // Name, id and mod name, the same as a list entry's first lines.
                return List.of(
                        ContentIcons.name(suggestion),
                        Component.literal(suggestion.text()).withStyle(ChatFormatting.DARK_GRAY),
                        Component.literal(ContentIcons.modName(suggestion)).withStyle(ChatFormatting.BLUE, ChatFormatting.ITALIC)
                );
            }
        }

        /// one row of the config view
        private record NbtLine(String key, Tag value, boolean changed, String shown) {}

        /// the config view's rows - the box ticks a key into the filter, the value side edits it
        private final class NbtRows implements ScrollList.Rows {
            @Override
            public int count() {
                return Editor.this.nbtLines.size();
            }

            @Override
            public void render(final GuiGraphics graphics, final int index, final int x, final int y, final int width, final int mouseX, final int mouseY) {
                final NbtLine line = Editor.this.nbtLines.get(index);
                final boolean checked = checked(line);
                // mouseX is relative to the row: from VALUE_X - 3 on it is the value side, before
                // that the tick box side.
                final boolean overValue = mouseX >= VALUE_X - 3;
                final boolean overBox = mouseX >= 0 && !overValue;
                graphics.fill(x + 3, y + 2, x + 15, y + 14, -15658218);
                graphics.fill(x + 4, y + 3, x + 14, y + 13, checked ? -9446246 : overBox ? -13683397 : -14275791);
                if (checked) graphics.blitSprite(CableSideScreen.ALLOW, x + 5, y + 5, 9, 7);
                ScrollList.scrollingText(graphics, CableSideScreen.this.font, Component.literal(nbtName(line.key())), x + 19, y, x + VALUE_X - 4, y + CableSideScreen.ROW_HEIGHT, Ui.TEXT);
                // While this line's number is typed in place, the value is left undrawn so the
                // field shows alone.
                if (typing(line)) return;
                if (overValue) graphics.blitSprite(UiField.HOVER, x + VALUE_X - 3, y + 2, width - VALUE_X + 2, 12);
                // Changed values are drawn in the accent colour, default ones muted.
                ScrollList.scrollingText(graphics, CableSideScreen.this.font, Component.literal(line.shown()), x + VALUE_X, y, x + width - 3, y + CableSideScreen.ROW_HEIGHT, line.changed() ? Ui.ACCENT : Ui.MUTED);
            }

            @Override
            public void click(final int index, final int mouseX, final int mouseY, final int button) {
                // Left clicks only. The value side starts an edit; the box side first commits any
                // number edit, then toggles the key.
                if (button != 0) return;
                Ui.click();
                if (mouseX >= VALUE_X - 3) editValue(index);
                else {
                    commitLineEdit();
                    toggle(Editor.this.nbtLines.get(index));
                }
            }

            @Override
            public List<Component> tooltip(final int index, final int mouseX, final int mouseY) {
                final NbtLine line = Editor.this.nbtLines.get(index);
                final String value = line.shown();
                final List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(nbtName(line.key())));
                lines.add(Component.literal(line.key()).withStyle(ChatFormatting.DARK_GRAY));
                lines.add(Component.literal(value).withStyle(line.changed() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
                if (line.changed()) lines.add(Ui.hint(Ui.text("editor.config.changed")));
                lines.add(Ui.hint(Ui.text(checked(line) ? "editor.config.ticked" : "editor.config.unticked")));
                // The last line names what a click would do at the current mouse position.
                final String action = mouseX >= VALUE_X - 3 ? "editor.config.edit_hint" : checked(line) ? "editor.config.uncheck" : "editor.config.check";
                lines.add(Ui.action(Ui.text(action)));
                return lines;
            }
        }
    }

    /// whether entries carry a route - none on a cable face
    boolean entriesRoute() {
        return false;
    }

    /**
     * No routes on a cable face, so the name is empty.
     */
    Component routeName(@Nullable final PadTarget route) {
        return Component.empty();
    }

    void initRoutePicker(final Editor editor) {}

    /// whether entries carry their own slots
    boolean entriesSlot() {
        // Entries get slot rows exactly when the settings have face slots.
        return settings().hasSlots();
    }

    /// the slots of the faced block, looked up once per build
    @Nullable private MachineSlots ownSlots;
    private boolean ownSlotsKnown;

    @Nullable MachineSlots ownSlots() {
        // The lookup is marked done only when a level is present, so a call without a level tries
        // again later. init resets the flag for each build.
        if (!this.ownSlotsKnown && this.minecraft != null && this.minecraft.level != null) {
            this.ownSlots = MachineSlots.at(this.minecraft.level, menu.facedPos());
            this.ownSlotsKnown = true;
        }
        return this.ownSlots;
    }

    /// the slots of the block a route leads to - unknown on a cable face
    @Nullable MachineSlots targetSlots(@Nullable final PadTarget route) {
        return null;
    }

    int slotFieldWidth() {
        // With the cable layout this is (162 - 50) / 2 = 56, under the 80-pixel cap.
        return Math.min(80, (layout().width() - SLOT_FIELD_X) / 2);
    }

    /// a slot row's caption, and beside its field what the slots mean on the machine
    void drawSlotRow(final GuiGraphics graphics, final int y, final String key, final SlotSet slots, @Nullable final MachineSlots machine) {
        final int x = layout().x();
        graphics.drawString(this.font, Ui.text("slots." + key), x + 1, y + 2, Ui.TEXT, false);
        // The summary is the machine's reading of the set. With no machine it is a muted "any"
        // when the set accepts any slot, and nothing otherwise.
        final Component summary = machine != null ? machine.summary(slots) : slots.any() ? Ui.muted(Ui.text("slots.any")) : null;
        if (summary != null) labelText(graphics, summary, x + SLOT_FIELD_X + slotFieldWidth() + 4, y - 2, layout().right(), y + 14, Ui.MUTED);
    }

    List<Component> slotTooltip(final String key, final String hint, @Nullable final MachineSlots machine) {
        // Caption, hint, the machine's legend when one is known, then the slot syntax hint.
        final List<Component> lines = new ArrayList<>();
        lines.add(Ui.text("slots." + key));
        lines.add(Ui.hint(Ui.text("slots." + hint)));
        if (machine != null) lines.addAll(machine.legend());
        lines.add(Ui.hint(Ui.text("slots.syntax")));
        return lines;
    }

    /// scrolling text in label coordinates, which are relative to the panel
    void labelText(final GuiGraphics graphics, final Component text, final int left, final int top, final int right, final int bottom, final int color) {
        graphics.pose().pushPose();
        // The pose is moved back by the panel origin while the bounds are moved forward by it. The
        // text lands where the label coordinates put it, and scrollingText receives screen
        // coordinates.
        graphics.pose().translate(-this.leftPos, -this.topPos, 0.0F);
        ScrollList.scrollingText(graphics, this.font, text, this.leftPos + left, this.topPos + top, this.leftPos + right, this.topPos + bottom, color);
        graphics.pose().popPose();
    }

    /**
     * key and hint name the caption and tooltip texts, edit is what a changed field sends, synced
     * reads the current set, and machine explains the slots where known.
     */
    record SlotRow(String key, String hint, CableSideMenu.Edit edit, Supplier<SlotSet> synced, @Nullable MachineSlots machine) {}

    /// the face's slot rows - receiving only puts into the faced block
    List<SlotRow> faceSlotRows() {
        if (receiving()) {
            return List.of(new SlotRow("put_into", "put_into.hint.receive", CableSideMenu.Edit.SET_RECEIVE_INTO, () -> settings().receiveInto(), ownSlots()));
        }
        // Sending has two rows. Its put-into row asks targetSlots(null), which here gives no
        // machine.
        return List.of(
                new SlotRow("take_from", "take_from.hint", CableSideMenu.Edit.SET_TAKE_FROM, () -> settings().takeFrom(), ownSlots()),
                new SlotRow("put_into", "put_into.hint.send", CableSideMenu.Edit.SET_SEND_INTO, () -> settings().sendInto(), targetSlots(null))
        );
    }

    void addFaceSlotRows(final int y) {
        int top = y;
        for (final SlotRow row : faceSlotRows()) {
            // Each field reads its synced set and sends the parsed set straight to the server with
            // the row's edit.
            final SlotField field = addRenderableWidget(new SlotField(this.font, this.leftPos + layout().x() + SLOT_FIELD_X, this.topPos + top, slotFieldWidth(), 12, row.synced(), slots -> PacketDistributor.sendToServer(CableSideEditPayload.slots(menu.containerId, this.selected, row.edit(), slots)), () -> slotTooltip(row.key(), row.hint(), row.machine())));
            field.setHint(Ui.text("slots.any").withStyle(ChatFormatting.DARK_GRAY));
            this.fields.add(field);
            top += SLOT_ROW;
        }
    }

    Component slotsAbout() {
        return Ui.text(receiving() ? "slots.about_receive" : "slots.about_pull");
    }

    /// the slot rows' captions, an explanation, then the legend of each machine with named slots as far as room allows
    void drawFaceSlots(final GuiGraphics graphics, final int y) {
        // Each machine's legend is drawn once even when two rows share it. Drawing stops at the
        // first legend line that would pass the layout bottom.
        int top = y;
        final int x = layout().x() + 1;
        final int width = layout().width() - 2;
        final List<MachineSlots> machines = new ArrayList<>();
        for (final SlotRow row : faceSlotRows()) {
            drawSlotRow(graphics, top, row.key(), row.synced().get(), row.machine());
            if (row.machine() != null && !row.machine().roles().isEmpty() && !machines.contains(row.machine())) machines.add(row.machine());
            top += SLOT_ROW;
        }
        top += 4;
        final Component about = slotsAbout();
        graphics.drawWordWrap(this.font, about, x, top, width, Ui.MUTED);
        top += this.font.wordWrapHeight(about, width) + 6;
        for (final MachineSlots machine : machines) {
            for (final Component line : machine.legend()) {
                if (top + 9 > layout().bottom()) return;
                graphics.drawString(this.font, line, x, top, Ui.MUTED, false);
                top += 10;
            }
        }
    }

    boolean seesBlock() {
        // Here the screen always sees the faced block, so faceTakes asks the transfers.
        return true;
    }

    /// the name of the faced block
    Component blockName() {
        // Empty without a level; otherwise the name of the block at the faced position.
        if (this.minecraft == null || this.minecraft.level == null) return Component.empty();
        return this.minecraft.level.getBlockState(menu.facedPos()).getBlock().getName();
    }

    private Component emptyText() {
        // An empty receive list reads as receiving everything, an empty pull list as an empty
        // filter.
        return Ui.text(receiving() ? "receive_everything" : "empty_filter");
    }

    /// what a whitelist or blacklist entry does on this page
    private Component modeLine(final boolean blacklist) {
        // Four keys: allow or refuse, for receive or pull; e.g. mode.refuse.pull for a blacklist
        // filter entry.
        final String key = "mode." + (blacklist ? "refuse" : "allow") + "." + (receiving() ? "receive" : "pull");
        return Ui.text(key).withStyle(blacklist ? ChatFormatting.RED : ChatFormatting.GREEN);
    }

    private List<Component> entryTooltip(final ListEntry entry) {
        // Lines in order: name, a refusal warning, id, mod name, the data shortened to 300
        // characters, mode, and restricted slots. For receive whitelist rules the rule summary, an
        // over-pull caution and the cooldown follow. The edit hint comes last.
        final List<Component> lines = new ArrayList<>();
        lines.add(ContentIcons.name(entry.content()));
        if (refused(entry)) lines.add(Ui.text("refused", blockName()).withStyle(ChatFormatting.RED));
        lines.add(Component.literal(entry.content().text()).withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal(ContentIcons.modName(entry.content())).withStyle(ChatFormatting.BLUE, ChatFormatting.ITALIC));
        if (entry.data() != null) lines.add(Ui.hint(Ui.text("data", shorten(ListEntry.readableData(entry.data()).toString()))));
        lines.add(modeLine(entry.blacklist()));
        if (!entry.from().any()) lines.add(Ui.text("slots.now", Ui.text("slots.take_from"), entry.from().text()).withStyle(ChatFormatting.AQUA));
        if (!entry.into().any()) lines.add(Ui.text("slots.now", Ui.text("slots.put_into"), entry.into().text()).withStyle(ChatFormatting.AQUA));
        if (receiving() && !entry.blacklist()) {
            // TOP_UP has its own summary without a comparison word.
            final MutableComponent rule = entry.comparison() == ListEntry.Comparison.TOP_UP
                    ? Ui.text("rule_summary.top_up", amountText(entry.amount()))
                    : Ui.text("rule_summary", Component.translatable(entry.comparison().translationKey()), amountText(entry.amount()));
            lines.add(rule.withStyle(ChatFormatting.YELLOW));
            if (overPull(entry.comparison(), entry.amount())) lines.add(Ui.text("over_pull", amountText(largestPull())).withStyle(ChatFormatting.GOLD));

            if (entry.cooldown() > 0) {
                final String wait = entry.comparison() == ListEntry.Comparison.TOP_UP ? "cooldown_summary.top_up" : "cooldown_summary";
                lines.add(Ui.text(wait, entry.cooldown(), Format.duration(entry.cooldown())).withStyle(ChatFormatting.YELLOW));
            }
        }
        lines.add(Ui.action(Ui.text("edit_hint")));
        return lines;
    }
    private List<Component> addTooltip() {
        // A full list swaps the add hint for the list-full message with the limit.
        if (entries().size() >= ResourceSettings.MAX_ENTRIES) return List.of(Ui.text("list_full", ResourceSettings.MAX_ENTRIES));
        return List.of(Ui.text("add"), Ui.hint(Ui.text("add.hint")));
    }

    private List<Component> comparisonTooltip(final ListEntry.Comparison current) {
        // Lists the hint of every comparison, the current one in yellow.
        final List<Component> lines = new ArrayList<>();
        lines.add(Ui.text("comparison"));
        for (final ListEntry.Comparison comparison : ListEntry.Comparison.values()) {
            lines.add(Component.translatable(comparison.translationKey() + ".hint").withStyle(comparison == current ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        }
        lines.add(Ui.action(Ui.text("switch_mode")));
        return lines;
    }

    private List<Component> amountTooltip() {
        // Inside a PadMenu the limit is the pad's largest pull. On a cable the range runs from the
        // NONE to the ULTIMATE capacity.
        if (menu instanceof PadMenu) return List.of(Ui.text("amount"), Ui.hint(Ui.text("pad.amount.free")), Ui.hint(Ui.text("pad.amount.limit", amountText(largestPull()))), Ui.hint(Ui.text("amount.one_slot")), Ui.action(Ui.text("type_number")));
        return List.of(Ui.text("amount"), Ui.hint(Ui.text("amount.free")), Ui.hint(Ui.text("amount.limit", amountText(CableUpgrade.NONE.capacity(this.selected)), amountText(CableUpgrade.ULTIMATE.capacity(this.selected)))), Ui.hint(Ui.text("amount.one_slot")), Ui.action(Ui.text("type_number")));
    }

    /// the most a single pull can move for this resource
    private int largestPull() {
        // A cable's largest pull is the ULTIMATE tier's capacity rather than the installed
        // upgrade's, so a rule is flagged only when no tier could deliver it.
        return (menu instanceof PadMenu ? Pad.LIMITS : CableUpgrade.ULTIMATE).capacity(this.selected);
    }

    private boolean overPull(final ListEntry.Comparison comparison, final long amount) {
        // smallestDelivery gives the least the rule needs moved at once. Above largestPull, no
        // single pull can reach it.
        return comparison.smallestDelivery(amount) > largestPull();
    }

    private List<Component> speedTooltip() {
        // Inside a PadMenu a pad-specific hint replaces the upgrade one. The current interval and
        // the ticks until the next pull are always added.
        final CableUpgrade upgrade = menu.upgrade();
        final Component hint = menu instanceof PadMenu
                ? Ui.text("pad.speed.hint")
                : Ui.text("speed.hint", upgrade.minInterval(), upgradeName(upgrade));
        return List.of(Ui.text("speed"), Ui.hint(hint), Ui.hint(Ui.text("speed.now", Format.seconds(settings().interval(upgrade)), ticksToPull())), Ui.action(Ui.text("type_number")));
    }

    private List<Component> upgradeTooltip() {
        // Shows what the face does without an upgrade: NONE's minimum interval and its capacity
        // for the selected resource.
        final CableUpgrade none = CableUpgrade.NONE;
        return List.of(Ui.text("upgrade.slot"), Ui.hint(Ui.text("upgrade.slot.hint")), Ui.hint(Ui.text("upgrade.none", none.minInterval(), amountText(none.capacity(this.selected)))));
    }

    private static Component upgradeName(final CableUpgrade upgrade) {
        // upgrade.displayName receives the text for the NONE tier's name.
        return upgrade.displayName(Ui.text("upgrade.none_name"));
    }

    private static String shorten(final String text) {
        // Texts over 300 characters are cut to 300 and get an ellipsis, 301 characters in all.
        return text.length() > MAX_SHOWN_LENGTH ? text.substring(0, MAX_SHOWN_LENGTH) + '\u2026' : text;
    }

    /// a number as typed - floats and doubles without exponent or float widening noise
    private static String plainNumber(final NumericTag number) {
        // Example: a float 1.0E-5 becomes "0.000010" rather than exponent form. Going through
        // Float.toString first keeps 0.1f as "0.1" instead of its widened double digits. NaN and
        // infinities fall to the default branch.
        return switch (number) {
            case FloatTag value when Float.isFinite(value.getAsFloat()) -> new BigDecimal(Float.toString(value.getAsFloat())).toPlainString();
            case DoubleTag value when Double.isFinite(value.getAsDouble()) -> BigDecimal.valueOf(value.getAsDouble()).toPlainString();
            default -> number.getAsNumber().toString();
        };
    }

    /// the text as a tag of the same numeric type, or null when it does not parse
    @Nullable private static Tag parseNumber(final NumericTag like, final String text) {
        try {
            // Example: "200" for a ByteTag overflows, throws and gives null; "1-2" also fails,
            // though the field filter lets a minus anywhere. The default branch covers DoubleTag
            // and any other numeric tag.
            return switch (like) {
                case ByteTag ignored -> ByteTag.valueOf(Byte.parseByte(text));
                case ShortTag ignored -> ShortTag.valueOf(Short.parseShort(text));
                case IntTag ignored -> IntTag.valueOf(Integer.parseInt(text));
                case LongTag ignored -> LongTag.valueOf(Long.parseLong(text));
                case FloatTag ignored -> FloatTag.valueOf(Float.parseFloat(text));
                default -> DoubleTag.valueOf(Double.parseDouble(text));
            };
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /// the text as one SNBT value, or null when it does not parse or leaves anything over
    @Nullable private static Tag parseValue(final String text) {
        // Example: "[1, 2]" parses to a list, while "1b extra" leaves text over and gives null.
        // Trailing whitespace is skipped before the check, so "1b " is accepted.
        try {
            final StringReader reader = new StringReader(text);
            final Tag tag = new TagParser(reader).readValue();
            reader.skipWhitespace();
            return reader.canRead() ? null : tag;
        } catch (final CommandSyntaxException e) {
            return null;
        }
    }

    /// the path half of a data key as a readable name
    private static String nbtName(final String key) {
        // Example: "minecraft:max_damage" becomes "Max damage". A key without a colon keeps its
        // whole text, since indexOf gives -1, and a key ending in a colon is returned as it is.
        final String path = key.substring(key.indexOf(':') + 1).replace('_', ' ');
        return path.isEmpty() ? key : Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    private List<Component> perPullTooltip() {
        // Energy's row is per tick, others per pull. Inside a PadMenu the hint states the pad's
        // capacity; on a cable it names the upgrade and adds a line about the amount being shared.
        final CableUpgrade upgrade = menu.upgrade();
        final String row = this.selected == Resource.ENERGY ? "per_tick" : "per_pull";
        if (menu instanceof PadMenu) return List.of(Ui.text(row), Ui.hint(Ui.text("pad." + row + ".hint", amountText(upgrade.capacity(this.selected)))), Ui.action(Ui.text("type_number")));
        final Component limit = Ui.hint(Ui.text(row + ".hint", amountText(upgrade.capacity(this.selected)), upgradeName(upgrade)));
        return List.of(Ui.text(row), limit, Ui.hint(Ui.text("per_pull.shared")), Ui.action(Ui.text("type_number")));
    }

    private List<Component> speedStepTooltip() {
        // Names the interval step in ticks and the shift multiplier.
        return List.of(Ui.hint(Ui.text("step", ResourceSettings.INTERVAL_STEP + " " + Ui.text("unit.ticks").getString())), Ui.action(Ui.text("step.shift")));
    }

    private List<Component> amountStepTooltip() {
        // Names the resource's amount step with its unit.
        return List.of(Ui.hint(Ui.text("step", amountText(this.selected.step()))), Ui.action(Ui.text("step.shift")));
    }

    private Component unit() {
        // The selected resource's unit text, used in setting rows, editor captions and amountText.
        return Component.translatable(this.selected.unitKey());
    }

    String amountText(final int amount) {
        // Joins the number and the unit's text with a space.
        return amount + " " + unit().getString();
    }
}
