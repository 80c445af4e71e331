/*
 * A two-pane screen for the handheld network tool: the left column lists channels, grouped under
 * section headings and filtered by a fuzzy search. The right pane shows a card for the selected
 * channel and one of up to five tabs, or a creation form while `creating` is set. All channel,
 * pad, usage and summary data is read from the menu, and every user action goes back through
 * `menu.send` with an `Action`. The widget set is rebuilt through `rebuildWidgets()` whenever the
 * tab, the creation mode or the menu's selection changes; `containerTick` notices selection
 * changes that come back from the server. The tab, searches, open pad groups, pad scroll and
 * expanded summary pads are saved to `ScreenMemory` in `removed()` and restored in the
 * constructor.
 */
package com.fenralia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.fenralia.cable.ContentId;
import com.fenralia.cable.ListEntry;
import com.fenralia.cable.PlayerInventory;
import com.fenralia.cable.Resource;
import com.fenralia.cable.ResourceSettings;
import com.fenralia.client.ui.Format;
import com.fenralia.client.ui.Fuzzy;
import com.fenralia.client.ui.HasTooltip;
import com.fenralia.client.ui.ModScreen;
import com.fenralia.client.ui.ScrollList;
import com.fenralia.client.ui.Ui;
import com.fenralia.client.ui.UiButton;
import com.fenralia.client.ui.UiField;
import com.fenralia.client.ui.UiTab;
import com.fenralia.wireless.Channel;
import com.fenralia.wireless.ChannelAccess;
import com.fenralia.wireless.ChannelPermission;
import com.fenralia.wireless.ChannelRole;
import com.fenralia.wireless.ChannelSection;
import com.fenralia.wireless.ChannelView;
import com.fenralia.wireless.NetworkToolMenu;
import com.fenralia.wireless.Pad;
import com.fenralia.wireless.PadInfo;
import com.fenralia.wireless.PadSettings;
import com.fenralia.wireless.PadStatus;
import com.fenralia.wireless.PadSummary;
import com.fenralia.wireless.PadTarget;
import com.fenralia.wireless.WirelessNetwork;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** The handheld tool's whole face: channels on the left, a card and its pane — inventory, pads, members, settings, summary — on the right. */
public class NetworkToolScreen extends ModScreen<NetworkToolMenu> {
    /**
     * `init()` picks `imageWidth` from the GUI width within these two bounds; `HEIGHT` never
     * varies, so the vertical layout constants below are absolute offsets from `topPos`.
     */
    private static final int MIN_WIDTH = 320,
            MAX_WIDTH = 384,
            HEIGHT = 234;
    /**
     * Y of the divider drawn under the title in `renderBg`, just above the search field at
     * `SEARCH_Y`.
     */
    private static final int TITLE_DIVIDER_Y = 18;
    /**
     * Left column geometry: the channel search field sits at `SEARCH_Y`, with the channel list 17
     * pixels below it at `LIST_Y`, both `LEFT_WIDTH` wide.
     */
    private static final int LEFT_X = 6,
            LEFT_WIDTH = 98,
            SEARCH_Y = 22,
            LIST_Y = 39;
    /**
     * The channel list is `NETWORK_ROWS` rows of `NETWORK_ROW` pixels plus 2 for its border, so 9
     * * 20 + 2 = 182 pixels tall; `NetworkRows.render` draws its name and detail lines within one
     * 20-pixel row.
     */
    private static final int NETWORK_ROW = 20,
            NETWORK_ROWS = 9;
    /**
     * The right pane starts at `RIGHT_X`; its width `rightWidth` is derived in `init()` from
     * `imageWidth`, so only its left edge is fixed here.
     */
    private static final int RIGHT_X = 108,
            CARD_Y = 22,
            CARD_HEIGHT = 26;
    /**
     * The tab strip sits under the card (22 + 26 = 48, then a 3-pixel gap to 51) and is followed
     * by a divider at `TABS_DIVIDER_Y`, with tab content starting at `CONTENT_Y`.
     */
    private static final int TABS_Y = 51,
            TAB_HEIGHT = 13;
    private static final int TABS_DIVIDER_Y = 65,
            CONTENT_Y = 68;
    /**
     * The pad list holds `PAD_ROWS` rows of `ROW_HEIGHT` plus 2, so 7 * 16 + 2 = 114 pixels,
     * starting `FIELD_HEIGHT` + 3 below `CONTENT_Y` to clear the pad search field.
     */
    private static final int ROW_HEIGHT = 16,
            FIELD_HEIGHT = 14,
            PAD_ROWS = 7;
    /**
     * The usage block on the pads tab takes two lines: times and loaded count at `USAGE_Y`,
     * per-resource amounts at `USAGE_Y + USAGE_LINE`. `hoveredTooltip` hit-tests both lines as one
     * `USAGE_LINE * 2` tall area.
     */
    private static final int USAGE_Y = 203,
            USAGE_LINE = 12;
    private static final int MEMBER_ROWS = 7;
    /**
     * The summary list holds 11 rows of 12 pixels plus 2, so 134 pixels. `drawSmall` scales
     * 16-pixel icons to 12 so they fit this row height.
     */
    private static final int SUMMARY_ROW = 12,
            SUMMARY_ROWS = 11;
    /**
     * `summaryTicks` counts up to this value only while the summary tab is showing; `askSummary()`
     * resets it to zero.
     */
    private static final int SUMMARY_REFRESH = 40; // ticks between re-asking live counts
    /**
     * The member name field and its add button sit on the `ADD_MEMBER_Y` row. The cancel, create,
     * save and delete/leave buttons share the bottom row at `BUTTONS_Y`.
     */
    private static final int ADD_MEMBER_Y = 190,
            ADD_WIDTH = 52,
            BUTTONS_Y = 213,
            BUTTON_HEIGHT = 13;
    /**
     * Form layout: labels take `FORM_LABEL_WIDTH` on the left. Swatches sit 16 below the form top
     * and the access options 48 below it, each of the latter one `ACCESS_ROW` tall. The 16 dye
     * colours form a grid of 8 per row at `SWATCH_STEP` spacing.
     */
    private static final int FORM_LABEL_WIDTH = 34,
            NEW_FORM_Y = 56,
            SETTINGS_FORM_Y = 74,
            SWATCH = 12,
            SWATCH_STEP = 14,
            ACCESS_ROW = 15;
    private static final int ROLE_RIGHT = 16; // role text ends this far before the pane's right edge
    /**
     * Size of the remove icon at the right end of each member row; `overRemove` treats everything
     * from `REMOVE_SIZE + 3` pixels before the row's right edge as the remove target.
     */
    private static final int REMOVE_SIZE = 9;
    /**
     * `containerTick` loads `messageTicks` with this value when a new menu message appears and
     * counts it down; `renderOver` shows the message only while it is above zero.
     */
    private static final int MESSAGE_TICKS = 100; // five seconds

    /**
     * The order here is not the display order: `tabs(ChannelView)` decides which tabs a channel
     * offers and in what order, and `tabName` derives each tab's translation key from the
     * lower-cased constant name.
     */
    private enum Tab {
        INVENTORY,
        PADS,
        MEMBERS,
        SETTINGS,
        SUMMARY
    }

    /**
     * Restored from `ScreenMemory` in the constructor. `init()` replaces it when the selected
     * channel does not offer it, so a remembered tab can't strand the screen.
     */
    private Tab tab = Tab.PADS;

    /** Creating a network (as opposed to customising the one selected). */
    private boolean creating;

    /* The list. */
    private String search = "";
    /**
     * The cached navigator rows. `rowsFor` and `rowsSearch` record the channel list (by identity)
     * and the search text they were built from, so `listRows()` rebuilds only when either changes.
     */
    private List<ListRow> listRows = List.of();
    @Nullable private List<ChannelView> rowsFor;
    @Nullable private String rowsSearch;
    /**
     * The pad tab's filter text. Its responder also bumps `openVersion`, because `PadRows` keys
     * its cache on that counter and not on the text.
     */
    private String padSearch = "";

    /* Shared draft: either a brand-new network, or the selected one's settings tab being edited. */
    private String draftName = "";
    /**
     * Colour and access that `openCreate()` resets the draft to; `saveNetwork()` packs both into
     * the action's meta integer.
     */
    private DyeColor draftColor = DyeColor.CYAN;
    private ChannelAccess draftAccess = ChannelAccess.PRIVATE;
    @Nullable private UUID draftFor; // which network's settings the draft holds, so it survives rebuilds

    /* Pads tab. The set of opened group headings lives in ScreenMemory — it's a per-screen
     * preference, not part of the handheld item. */
    private final Set<String> openGroups = new HashSet<>();
    /**
     * Compared against `PadRows.builtOpen`. Any change to `openGroups` or `padSearch` must
     * increment it, or the pad list keeps showing stale rows.
     */
    private int openVersion; // bumps when a group opens/closes or the search changes, so the row cache rebuilds
    /**
     * Non-null only while the pads tab is built. `keepPadScroll()` reads it, and `init()` clears
     * it before rebuilding.
     */
    @Nullable private ScrollList padList;
    private double padScroll; // kept when the list itself rebuilds (search, open, refresh)
    @Nullable private UUID padScrollFor; // which network's pads that position belongs to
    private int rightWidth = LEFT_WIDTH + 108; // recomputed from the GUI width in init()

    /* Summary tab. */
    private String summarySearch = "";
    /**
     * Ids of the summary pads whose detail is open; they survive closing the screen through
     * `ToolPlace`. `expandedVersion` is bumped on every toggle so `SummaryRows` rebuilds, and
     * `summaryTicks` counts ticks since the last `askSummary()`.
     */
    private final Set<UUID> expanded = new HashSet<>();
    private int expandedVersion;
    private int summaryTicks;

    /* Widgets the render code reads back. */
    @Nullable private UiField searchField;
    /**
     * These are set only by the `init()` branch that builds them and reset to null at the start of
     * each `init()`, so a non-null value means the widget is on screen now.
     */
    @Nullable private UiField nameField;
    @Nullable private UiField memberField;
    @Nullable private ScrollList memberList;
    @Nullable private UiButton saveButton;
    /**
     * Compared with `menu.selected()` in `containerTick` to detect a selection change, and used by
     * `keepPadScroll()` to tag the saved scroll with the network it belonged to.
     */
    @Nullable private UUID builtFor; // the selection widgets were built for
    private int seenMessages; // last applied menu.messages()
    private int messageTicks; // how long the latest message stays

    /**
     * The current message count is taken as already seen, so a message left on the menu from
     * earlier does not flash up when the screen opens. A saved `ToolPlace`, if any, then restores
     * where the player was.
     */
    public NetworkToolScreen(NetworkToolMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = MIN_WIDTH;
        this.imageHeight = HEIGHT;
        seenMessages = menu.messages();
        // `recall` may return null, for example on the first opening, in which case every field
        // keeps its default.
        ToolPlace place = ScreenMemory.recall(NetworkToolScreen.class, ToolPlace.class);
        if (place != null) {
            tab = place.tab();
            padSearch = place.padSearch();
            openGroups.addAll(place.openGroups());
            padScroll = place.padScroll();
            padScrollFor = place.padScrollFor();
            expanded.addAll(place.expanded());
            summarySearch = place.summarySearch();
        }
    }

    /** Where you were on the screen when you closed it. */
    private record ToolPlace(
            Tab tab,
            String padSearch,
            java.util.Set<String> openGroups,
            double padScroll,
            @org.jetbrains.annotations.Nullable java.util.UUID padScrollFor,
            java.util.Set<java.util.UUID> expanded,
            String summarySearch) {}

    /**
     * Saves the screen's place before closing. `keepPadScroll()` runs first so the scroll position
     * saved is the list's current one, not the one from the last rebuild.
     */
    @Override
    public void removed() {
        keepPadScroll();
        // The sets are copied, so later edits to `openGroups` or `expanded` by a new instance do
        // not reach the saved record.
        ScreenMemory.remember(NetworkToolScreen.class, new ToolPlace(
                tab, padSearch, Set.copyOf(openGroups), padScroll, padScrollFor,
                Set.copyOf(expanded), summarySearch));
        super.removed();
    }

    /**
     * Copies the live scroll out of the pad list. It tags the value with `builtFor` rather than
     * `menu.selected()`, because the selection may already have moved on and the scroll belongs to
     * the network the list was built for.
     */
    private void keepPadScroll() {
        if (padList != null) {
            padScroll = padList.scroll();
            padScrollFor = builtFor;
        }
    }

    /**
     * Rebuilds the whole widget set for the current mode, selection and tab. The `creating` branch
     * and the no-selection case return early; otherwise the tab strip is followed by the chosen
     * tab's widgets. Every path that changes what is shown calls `rebuildWidgets()`, which lands
     * here.
     */
    @Override
    protected void init() {
        // For example, a GUI 360 wide gives 352, one 300 wide is raised to 320, and one 500 wide
        // is capped at 384. The value is set before `super.init()` so that `leftPos` and every
        // widget placed below use it.
        this.imageWidth = Math.clamp(this.width - 8, MIN_WIDTH, MAX_WIDTH);
        // The right pane runs from `RIGHT_X` to 6 pixels short of the panel's edge: at
        // `imageWidth` 352 that is 352 - 108 - 6 = 238.
        rightWidth = imageWidth - RIGHT_X - 6;
        super.init();
        keepPadScroll(); // the widgets the scroll position belonged to are about to be rebuilt
        padList = null;
        nameField = null;
        memberField = null;
        memberList = null;
        saveButton = null;
        // Records which selection this widget set reflects; `containerTick` rebuilds when
        // `menu.selected()` differs from it.
        builtFor = menu.selected();

        // New network.
        addRenderableWidget(UiButton.text(
                leftPos + imageWidth - 6 - 84,
                topPos + 3,
                84,
                BUTTON_HEIGHT,
                () -> text("new"),
                () -> List.of(text("new"), Ui.hint(text("new.hint"))),
                this::openCreate).on(() -> creating));
        // Back to your own inventory, always leaving creation mode.
        int youWidth = font.width(text("you")) + 12;
        // The "you" button is placed 4 pixels left of the 84-wide "new" button at the panel's top
        // right. Its width is the label's width plus 12 of padding.
        addRenderableWidget(UiButton.text(
                leftPos + imageWidth - 6 - 84 - 4 - youWidth,
                topPos + 3,
                youWidth,
                BUTTON_HEIGHT,
                () -> text("you"),
                () -> List.of(text("you"), Ui.hint(text("you.hint"))),
                () -> {
                    // Clearing `creating` and forcing the inventory tab before rebuilding means
                    // the pane shows the player's own inventory tab, not the creation form.
                    creating = false;
                    tab = Tab.INVENTORY;
                    // Selects the player's personal channel by the player's own UUID. The menu
                    // answers asynchronously, so the rebuild below may still see the old selection
                    // until `containerTick` rebuilds again.
                    menu.send(NetworkToolMenu.Action.SELECT, minecraft.player.getUUID(), null, "", 0);
                    rebuildWidgets();
                }));

        // Channel search.
        searchField = addRenderableWidget(new UiField(
                font,
                leftPos + LEFT_X,
                topPos + SEARCH_Y,
                LEFT_WIDTH,
                FIELD_HEIGHT,
                () -> List.of(text("search"), Ui.hint(text("search.hint")))));
        // The channel search keeps its text in `search` through the responder, so it survives
        // rebuilds; `listRows()` picks up a change on its next call.
        searchField.setHint(text("search").withColor(0x8C969F));
        searchField.setMaxLength(32);
        searchField.setValue(search);
        searchField.setResponder(value -> search = value);

        // The channel list is present in every mode, including creation, so clicking a channel can
        // leave the form (see `NetworkRows.click`).
        addRenderableWidget(new ScrollList(
                leftPos + LEFT_X,
                topPos + LIST_Y,
                LEFT_WIDTH,
                NETWORK_ROWS * NETWORK_ROW + 2,
                NETWORK_ROW,
                new NetworkRows(),
                this::emptyText));

        // In creation mode the right pane holds only the form and its two buttons; no card tabs
        // are built, and `updateButtons()` sets the create button's state at once.
        if (creating) {
            initForm(NEW_FORM_Y);
            addRenderableWidget(UiButton.text(
                    leftPos + imageWidth - 6 - 60 - 4 - 50,
                    topPos + BUTTONS_Y,
                    50,
                    BUTTON_HEIGHT,
                    () -> Component.translatable("gui.cancel"),
                    List::of,
                    this::closeCreate));
            saveButton = addRenderableWidget(UiButton.text(
                    leftPos + imageWidth - 6 - 60,
                    topPos + BUTTONS_Y,
                    60,
                    BUTTON_HEIGHT,
                    () -> text("create"),
                    List::of,
                    () -> {
                        // Guards against a press arriving after creation mode ended but before the
                        // widget set was replaced.
                        if (creating) {
                            saveNetwork();
                        }
                    }));
            updateButtons();
            return;
        }

        // With no selected channel there is nothing for the right pane's widgets to act on;
        // `renderBg` draws a placeholder message instead.
        ChannelView selected = selectedView();
        if (selected == null) {
            return;
        }
        // A remembered or carried-over tab may not exist for this channel. For example, `MEMBERS`
        // on a channel where the player can't configure falls back to `PADS`, and a personal
        // channel falls back to `INVENTORY`.
        if (!tabs(selected).contains(tab)) {
            tab = selected.personal() ? Tab.INVENTORY : Tab.PADS;
        }

        // The pane's tabs, laid out by hand.
        int tabX = leftPos + RIGHT_X;
        // Tabs are laid left to right, each as wide as its label plus 12, with 2 pixels between
        // them. The lambdas capture `shown`, so each tab reports itself as active only when `tab`
        // equals it.
        for (Tab shown : tabs(selected)) {
            int width = font.width(tabName(shown)) + 12;
            addRenderableWidget(new UiTab(
                    tabX,
                    topPos + TABS_Y,
                    width,
                    TAB_HEIGHT,
                    () -> tabName(shown),
                    () -> tab == shown,
                    () -> Ui.HIGHLIGHT,
                    List::of,
                    () -> {
                        tab = shown;
                        rebuildWidgets(); // widget sets differ per tab; cheap for one screen
                    }));
            tabX += width + 2;
        }

        switch (tab) {
            case PADS -> {
                // The pad search field keeps `padSearch` across rebuilds; its responder also
                // invalidates the pad row cache.
                UiField padField = addRenderableWidget(new UiField(
                        font,
                        leftPos + RIGHT_X,
                        topPos + CONTENT_Y,
                        rightWidth,
                        FIELD_HEIGHT,
                        () -> List.of(text("pads.search"), Ui.hint(text("pads.search.hint")))));
                padField.setHint(text("pads.search").withColor(0x8C969F));
                padField.setMaxLength(32);
                padField.setValue(padSearch);
                padField.setResponder(value -> {
                    padSearch = value;
                    openVersion++; // the group cache is stale once filtered
                });
                // The list sits `FIELD_HEIGHT + 3` below the field. Its empty text tells "no pads
                // at all" apart from "nothing matches" by whether the normalised query is empty.
                padList = addRenderableWidget(new ScrollList(
                        leftPos + RIGHT_X,
                        topPos + CONTENT_Y + FIELD_HEIGHT + 3,
                        rightWidth,
                        PAD_ROWS * ROW_HEIGHT + 2,
                        ROW_HEIGHT,
                        new PadRows(),
                        () -> text(PadNames.query(padSearch).isEmpty() ? "pads.empty" : "pads.no_match")));
                // The saved scroll is applied only to the network it was recorded for, so
                // switching channels starts the new pad list at the top.
                if (Objects.equals(padScrollFor, menu.selected())) {
                    padList.setScroll(padScroll);
                }
            }
            case MEMBERS -> initMembers(selected);
            case SETTINGS -> initSettings(selected);
            case SUMMARY -> {
                // The summary search has the same shape as the pad search, but `SummaryRows`
                // compares the text itself, so no version counter is bumped here.
                UiField summaryField = addRenderableWidget(new UiField(
                        font,
                        leftPos + RIGHT_X,
                        topPos + CONTENT_Y,
                        rightWidth,
                        FIELD_HEIGHT,
                        () -> List.of(text("summary.search"), Ui.hint(text("summary.search.hint")))));
                summaryField.setHint(text("summary.search").withColor(0x8C969F));
                summaryField.setMaxLength(32);
                summaryField.setValue(summarySearch);
                summaryField.setResponder(value -> summarySearch = value);
                // The empty text has three states: no summary received yet, nothing to show, or a
                // search that filters everything out.
                addRenderableWidget(new ScrollList(
                        leftPos + RIGHT_X,
                        topPos + CONTENT_Y + FIELD_HEIGHT + 3,
                        rightWidth,
                        SUMMARY_ROWS * SUMMARY_ROW + 2,
                        SUMMARY_ROW,
                        new SummaryRows(),
                        () -> text(!menu.hasSummary()
                                ? "summary.loading"
                                : PadNames.query(summarySearch).isEmpty() ? "summary.empty" : "summary.no_match")));
                askSummary(); // whatever is expanded is asked too — see askSummary()
            }
            default -> {} // INVENTORY: drawn by hand
        }
        updateButtons();
    }

    /**
     * Tab order for a channel. A personal channel gets exactly `INVENTORY` and `SUMMARY`. Any
     * other channel gets `PADS`, then `MEMBERS` only when the viewer may configure and the access
     * mode has members, then `SETTINGS` and `SUMMARY`.
     */
    private static List<Tab> tabs(ChannelView channel) {
        java.util.List<Tab> list = new java.util.ArrayList<>();
        if (channel.personal()) {
            return List.of(Tab.INVENTORY, Tab.SUMMARY);
        }
        list.add(Tab.PADS);
        if (channel.can(ChannelPermission.CONFIGURE) && channel.access().hasMembers()) {
            list.add(Tab.MEMBERS);
        }
        list.add(Tab.SETTINGS);
        list.add(Tab.SUMMARY);
        return list;
    }

    /** Whether a pad appears on the summary: inventory pads by their slot's name, placed pads by
     * name, id or machine. */
    private boolean summaryShows(PadInfo.PadView pad) {
        // The query is normalised by `PadNames.query`; an empty query shows every pad.
        String query = PadNames.query(summarySearch);
        // A non-negative `inventorySlot` marks a pad held in the player's inventory, which has no
        // id or machine to match, so only its slot's display name is searched.
        if (pad.inventorySlot() >= 0) {
            return query.isEmpty() || PadNames.nameMatches(query, slotName(pad).getString());
        }
        return query.isEmpty()
                || PadNames.idMatches(query, pad.id())
                || PadNames.nameMatches(query, pad.name())
                || PadNames.nameMatches(query, PadNames.machine(pad).getString());
    }

    /** Asks for the network's summary, and the detail of every expanded pad the search still shows. */
    private void askSummary() {
        // The tick counter is reset even with nothing selected, so the periodic refresh in
        // `containerTick` restarts its 40-tick wait after each call.
        UUID id = menu.selected();
        summaryTicks = 0;
        if (id == null) {
            return;
        }
        menu.send(NetworkToolMenu.Action.SUMMARY, id, null, "", 0);
        // Detail is asked only for pads that are both expanded and visible under the current
        // search, so hidden expanded pads cost no requests.
        for (PadInfo.PadView pad : menu.pads()) {
            if (expanded.contains(pad.id()) && summaryShows(pad)) {
                menu.send(NetworkToolMenu.Action.PAD_DETAIL, id, pad.id(), "", 0);
            }
        }
    }

    private Component tabName(Tab tab) {
        // Maps a tab to a key under `tool.tab.`, for example `PADS` to `tool.tab.pads`,
        // lower-cased with `Locale.ROOT` so the key does not depend on the player's locale.
        return text("tab." + tab.name().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * The members pane: a scrolling list of members (see `MemberRows`), then a name field and an
     * add button on the `ADD_MEMBER_Y` row. The field is shortened by the button's width plus a
     * 4-pixel gap.
     */
    private void initMembers(ChannelView selected) {
        memberList = addRenderableWidget(new ScrollList(
                leftPos + RIGHT_X,
                topPos + CONTENT_Y,
                rightWidth,
                MEMBER_ROWS * ROW_HEIGHT + 2,
                ROW_HEIGHT,
                new MemberRows(),
                () -> text("members.empty")));

        memberField = addRenderableWidget(new UiField(
                font,
                leftPos + RIGHT_X,
                topPos + ADD_MEMBER_Y,
                rightWidth - ADD_WIDTH - 4,
                FIELD_HEIGHT,
                () -> List.of(text("members.name"), Ui.hint(text("members.name.hint")))));
        // 16 characters matches the longest player name the field is meant to accept; `addMember`
        // trims what is typed before sending.
        memberField.setMaxLength(16);
        memberField.setHint(text("members.name").withColor(0x8C969F));
        addRenderableWidget(UiButton.text(
                leftPos + RIGHT_X + rightWidth - ADD_WIDTH,
                topPos + ADD_MEMBER_Y + 1,
                ADD_WIDTH,
                FIELD_HEIGHT - 2,
                () -> text("members.add"),
                () -> List.of(Ui.hint(text("members.add.hint"))),
                this::addMember));
    }

    /**
     * Builds the settings tab: the editable form and save button only for viewers with
     * `CONFIGURE`, and a delete or leave button for owners and members of non-personal channels.
     * Viewers without `CONFIGURE` get a read-only text drawn in `renderBg`.
     */
    private void initSettings(ChannelView selected) {
        if (selected.can(ChannelPermission.CONFIGURE)) {
            // The draft is reloaded from the channel only when it belongs to another channel.
            // Switching to another tab and back, which rebuilds the widgets, therefore keeps
            // unsaved edits.
            if (!selected.id().equals(draftFor)) {
                fillDraft(selected);
            }
            initForm(SETTINGS_FORM_Y);
            saveButton = addRenderableWidget(UiButton.text(
                    leftPos + imageWidth - 6 - 60,
                    topPos + BUTTONS_Y,
                    60,
                    BUTTON_HEIGHT,
                    () -> text("save"),
                    List::of,
                    this::saveNetwork));
        }

        // Owners see "delete" and other members "leave"; both go through a confirmation in
        // `askToDeleteOrLeave`. A viewer who is neither, or any viewer of the personal channel,
        // gets no button.
        if (!selected.personal() && (selected.owned() || selected.member())) {
            addRenderableWidget(UiButton.text(
                    leftPos + RIGHT_X,
                    topPos + BUTTONS_Y,
                    60,
                    BUTTON_HEIGHT,
                    () -> text(selected.owned() ? "delete" : "leave"),
                    () -> List.of(
                            text(selected.owned() ? "delete" : "leave"),
                            Ui.hint(text(selected.owned() ? "delete.hint" : "leave.hint"))),
                    this::askToDeleteOrLeave));
        }
    }

    /** Name field, color swatches and access list — shared by creation and the settings tab. */
    private void initForm(int top) {
        // The field is raised 3 pixels so its text lines up with the "name" label that `drawForm`
        // draws at `formTop`. It reads and writes `draftName`, so the draft and the field stay in
        // step across rebuilds.
        nameField = addRenderableWidget(new UiField(
                font,
                leftPos + RIGHT_X + FORM_LABEL_WIDTH,
                topPos + top - 3,
                rightWidth - FORM_LABEL_WIDTH,
                FIELD_HEIGHT,
                () -> List.of(
                        text("form.name"), Ui.hint(text(personalSelected() ? "form.name.personal" : "form.name.hint")))));
        nameField.setMaxLength(32);
        nameField.setHint(text("editor.name").withColor(0x8C969F));
        nameField.setValue(draftName);
        nameField.setResponder(value -> draftName = value);
        // The personal channel's name can't be edited, though colour and access still can.
        if (personalSelected()) {
            nameField.setEditable(false);
        }

        // One option row per access constant, stacked by ordinal. They all share `draftAccess`, so
        // exactly one shows as picked.
        for (ChannelAccess access : ChannelAccess.values()) {
            addRenderableWidget(
                    new AccessOption(leftPos + RIGHT_X + FORM_LABEL_WIDTH, topPos + accessY(top) + access.ordinal() * ACCESS_ROW, access));
        }
    }

    /**
     * Swatch and access offsets are relative to the form's top, so the creation form (top 56) and
     * the settings form (top 74) share one layout.
     */
    private static int swatchesY(int formTop) {
        return formTop + 16;
    }

    private static int accessY(int formTop) {
        return formTop + 48;
    }

    /**
     * The form sits higher in creation mode because no tabs are shown there.
     */
    private int formTop() {
        return creating ? NEW_FORM_Y : SETTINGS_FORM_Y;
    }

    /**
     * False while creating: the creation form always edits a new, non-personal channel, whatever
     * is selected behind it.
     */
    private boolean personalSelected() {
        ChannelView selected = creating ? null : selectedView();
        return selected != null && selected.personal();
    }

    /**
     * Gates swatch clicks, swatch tooltips and Enter-to-save on the form actually being on screen:
     * always while creating, otherwise only on the settings tab for a viewer with `CONFIGURE`.
     */
    private boolean formShown() {
        if (creating) {
            return true;
        }
        ChannelView selected = selectedView();
        return selected != null && tab == Tab.SETTINGS && selected.can(ChannelPermission.CONFIGURE);
    }

    /** The selected network, if any — personal included. */
    @Nullable private ChannelView selectedView() {
        // `menu.channel` receives the selected id, which may be null; callers treat a null result
        // as "no selection".
        return menu.channel(menu.selected());
    }

    /**
     * Copies the channel's current values into the draft and tags it with the channel's id, which
     * `initSettings` checks to avoid overwriting edits in progress.
     */
    private void fillDraft(ChannelView selected) {
        draftFor = selected.id();
        draftName = selected.name();
        draftColor = selected.color();
        draftAccess = selected.access();
    }

    /**
     * Does nothing if already creating, so a second press keeps the half-filled form. Otherwise
     * the draft is reset to defaults and, after the rebuild creates `nameField`, focus moves into
     * it so the player can type at once.
     */
    private void openCreate() {
        if (creating) {
            return;
        }
        creating = true;
        // Clearing `draftFor` also means the next visit to the settings tab reloads the selected
        // channel's real values instead of showing the creation draft.
        draftFor = null; // the creation draft owns the form until closeCreate()
        draftName = "";
        draftColor = DyeColor.CYAN;
        draftAccess = ChannelAccess.PRIVATE;
        rebuildWidgets();
        pendingFocus = nameField;
        setFocused(pendingFocus);
    }

    /**
     * Leaves creation mode without sending anything; the draft values stay until the next
     * `openCreate` or `fillDraft` replaces them.
     */
    private void closeCreate() {
        creating = false;
        rebuildWidgets();
    }

    /**
     * Only asks the server to change the selection. The rebuild for the new channel happens in
     * `containerTick` once `menu.selected()` reports the new id.
     */
    private void select(ChannelView channel) {
        creating = false;
        menu.send(NetworkToolMenu.Action.SELECT, channel.id(), null, "", 0);
    }

    /**
     * Saves the draft: creating sends `CREATE` with no channel id; otherwise it sends `EDIT` for
     * the selected channel. A name rejected by `Channel.cleanName` (null) sends nothing, matching
     * the disabled save button.
     */
    private void saveNetwork() {
        String name = Channel.cleanName(draftName);
        if (name == null) {
            return;
        }
        // Colour and access travel together in the action's single integer argument, packed by
        // `NetworkToolMenu.pack`.
        int meta = NetworkToolMenu.pack(draftColor, draftAccess);
        if (creating) {
            menu.send(NetworkToolMenu.Action.CREATE, null, null, name, meta);
            creating = false;
            // After creating, the pane returns to the pads tab. Which channel ends up selected is
            // decided by the server's reply, picked up in `containerTick`.
            tab = Tab.PADS;
            rebuildWidgets();
        } else if (menu.selected() != null) {
            menu.send(NetworkToolMenu.Action.EDIT, menu.selected(), null, name, meta);
        }
    }

    /**
     * Sends the trimmed name for the selected channel and clears the field. A blank field or a
     * missing selection sends nothing.
     */
    private void addMember() {
        UUID channel = menu.selected();
        if (memberField == null || channel == null || memberField.getValue().isBlank()) {
            return;
        }
        menu.send(NetworkToolMenu.Action.ADD_MEMBER, channel, null, memberField.getValue().trim(), 0);
        memberField.setValue("");
    }

    /**
     * The confirmation text names the channel. Confirming sends `DELETE` for owners, or
     * `REMOVE_MEMBER` with the player's own UUID for members, which is how leaving is expressed.
     */
    private void askToDeleteOrLeave() {
        ChannelView selected = selectedView();
        if (selected == null) {
            return;
        }
        boolean deleting = selected.owned();
        ask(
                Ui.text("channel." + (deleting ? "delete" : "leave") + ".confirm", selected.name()),
                text(deleting ? "delete" : "leave"),
                deleting
                        ? () -> menu.send(NetworkToolMenu.Action.DELETE, selected.id(), null, "", 0)
                        : () -> menu.send(
                                NetworkToolMenu.Action.REMOVE_MEMBER,
                                selected.id(),
                                minecraft.player.getUUID(),
                                "",
                                0));
    }

    /**
     * The save or create button is enabled only while the draft name passes `Channel.cleanName`.
     * It runs every tick, so typing enables or disables the button within a tick.
     */
    private void updateButtons() {
        if (saveButton != null) {
            saveButton.active = Channel.cleanName(draftName) != null;
        }
    }

    /**
     * Per-tick upkeep: rebuild on a selection change, time the message box, refresh the summary,
     * and refresh the save button's state.
     */
    @Override
    protected void containerTick() {
        super.containerTick();

        UUID selected = menu.selected();
        // A null-safe inequality: rebuild when the selection went from something to nothing, from
        // nothing to something, or from one id to another.
        if (selected == null ? builtFor != null : !selected.equals(builtFor)) {
            // The player's own inventory lands on its own tab.
            ChannelView channel = selectedView();
            // A personal channel always opens on its inventory tab. Otherwise the members and
            // inventory tabs fall back to pads, as does a missing selection; pads, settings and
            // summary carry over.
            if (channel != null && channel.personal()) {
                tab = Tab.INVENTORY;
            } else if (tab == Tab.MEMBERS || tab == Tab.INVENTORY || selected == null) {
                // Tabs that don't carry over to the new selection go back to pads.
                tab = Tab.PADS;
            }
            rebuildWidgets();
        }

        // `menu.messages()` is compared as a counter of messages received. Any change restarts the
        // 100-tick display window; otherwise the window counts down to zero.
        if (menu.messages() != seenMessages) {
            seenMessages = menu.messages();
            messageTicks = MESSAGE_TICKS;
        } else if (messageTicks > 0) {
            messageTicks--;
        }

        // Keep the summary's live counts (and any open drill-down) fresh.
        if (tab == Tab.SUMMARY && !creating && ++summaryTicks >= SUMMARY_REFRESH) {
            askSummary();
        }

        updateButtons();
    }

    /**
     * Handles clicks that are not widgets, before the widgets see them: inventory slots on the
     * inventory tab, and dye swatches when the form is shown. Returning true claims the click.
     */
    @Override
    protected boolean clickFirst(double mouseX, double mouseY, int button) {
        // An inventory pad opens its own config screen — claimed before the widgets get the click.
        Integer slot = inventoryShown() ? slotAt(mouseX, mouseY) : null;
        // Only the left button opens the slot's pad screen; the slot's index in
        // `PlayerInventory.slots` is sent as the action's integer.
        if (slot != null && button == 0) {
            Ui.click();
            menu.send(NetworkToolMenu.Action.OPEN_SLOT, null, null, "", slot);
            return true;
        }
        DyeColor swatch = formShown() ? swatchAt(mouseX, mouseY) : null;
        // Swatches are drawn in `drawForm`, not as widgets, so picking a colour is handled here.
        // It only changes the draft; nothing is sent until saving.
        if (swatch != null) {
            draftColor = swatch;
            Ui.click();
            return true;
        }
        return false;
    }

    /**
     * Escape while creating cancels creation instead of closing the screen. Enter in the member
     * field adds the member, and Enter in the name field saves, but only while the form is
     * actually shown.
     */
    @Override
    protected boolean keys(int key, int scan, int modifiers) {
        boolean enter = enter(key);
        if (creating && key == GLFW.GLFW_KEY_ESCAPE) {
            closeCreate();
            return true;
        }
        if (enter && getFocused() == memberField && memberField != null) {
            addMember();
            return true;
        }
        if (enter && formShown() && getFocused() == nameField) {
            saveNetwork();
            return true;
        }
        return super.keys(key, scan, modifiers);
    }

    /**
     * Colour ids run 0 to 15, 8 per row. For example, id 10 gives column 10 % 8 = 2 and row 10 / 8
     * = 1, so an offset of 28 across and 14 down from the grid's corner.
     */
    private int swatchX(DyeColor color) {
        return leftPos + RIGHT_X + FORM_LABEL_WIDTH + (color.getId() % 8) * SWATCH_STEP;
    }

    private int swatchY(DyeColor color) {
        return topPos + swatchesY(formTop()) + (color.getId() / 8) * SWATCH_STEP;
    }

    /**
     * Hit-tests each swatch's 12-pixel square; the 2-pixel gaps between squares belong to no
     * colour.
     */
    @Nullable private DyeColor swatchAt(double mouseX, double mouseY) {
        for (DyeColor color : DyeColor.values()) {
            if (mouseX >= swatchX(color)
                    && mouseX < swatchX(color) + SWATCH
                    && mouseY >= swatchY(color)
                    && mouseY < swatchY(color) + SWATCH) {
                return color;
            }
        }
        return null;
    }

    /**
     * Drawn last so the message box covers widgets. It needs both an unexpired timer and a message
     * on the menu.
     */
    @Override
    protected void renderOver(GuiGraphics graphics, int mouseX, int mouseY) {
        if (messageTicks > 0 && menu.message() != null) {
            drawMessage(graphics, menu.message());
        }
    }

    /** Confirmations land where nobody is looking otherwise — over the actions. */
    private void drawMessage(GuiGraphics graphics, Component message) {
        // Wraps the message to the pane width less 12, then grows the box upward from just above
        // the button row. For example, two lines at a line height of 9 give 2 * 9 + 8 = 26, so the
        // box's top is `topPos + 213 - 4 - 26`.
        List<FormattedCharSequence> lines = font.split(message, rightWidth - 12);
        int height = lines.size() * font.lineHeight + 8;
        int top = topPos + BUTTONS_Y - 4 - height;
        graphics.pose().pushPose();
        // Pushed 400 forward in depth so the box draws over rendered items and widgets beneath it.
        graphics.pose().translate(0, 0, 400);
        Ui.panel(graphics, leftPos + RIGHT_X, top, rightWidth, height);
        int y = top + 4;
        for (FormattedCharSequence line : lines) {
            // Each line is centred on its own: the pane's left edge plus half of what is left
            // after the line's width.
            graphics.drawString(
                    font,
                    line,
                    leftPos + RIGHT_X + (rightWidth - font.width(line)) / 2,
                    y,
                    Ui.DANGER,
                    false);
            y += font.lineHeight;
        }
        graphics.pose().popPose();
    }

    /**
     * Tooltip precedence: widget tooltips from the base class first, then the usage block on the
     * pads tab, then inventory slots, then colour swatches.
     */
    @Override
    protected List<Component> hoveredTooltip(int mouseX, int mouseY) {
        List<Component> tip = super.hoveredTooltip(mouseX, mouseY);
        if (!tip.isEmpty()) {
            return tip;
        }
        // The hover area starts 2 pixels above `USAGE_Y` and spans both usage lines, so hovering
        // either one shows the full breakdown.
        if (tab == Tab.PADS
                && !creating
                && selectedView() != null
                && Ui.within(
                        mouseX,
                        mouseY,
                        leftPos + RIGHT_X,
                        topPos + USAGE_Y - 2,
                        rightWidth,
                        USAGE_LINE * 2)) {
            return usageTooltip();
        }
        // The same slot hit-test as clicks, so the slot that shows a tooltip is the one a click
        // would open.
        Integer slot = inventoryShown() ? slotAt(mouseX, mouseY) : null;
        if (slot != null) {
            return slotTooltip(slot);
        }
        if (formShown()) {
            DyeColor color = swatchAt(mouseX, mouseY);
            if (color != null) {
                // Colour names use the game's own translation keys, `color.minecraft.` plus the
                // dye's name.
                return List.of(Component.translatable("color.minecraft." + color.getName()),
                        Ui.hint(text("form.color.hint")));
            }
        }
        return List.of();
    }

    /**
     * Background drawing for the mode in view: the creation preview card and form, a placeholder
     * when nothing is selected, or the channel's card plus the non-widget parts of the current
     * tab.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        Ui.panel(graphics, leftPos, topPos, imageWidth, HEIGHT);
        Ui.divider(graphics, leftPos + LEFT_X, topPos + TITLE_DIVIDER_Y, imageWidth - 12);

        if (creating) {
            // While creating, the card previews the draft. An invalid name shows the muted "new"
            // label in its place, and the trimmed name is shown otherwise.
            drawCard(
                    graphics,
                    draftColor,
                    Channel.cleanName(draftName) == null ? text("new").withColor(0x8C969F) : Component.literal(draftName.trim()),
                    Component.translatable(draftAccess.translationKey()));
            drawForm(graphics, mouseX, mouseY);
            return;
        }

        ChannelView selected = selectedView();
        if (selected == null) {
            // With no selection, the whole right pane becomes an inset with a centred hint. It
            // reads "none yet" when the menu lists no channels at all, and "choose" otherwise.
            Ui.inset(graphics, leftPos + RIGHT_X, topPos + CARD_Y, rightWidth, HEIGHT - CARD_Y - 6);
            Ui.centeredText(
                    graphics,
                    font,
                    text(menu.channels().isEmpty() ? "none_yet" : "choose"),
                    leftPos + RIGHT_X,
                    topPos + CARD_Y,
                    rightWidth,
                    HEIGHT - CARD_Y - 6,
                    Ui.MUTED);
            return;
        }

        drawCard(graphics, selected.color(), Component.literal(selected.name()), cardLine(selected));
        Ui.divider(graphics, leftPos + RIGHT_X, topPos + TABS_DIVIDER_Y, rightWidth);
        // The inventory and pads tabs draw extra content here. Members and summary are drawn
        // entirely by their list widgets.
        if (tab == Tab.INVENTORY) {
            drawInventory(graphics, mouseX, mouseY);
            return;
        }
        if (tab == Tab.PADS) {
            drawUsage(graphics);
            return;
        }
        if (tab == Tab.MEMBERS) {
            return;
        }

        // Viewers who may configure get the form's labels and swatches. Others see their role, or
        // without a role the access mode's description, above a "settings locked" note.
        if (tab == Tab.SETTINGS) {
            if (selected.can(ChannelPermission.CONFIGURE)) {
                drawForm(graphics, mouseX, mouseY);
            } else {
                int y = topPos + CONTENT_Y + 4;
                ChannelRole role = selected.role();
                Component who =
                        role == null
                                ? Component.translatable(selected.access().translationKey() + ".hint")
                                : Ui.text("channel.your_role", Component.translatable(role.translationKey()));
                graphics.drawString(font, who, leftPos + RIGHT_X, y, Ui.TEXT, false);
                Ui.centeredText(
                        graphics,
                        font,
                        text("settings.locked"),
                        leftPos + RIGHT_X,
                        y + 12,
                        rightWidth,
                        40,
                        Ui.MUTED);
            }
        }
    }

    /** The last usage tally: tick time, loaded pads and what each resource moved. */
    private void drawUsage(GuiGraphics graphics) {
        // Draws nothing until the menu has a usage tally. When the tally is hidden, only a muted
        // notice is drawn.
        WirelessNetwork.Usage usage = menu.usage();
        if (usage == null) {
            return;
        }
        int x = leftPos + RIGHT_X;
        int y = topPos + USAGE_Y;
        if (usage.hidden()) {
            graphics.drawString(font, Ui.text("tool.usage.hidden"), x, y, Ui.MUTED, false);
            return;
        }
        Component line1 = Ui.text("tool.usage.time", Format.millis(usage.averageMillis()), Format.millis(usage.peakMillis()));
        // The time line is coloured by peak cost (see `usageColor`); the loaded-pads line is
        // right-aligned on the same row.
        graphics.drawString(font, line1, x, y, usageColor(usage.peakMillis()), false);
        // Shows loaded pads against the total pad count of the menu, for example "3" of 5, or "?"
        // when the tally has no count.
        Component line2 = Ui.text("tool.usage.loaded", loadedText(usage), menu.pads().size());
        graphics.drawString(font, line2, x + rightWidth - font.width(line2), y, Ui.MUTED, false);

        // Resource cells flow left to right on the second line: an 8-pixel icon, 2 pixels of
        // space, the amount, then 8 pixels before the next cell. Long amounts are not clipped to
        // the pane.
        int cellX = x;
        for (Resource resource : Resource.values()) {
            long moved = usage.moved(resource);
            // Blending is enabled before each icon so sprite transparency is respected.
            RenderSystem.enableBlend();
            graphics.blitSprite(Ui.icon(resource), cellX, y + USAGE_LINE, 8, 8);
            Component amount = movedText(resource, moved);
            graphics.drawString(font, amount, cellX + 10, y + USAGE_LINE, moved > 0 ? Ui.TEXT : Ui.MUTED, false);
            cellX += 10 + font.width(amount) + 8;
        }
    }

    /**
     * A negative count means the number of loaded pads is unknown, shown as "?". The return type
     * is `Object` because the result is only used as a translation argument.
     */
    private static Object loadedText(WirelessNetwork.Usage usage) {
        return usage.loadedPads() < 0 ? "?" : usage.loadedPads();
    }

    /** The hover for the usage block: the same numbers spelled out, and what each resource moved. */
    private java.util.List<Component> usageTooltip() {
        // The same figures as `drawUsage`, written out in a tooltip, with one line per resource
        // whatever its amount.
        WirelessNetwork.Usage usage = menu.usage();
        if (usage == null) {
            return java.util.List.of();
        }
        if (usage.hidden()) {
            return java.util.List.of(text("usage.title"), Ui.hint(Ui.text("tool.usage.hidden")));
        }
        java.util.List<Component> tooltip = new java.util.ArrayList<>();
        tooltip.add(text("usage.title"));
        tooltip.add(Ui.hint(Ui.text("tool.usage.time.hint",
                Format.millis(usage.averageMillis()),
                Format.millis(usage.peakMillis()))));
        tooltip.add(Ui.hint(Ui.text("tool.usage.loaded.hint", loadedText(usage), menu.pads().size())));
        for (Resource resource : Resource.values()) {
            tooltip.add(Component.translatable(resource.tabKey()).append(": ")
                    .append(movedText(resource, usage.moved(resource)))
                    .withColor(0x8C969F));
        }
        return tooltip;
    }

    /** Spelled per resource: energy per tick, fluids and gases in mB per second, the rest per second. */
    private static Component movedText(Resource resource, long amountPerSecond) {
        // The amount arrives per second. Energy is shown per tick by dividing by 20 ticks per
        // second with integer division, so 2000 becomes 100 and anything under 20 shows as 0.
        return switch (resource) {
            case ENERGY -> Ui.text("tool.usage.fe_per_tick", Format.amount(amountPerSecond / 20));
            case FLUIDS, GASES -> Ui.text("tool.usage.mb_per_second", Format.amount(amountPerSecond));
            default -> Ui.text("tool.usage.per_second", Format.amount(amountPerSecond));
        };
    }

    /** Gray while the peak is cheap, amber when it is busy, red when it is heavy. */
    private static int usageColor(double peakMillis) {
        // Thresholds on the peak tick time: 1.5 ms is muted, 5 ms is the warning colour, and 10 ms
        // or more is the danger colour.
        return peakMillis < 2 ? Ui.MUTED : peakMillis < 10 ? Ui.WARNING : Ui.DANGER;
    }

    /**
     * A bordered card with a 3-pixel stripe of the channel colour inside its left edge. The title
     * and subtitle scroll when wider than the card, with the text starting 9 pixels in to clear
     * the stripe.
     */
    private void drawCard(GuiGraphics graphics, DyeColor color, Component title, Component subtitle) {
        int x = leftPos + RIGHT_X;
        int y = topPos + CARD_Y;
        Ui.card(graphics, x, y, rightWidth, CARD_HEIGHT, Ui.CARD_EDGE);
        graphics.fill(x + 1, y + 1, x + 4, y + CARD_HEIGHT - 1, Ui.color(color));
        ScrollList.scrollingText(graphics, font, title, x + 9, y + 3, x + rightWidth - 4, y + 12, Ui.TEXT);
        ScrollList.scrollingText(graphics, font, subtitle, x + 9, y + 14, x + rightWidth - 4, y + 23, Ui.MUTED);
    }

    /**
     * The card's second line joins parts with " · ": the access mode, the owner when it is not the
     * viewer, the pad count, and the member count for viewers who may configure a channel that has
     * members. A count of exactly 1 uses a separate singular key.
     */
    private Component cardLine(ChannelView channel) {
        if (channel.personal()) {
            return text("personal.line");
        }
        MutableComponent line = Component.translatable(channel.access().translationKey());
        if (!channel.owned()) {
            line.append(" · ").append(Ui.text("tool.card.by", channel.ownerName()));
        }
        int pads = menu.pads().size();
        line.append(" · ").append(pads == 1 ? text("card.pad") : Ui.text("tool.card.pads", pads));
        if (channel.can(ChannelPermission.CONFIGURE) && channel.access().hasMembers()) {
            int members = channel.members().size();
            line.append(" · ").append(members == 1 ? text("card.member") : Ui.text("tool.card.members", members));
        }
        return line;
    }

    /**
     * Draws the form parts that are not widgets: the three labels and the 16 colour swatches. The
     * name field and access options are widgets built by `initForm`.
     */
    private void drawForm(GuiGraphics graphics, int mouseX, int mouseY) {
        int formTop = formTop();
        int labelX = leftPos + RIGHT_X;
        graphics.drawString(font, text("form.name"), labelX, topPos + formTop, Ui.MUTED, false);
        graphics.drawString(font, text("form.color"), labelX, topPos + swatchesY(formTop) + 2, Ui.MUTED, false);
        graphics.drawString(font, text("form.access"), labelX, topPos + accessY(formTop) + 3, Ui.MUTED, false);

        for (DyeColor color : DyeColor.values()) {
            int x = swatchX(color);
            int y = swatchY(color);
            boolean active = color == draftColor;
            boolean hovered = mouseX >= x && mouseX < x + SWATCH && mouseY >= y && mouseY < y + SWATCH;
            // The picked colour gets a 2-pixel bright border, a hovered one a muted 1-pixel
            // border, and the rest the plain box edge.
            Ui.swatch(graphics, x, y, SWATCH, color, active ? Ui.TEXT : hovered ? Ui.MUTED : Ui.BOX_EDGE, active ? 2 : 1);
        }
    }

    /**
     * Container screens draw labels relative to the panel's corner, so (8, 6) is inside the
     * panel's top-left, above the title divider at 18.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, text("title"), 8, 6, Ui.TEXT, false);
    }

    /** One row of the navigator: a heading, or a network. */
    private record ListRow(@Nullable Component heading, @Nullable ChannelView network) {}

    /** Section headings, in list order. */
    static final List<String> HEADINGS =
            java.util.Arrays.stream(ChannelSection.values()).map(ChannelSection::headingKey).toList();

    /**
     * Offset from `topPos` for the inventory grid; slot positions from `PadNames.gridPlace` are
     * added to it in `place`.
     */
    private static final int INVENTORY_Y = CONTENT_Y + 2; // clear of the divider under the tabs
    /**
     * Used only for the x of the curios note under the inventory grid.
     */
    private static final int GRID_X = RIGHT_X + 22;

    /** Cached, so clicks land on the rows drawn; rebuilt only when the network list or the search
     * actually changes, not per render. */
    private List<ListRow> listRows() {
        // The channel list is compared by identity. The menu replacing its list triggers a
        // rebuild, but an edit made in place to the same list object would not.
        if (menu.channels() != rowsFor || !search.equals(rowsSearch)) {
            rowsFor = menu.channels();
            rowsSearch = search;
            List<ListRow> rows = new java.util.ArrayList<>();
            for (String heading : HEADINGS) {
                // Each section's channels are fuzzily matched against their name and owner name
                // joined by a space, so a search can find a channel by its owner.
                List<ChannelView> matching = Fuzzy.filter(
                        search,
                        rowsFor.stream()
                                .filter(channel ->
                                        channel.section().headingKey().equals(heading))
                                .toList(),
                        channel -> channel.name() + " " + channel.ownerName());
                // A heading is emitted only when its section has at least one match, so an empty
                // section leaves no heading behind.
                if (!matching.isEmpty()) {
                    rows.add(new ListRow(Ui.text(heading), null));
                    matching.forEach(channel -> rows.add(new ListRow(null, channel)));
                }
            }
            listRows = rows;
        }
        return listRows;
    }

    /**
     * A blank search means there are no channels at all; otherwise the search matched none.
     */
    private Component emptyText() {
        return text(search.isBlank() ? "empty" : "no_match");
    }

    /**
     * Adapts the cached `listRows()` to the scroll list: heading rows draw muted text only, and
     * channel rows can be clicked and show tooltips.
     */
    private final class NetworkRows implements ScrollList.Rows {
        @Override
        public int count() {
            return listRows().size();
        }

        @Override
        public void render(GuiGraphics graphics, int index, int x, int y, int width, int mouseX, int mouseY) {
            ListRow row = listRows().get(index);
            ChannelView channel = row.network();
            // Heading rows carry no channel; their text sits low in the 20-pixel row, at y + 11.
            if (channel == null) {
                graphics.drawString(font, row.heading(), x + 4, y + 11, Ui.MUTED, false);
                return;
            }
            // The selected channel is not highlighted while creating, since the pane then shows
            // the new channel's draft instead.
            if (channel.id().equals(menu.selected()) && !creating) {
                Ui.picked(graphics, x, y, width, NETWORK_ROW);
            }
            Ui.swatch(graphics, x + 4, y + 6, 8, channel.color(), Ui.BOX_EDGE, 1);
            ScrollList.scrollingText(graphics, font, Component.literal(channel.name()), x + 16, y + 1, x + width - 3, y + 10, Ui.TEXT);
            // The second line reads "personal" for the personal channel, the access mode for
            // channels the viewer owns, and the owner's name for everyone else's.
            Component detail = channel.personal()
                    ? text("personal.short")
                    : channel.owned()
                            ? Component.translatable(channel.access().translationKey())
                            : Ui.text("tool.card.by", channel.ownerName());
            ScrollList.scrollingText(graphics, font, detail, x + 16, y + 10, x + width - 3, y + NETWORK_ROW - 1, Ui.MUTED);
        }

        @Override
        public void click(int index, int mouseX, int mouseY, int button) {
            ChannelView channel = listRows().get(index).network();
            // Clicking the already-selected channel does nothing, unless creation is open, where
            // that click is the way back to it.
            if (channel != null && button == 0 && (creating || !channel.id().equals(menu.selected()))) {
                Ui.click();
                // `select` clears `creating`, so the old value is kept first. Only when leaving
                // creation is the widget set rebuilt here; otherwise `containerTick` rebuilds once
                // the server confirms.
                boolean wasCreating = creating;
                select(channel);
                if (wasCreating) {
                    closeCreate();
                }
            }
        }

        /**
         * Heading rows have no tooltip. Channel rows list name, personal note, owner, access with
         * its description, the viewer's role if any, and a "select" prompt unless already
         * selected.
         */
        @Override
        public List<Component> tooltip(int index, int mouseX, int mouseY) {
            ChannelView channel = listRows().get(index).network();
            if (channel == null) {
                return List.of();
            }
            List<Component> tooltip = new java.util.ArrayList<>();
            tooltip.add(channel.ref().coloredName());
            if (channel.personal()) {
                tooltip.add(Ui.hint(text("personal.hint")));
            }
            tooltip.add(Ui.hint(Ui.text("channel.owner", channel.ownerName())));
            tooltip.add(Ui.hint(Component.translatable(channel.access().translationKey())
                    .append(": ")
                    .append(Component.translatable(channel.access().translationKey() + ".hint"))));
            if (channel.role() != null) {
                tooltip.add(Ui.hint(Ui.text("channel.your_role", Component.translatable(channel.role().translationKey()))));
            }
            if (!channel.id().equals(menu.selected())) {
                tooltip.add(Ui.action(text("select")));
            }
            return tooltip;
        }
    }

    /**
     * One row of the access chooser in the form. Pressing it only sets `draftAccess`; the choice
     * reaches the server with `saveNetwork`.
     */
    private final class AccessOption extends AbstractButton implements HasTooltip {
        private final ChannelAccess access;

        AccessOption(int x, int y, ChannelAccess access) {
            // Fills the form width to the right of the labels and is one pixel shorter than
            // `ACCESS_ROW`, which leaves a gap between options.
            super(x, y, rightWidth - FORM_LABEL_WIDTH, ACCESS_ROW - 1, Component.empty());
            this.access = access;
        }

        @Override
        public void onPress() {
            draftAccess = access;
        }

        /**
         * The picked option gets the picked background and a hovered one a hover fill. A small
         * radio box follows, then the access name and its description text, which scrolls to fit.
         */
        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean active = draftAccess == access;
            if (active) {
                Ui.picked(graphics, getX(), getY(), width, height);
            } else if (isHovered()) {
                graphics.fill(getX(), getY(), getX() + width, getY() + height, Ui.HOVER);
            }
            int x = getX() + 4;
            int y = getY() + 3;
            // Two crossing 6x8 and 8x6 rectangles form an 8x8 box with its corners clipped; the
            // dark 6x6 fill inside leaves a 1-pixel edge.
            graphics.fill(x + 1, y, x + 7, y + 8, Ui.BOX_EDGE);
            graphics.fill(x, y + 1, x + 8, y + 7, Ui.BOX_EDGE);
            graphics.fill(x + 1, y + 1, x + 7, y + 7, 0xFF262B31);
            if (active) {
                // The 4x4 inner dot marks the picked option.
                graphics.fill(x + 2, y + 2, x + 6, y + 6, Ui.HIGHLIGHT);
            }
            Component name = Component.translatable(access.translationKey());
            graphics.drawString(font, name, getX() + 16, getY() + 3, Ui.TEXT, false);
            // The description starts 4 pixels after the name, so its position depends on the
            // name's translated width.
            ScrollList.scrollingText(
                    graphics,
                    font,
                    text("access." + access.name().toLowerCase(java.util.Locale.ROOT)),
                    getX() + 20 + font.width(name),
                    getY() + 2,
                    getX() + width - 3,
                    getY() + ACCESS_ROW - 4,
                    Ui.MUTED);
        }

        @Override
        public List<Component> tooltip(double mouseX, double mouseY) {
            return List.of(
                    Component.translatable(access.translationKey()), Ui.hint(Component
                            .translatable(access.translationKey() + ".hint")));
        }

        /**
         * The button is built with an empty message, so the access name is filled in just before
         * narration reads it.
         */
        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            setMessage(Component.translatable(access.translationKey()));
            defaultButtonNarrationText(output);
        }
    }

    // ---- the inventory tab: this player's own inventory, where the personal channel's pads live ----

    private boolean inventoryShown() {
        // The inventory grid and its click and tooltip handling apply only on the inventory tab of
        // the personal channel outside creation, and only with a client player to read slots from.
        ChannelView selected = selectedView();
        return !creating && tab == Tab.INVENTORY && selected != null && selected.personal() && minecraft != null
                && minecraft.player != null;
    }

    /**
     * Returns `{x, y}` relative to the panel's corner: the grid position from
     * `PadNames.gridPlace`, shifted to the right pane and below the tabs.
     */
    private static int[] place(PlayerInventory.Slot slot) {
        int[] grid = PadNames.gridPlace(slot);
        return new int[] {RIGHT_X + grid[0], INVENTORY_Y + grid[1]};
    }

    /**
     * Returns the index in `PlayerInventory.slots`, which is also the index used by `menu.busy`,
     * the personal settings list and `OPEN_SLOT`. The three must agree on slot order.
     */
    @Nullable private Integer slotAt(double mouseX, double mouseY) {
        java.util.List<PlayerInventory.Slot> slots = PlayerInventory.slots(minecraft.player);
        for (int i = 0; i < slots.size(); i++) {
            int[] at = place(slots.get(i));
            // Each slot's hit box is the full 18x18 cell, including its 1-pixel frame.
            if (Ui.within((int) mouseX, (int) mouseY, leftPos + at[0], topPos + at[1], 18, 18)) {
                return i;
            }
        }
        return null;
    }

    /** The settings of a personal slot, or null when it neither sends nor receives. */
    @Nullable private PadSettings slotSettings(int slot) {
        // Looks up the slot's settings in the personal channel's settings list, or none while that
        // has not arrived.
        PadSettings personal = menu.personal();
        PadSettings settings =
                personal == null ? null : personal.slots().get(slot);
        // `&&` binds tighter than `||`: this is null when there are no settings or when they
        // neither send nor receive, so idle settings count as none.
        return settings == null || !settings.sendsAny() && !settings.receivesAny() ? null : settings;
    }

    /**
     * Draws each slot: frame, activity glow, item, then a layer above the item with direction
     * outlines, arrows and hover fill. Afterwards come the curios note and a bottom line prompting
     * a click or saying settings are loading.
     */
    private void drawInventory(GuiGraphics graphics, int mouseX, int mouseY) {
        java.util.List<PlayerInventory.Slot> slots = PlayerInventory.slots(minecraft.player);
        boolean curios = false;
        // `pulse` swings between 0 and 1 with a period of 2π·180 ≈ 1131 ms, and every busy slot
        // uses the same value so they blink together.
        float pulse = 0.5f + 0.5f * Mth.sin(Util.getMillis() / 180.0f); // one blink for all the activity
        for (int i = 0; i < slots.size(); i++) {
            PlayerInventory.Slot slot = slots.get(i);
            // The curios note is drawn only if at least one listed slot belongs to the curios
            // zone.
            curios |= slot.zone() == PlayerInventory.Zone.CURIOS;
            PadSettings settings = slotSettings(i);
            int[] at = place(slot);
            int x = leftPos + at[0];
            int y = topPos + at[1];

            Ui.slot(graphics, x, y);
            boolean receives = settings != null && settings.receivesAny();
            boolean sends = settings != null && settings.sendsAny();
            // By which direction it is moving: green from the network, amber out to it.
            boolean receiving = receives && menu.busy(i, false);
            // A slot glows only when configured for a direction and the menu reports it busy in
            // that direction. Receiving wins the colour when both are busy.
            boolean sending = sends && menu.busy(i, true);
            if (receiving || sending) {
                int colour = receiving ? Ui.RECEIVE : Ui.SEND;
                // The alpha runs from 0x30 at pulse 0 to 0x70 at pulse 1, which is 48 to 112 out
                // of 255.
                int alpha = (int) (0x30 + 0x40 * pulse);
                // The alpha is shifted into the top byte and the colour's own alpha is masked off,
                // so only the pulse sets the glow's opacity.
                graphics.fill(x + 1, y + 1, x + 17, y + 17, (alpha << 24) | (colour & 0xFFFFFF));
            }

            ItemStack stack = slot.get();
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, x + 1, y + 1);
                graphics.renderItemDecorations(font, stack, x + 1, y + 1);
            }

            // Above the item and its decorations.
            graphics.pose().pushPose();
            // Moved 200 forward in depth so outlines and arrows draw over the item and its count.
            graphics.pose().translate(0, 0, 200);

            // One marker per direction: green where it receives, amber where it sends; a slot
            // doing both wears both.
            if (receives || sends) {
                // The outer outline is green when the slot receives and amber when it only sends.
                // A slot doing both gets a second, amber outline one pixel inside.
                graphics.renderOutline(x, y, 18, 18, receives ? Ui.RECEIVE : Ui.SEND);
                if (receives && sends) {
                    graphics.renderOutline(x + 1, y + 1, 16, 16, Ui.SEND);
                }
            }
            if (receives) {
                Ui.arrow(graphics, x + 2, y + 2, true, Ui.RECEIVE); // from the network, into the slot
            }
            if (sends) {
                Ui.arrow(graphics, x + 11, y + 2, false, Ui.SEND); // from the slot, out to the network
            }

            // The hover fill is also drawn in the raised layer, so it tints the item as well.
            if (Ui.within(mouseX, mouseY, x, y, 18, 18)) {
                graphics.fill(x + 1, y + 1, x + 17, y + 17, 0x30FFFFFF);
            }
            graphics.pose().popPose();
        }

        if (curios) {
            graphics.drawString(font, text("personal.curios"), leftPos + GRID_X, topPos + INVENTORY_Y + 80, Ui.MUTED, false);
        }
        // The bottom line sits 14 pixels above the panel's bottom edge, below the grid.
        graphics.drawString(
                font,
                text(menu.personal() == null ? "personal.loading" : "personal.click"),
                leftPos + RIGHT_X,
                topPos + imageHeight - 14,
                Ui.MUTED,
                false);
    }

    /**
     * An inventory pad's display name comes from its slot. An index the player's inventory no
     * longer has gets an "unknown slot" label.
     */
    private Component slotName(PadInfo.PadView pad) {
        PlayerInventory.Slot slot = PlayerInventory.slot(minecraft.player, pad.inventorySlot());
        return slot == null ? Ui.text("pad.slot.unknown") : PadNames.slotName(slot);
    }

    /** The icon of a pad on the summary: an inventory pad's stack, or the placed pad's own icon. */
    private net.minecraft.world.item.ItemStack padIcon(PadInfo.PadView pad) {
        // An empty or missing slot falls back to the player's own head, so a summary header never
        // draws an empty icon.
        if (pad.inventorySlot() >= 0) {
            PlayerInventory.Slot slot = PlayerInventory.slot(minecraft.player, pad.inventorySlot());
            return slot == null || slot.get().isEmpty()
                    ? ContentIcons.head(
                            minecraft.player.getUUID(), minecraft.player.getGameProfile().getName())
                    : slot.get();
        }
        return PadNames.icon(pad);
    }

    /**
     * Lists the slot's name and contents, then either "idle" or the resources it sends (amber) and
     * receives (green) with live activity notes. It always ends with the set-up prompt, since any
     * slot can be configured.
     */
    private java.util.List<Component> slotTooltip(int slot) {
        java.util.List<PlayerInventory.Slot> slots = PlayerInventory.slots(minecraft.player);
        PlayerInventory.Slot target = slots.get(slot);
        java.util.List<Component> tooltip = new java.util.ArrayList<>();
        tooltip.add(PadNames.slotName(target));
        if (!target.get().isEmpty()) {
            tooltip.add(Ui.hint(Ui.text("tool.personal.holds", target.get().getHoverName(), target.get().getCount())));
        }

        PadSettings settings = slotSettings(slot);
        if (settings == null) {
            tooltip.add(Ui.hint(text("personal.idle")));
        } else {
            java.util.List<Component> sends = new java.util.ArrayList<>();
            java.util.List<Component> receives = new java.util.ArrayList<>();
            for (Resource resource : Resource.values()) {
                if (settings.sends(resource)) {
                    sends.add(Component.translatable(resource.tabKey()));
                }
                if (settings.receives(resource)) {
                    receives.add(Component.translatable(resource.tabKey()));
                }
            }
            if (!sends.isEmpty()) {
                tooltip.add(Ui.text("tool.pads.sends", ComponentUtils.formatList(sends, Component.literal(", ")))
                        .withColor(0xF5B945));
            }
            if (!receives.isEmpty()) {
                tooltip.add(Ui.text("tool.pads.receives", ComponentUtils.formatList(receives, Component.literal(", ")))
                        .withColor(0x6FDC9A));
            }
            if (menu.busy(slot, false)) {
                tooltip.add(Ui.good(text("personal.receiving")));
            }
            if (menu.busy(slot, true)) {
                tooltip.add(Ui.warn(text("personal.sending_now")));
            }
        }
        tooltip.add(Ui.action(text("personal.set_up")));
        return tooltip;
    }

    // ---- the pads: grouped under their custom name -------------------------
    /** One line of the pads tab: a group heading, or a pad of an open group. */
    private record PadRow(
            String group, java.util.List<PadInfo.PadView> members, @Nullable PadInfo.PadView pad, int sends, int receives) {
        /**
         * A pads-tab row: `pad` is null for a group heading and set for one pad of an open group.
         * `sends` and `receives` are bit masks ORed over all members for a heading, or over just
         * the one pad. Bit i stands for the i-th resource, as read by `drawMarks`.
         */
        static PadRow of(String group, java.util.List<PadInfo.PadView> members, @Nullable PadInfo.PadView pad) {
            int send = 0;
            int receive = 0;
            for (PadInfo.PadView member : pad == null ? members : java.util.List.of(pad)) {
                send |= member.sends();
                receive |= member.receives();
            }
            return new PadRow(group, members, pad, send, receive);
        }

        @Nullable
        public PadInfo.PadView pad() {
            return pad;
        }
    }

    /**
     * Pads sharing a name collapse into one "name (N)" row; opening it lists each pad with its id
     * and place. Search matches the group's name or a pad's id.
     */
    private final class PadRows implements ScrollList.Rows {
        /** One row per group and, when it opens, per pad — how clicks and tooltips know what is
         * behind them. */
        private java.util.List<PadRow> rows = java.util.List.of();

        /**
         * The inputs of the cache: the menu's pad list (compared by identity) and the
         * `openVersion` it was built for. -1 can't equal the counter, which starts at 0, so the
         * first call always builds.
         */
        @Nullable private java.util.List<PadInfo.PadView> builtFrom;
        private int builtOpen = -1;

        /**
         * Groups pads by exact name in the order each name first appears, then emits a heading per
         * group and a row per shown pad of each open group.
         */
        private java.util.List<PadRow> rows() {
            java.util.List<PadInfo.PadView> pads = menu.pads();
            if (pads == builtFrom && builtOpen == openVersion) {
                return rows;
            }
            java.util.Map<String, java.util.List<PadInfo.PadView>> groups = new java.util.LinkedHashMap<>();
            pads.forEach(pad -> groups.computeIfAbsent(pad.name(), key -> new java.util.ArrayList<>())
                    .add(pad));
            String query = PadNames.query(padSearch);
            java.util.List<PadRow> built = new java.util.ArrayList<>();
            for (java.util.Map.Entry<String, java.util.List<PadInfo.PadView>> group : groups.entrySet()) {
                String name = group.getKey();
                java.util.List<PadInfo.PadView> members = group.getValue();
                java.util.List<PadInfo.PadView> shown = members;
                boolean open = openGroups.contains(name);
                // When a search is active and the group's name does not match it (an unnamed group
                // never matches by name), the group is kept only for its pads whose id matches,
                // and is shown open. For example, a query matching only one pad's id in a group
                // named "Furnaces" shows that heading plus just that pad. A name match keeps every
                // member with the group's own open state.
                if (!query.isEmpty() && (name.isEmpty() || !PadNames.nameMatches(query, name))) {
                    shown = members.stream()
                            .filter(pad -> PadNames.idMatches(query, pad.id()))
                            .toList();
                    if (shown.isEmpty()) {
                        continue;
                    }
                    open = true; // a match opens its group so it can be seen
                }
                // The heading always carries all members, not just the matches, so its count and
                // marks describe the whole group.
                built.add(PadRow.of(name, members, null));
                if (open) {
                    for (PadInfo.PadView pad : shown) {
                        built.add(PadRow.of(name, members, pad));
                    }
                }
            }
            rows = built;
            builtFrom = pads;
            builtOpen = openVersion;
            return rows;
        }

        @Override
        public int count() {
            return rows().size();
        }

        @Override
        public void render(GuiGraphics graphics, int index, int x, int y, int width, int mouseX, int mouseY) {
            PadRow row = rows().get(index);
            // Marks are drawn first because they set where the name's scrolling area must stop.
            int right = drawMarks(graphics, row, x + width - 3, y + 4);
            if (row.pad() == null) {
                // The chevron follows `openGroups`, the player's own open state, and not whether
                // the search forced the group open.
                Ui.chevron(graphics, x + 4, y + 5, openGroups.contains(row.group()));
                ScrollList.scrollingText(
                        graphics,
                        font,
                        PadNames.name(row.group())
                                .copy()
                                .append(Component.literal(" (" + row.members().size() + ")").withColor(0x8C969F)),
                        x + 13,
                        y,
                        right - 4,
                        y + ROW_HEIGHT,
                        Ui.TEXT);
                return;
            }
            PadInfo.PadView pad = row.pad();
            // The pad's icon is indented 12 pixels to sit under its group heading's text.
            graphics.renderItem(PadNames.icon(pad), x + 12, y);
            // Gray over a pad nobody is loading.
            boolean unloaded = menu.unloaded(pad.id());
            if (unloaded) {
                graphics.fill(x + 12, y, x + 12 + 16, y + 16, 0xA0181B1F);
            }
            MutableComponent trail = Component.literal(Pad.shortId(pad.id()))
                    .append(Component.literal("  ").append(PadNames.place(pad)).withColor(0x8C969F));
            if (unloaded) {
                trail.append(Component.literal(" · ").withColor(0x8C969F)).append(Ui.warn(text("pads.unloaded")));
            }
            ScrollList.scrollingText(
                    graphics,
                    font,
                    trail,
                    x + 18 + 12,
                    y,
                    right - 4,
                    y + ROW_HEIGHT,
                    unloaded ? Ui.MUTED : Ui.TEXT);
        }

        /** The row's marks, pinned to the right edge: per resource its icon, an amber arrow if the
         * members send it and a green arrow if they receive it. Returns the new right bound for
         * the name. */
        private int drawMarks(GuiGraphics graphics, PadRow row, int right, int y) {
            // Resources are walked from last to first while moving left, so their marks read in
            // enum order from left to right. For a resource both sent and received with `right` =
            // 100: the receive arrow at 94, the send arrow at 88, the icon at 79, and 76 is
            // returned as the name's limit.
            int x = right;
            for (int i = Resource.values().length - 1; i >= 0; i--) {
                Resource resource = Resource.values()[i];
                // Bit i corresponds to `Resource.values()[i]`, the same bit layout the pad views'
                // `sends()` and `receives()` masks use.
                boolean sends = (row.sends() & 1 << i) != 0;
                boolean receives = (row.receives() & 1 << i) != 0;
                if (sends || receives) {
                    // Reading inward from the right: the receive arrow sits at the far edge, the
                    // send arrow to its left, then the resource icon inboard of both.
                    if (receives) {
                        x -= 6;
                        Ui.arrow(graphics, x, y, true, Ui.RECEIVE);
                    }
                    if (sends) {
                        x -= 6;
                        Ui.arrow(graphics, x, y, false, Ui.SEND);
                    }
                    x -= 9;
                    RenderSystem.enableBlend();
                    graphics.blitSprite(Ui.icon(resource), x, y, 8, 8);
                    x -= 3; // a gap, before the name
                }
            }
            return x;
        }

        /**
         * Left clicks only. A pad row asks the server to open that pad's screen; a heading toggles
         * its group and bumps `openVersion` so the rows rebuild.
         */
        @Override
        public void click(int index, int mouseX, int mouseY, int button) {
            PadRow row = rows().get(index);
            if (button != 0) {
                return;
            }
            Ui.click();
            if (row.pad() != null) {
                menu.send(NetworkToolMenu.Action.OPEN_PAD, menu.selected(), row.pad().id(), "", 0);
                return;
            }
            // `remove` returning false means the group was closed, so it is added; this toggles
            // with a single lookup.
            if (!openGroups.remove(row.group())) {
                openGroups.add(row.group());
            }
            openVersion++;
        }

        @Override
        public java.util.List<Component> tooltip(int index, int mouseX, int mouseY) {
            PadRow row = rows().get(index);
            java.util.List<Component> tooltip = new java.util.ArrayList<>();
            // A heading describes the union of its members' directions and a pad row just its own
            // pad, matching the marks drawn on the row.
            java.util.List<PadInfo.PadView> pads = row.pad() == null ? row.members() : java.util.List.of(row.pad());
            if (row.pad() == null) {
                tooltip.add(PadNames.name(row.group()));
                tooltip.add(Ui.hint(Ui.text("tool.pads.group", row.members().size())));
                // Counts how many of the group's pads are unloaded; the warning line appears only
                // when at least one is.
                long unloaded = row.members().stream()
                        .filter(pad -> menu.unloaded(pad.id()))
                        .count();
                if (unloaded > 0) {
                    tooltip.add(Ui.text("tool.pads.group_unloaded", unloaded).withStyle(ChatFormatting.GOLD));
                }
            } else {
                PadInfo.PadView pad = row.pad();
                tooltip.add(Component.literal(Pad.shortId(pad.id()) + " ").append(PadNames.name(pad.name())));
                tooltip.add(PadNames.placeHint(pad));
                if (menu.unloaded(pad.id())) {
                    tooltip.add(Ui.warn(text("pads.unloaded")));
                    tooltip.add(Ui.hint(text("pads.unloaded.hint")));
                }
            }
            java.util.List<Component> sends = new java.util.ArrayList<>();
            java.util.List<Component> receives = new java.util.ArrayList<>();
            for (Resource resource : Resource.values()) {
                if (pads.stream().anyMatch(pad -> pad.sends(resource))) {
                    sends.add(Component.translatable(resource.tabKey()));
                }
                if (pads.stream().anyMatch(pad -> pad.receives(resource))) {
                    receives.add(Component.translatable(resource.tabKey()));
                }
            }
            if (!sends.isEmpty()) {
                tooltip.add(Ui.text("tool.pads.sends", ComponentUtils.formatList(sends, Component.literal(", ")))
                        .withStyle(ChatFormatting.GOLD));
            }
            if (!receives.isEmpty()) {
                tooltip.add(Ui.text("tool.pads.receives", ComponentUtils.formatList(receives, Component.literal(", ")))
                        .withStyle(ChatFormatting.GREEN));
            }
            // A group or pad that neither sends nor receives any resource is labelled idle.
            if (sends.isEmpty() && receives.isEmpty()) {
                tooltip.add(Ui.hint(text("pads.idle")));
            }
            if (row.pad() == null) {
                tooltip.add(Ui.action(text(openGroups.contains(row.group()) ? "pads.close" : "pads.open")));
            } else {
                // Opening a pad is offered only to roles that may configure.
                ChannelView channel = selectedView();
                // Opening a pad is offered only when the viewer's role includes `CONFIGURE`. A
                // viewer with no role is told pads are for members, although the click still sends
                // `OPEN_PAD`.
                ChannelRole role = channel == null ? null : channel.role();
                boolean canOpen = role != null && role.permissions().contains(ChannelPermission.CONFIGURE);
                tooltip.add(
                        canOpen
                                ? Ui.action(text("pads.open_pad"))
                                : Ui.hint(text("pads.open_pad.members")));
            }
            return tooltip;
        }
    }

    // ---- the summary: where everything goes, read one pad at a time ------------------------
    /** One line of the summary: a pad, one of its resources, or a detail line under it. */
    private record SummaryRow(PadInfo.PadView pad,
            @Nullable
            Resource resource,
            boolean sending,
            boolean detail,
            @Nullable
            ContentId icon,
            Component text,
            int color,
            @Nullable
            PadStatus status) {
        /**
         * A summary row is one of three kinds: a pad header (no resource, not detail), a resource
         * line (resource set, not detail), or a detail line under either. This constructor leaves
         * `status` null; only resource lines built from summary lines pass one.
         */
        SummaryRow(PadInfo.PadView pad, @Nullable Resource resource, boolean sending, boolean detail,
                @Nullable ContentId icon, Component text, int color) {
            this(pad, resource, sending, detail, icon, text, color, null);
        }

        @Nullable
        public Resource resource() {
            return resource;
        }

        @Nullable
        public ContentId icon() {
            return icon;
        }

        @Nullable
        public PadStatus status() {
            return status;
        }
    }

    /** Pad headers and their lines expand into the pad's settings and what it moves; expanded
     * pads are remembered by id. */
    private final class SummaryRows implements ScrollList.Rows {
        /**
         * The rows last built, returned until one of the four inputs recorded below changes.
         */
        private java.util.List<SummaryRow> rows = java.util.List.of();

        /**
         * Rebuild inputs: the menu's pad list by identity, the summary version, the expanded
         * version and the search text. The -1 starting values make the first call build.
         */
        @Nullable private java.util.List<PadInfo.PadView> builtFrom;
        private int builtVersion = -1;
        private int builtExpanded = -1;
        private String builtSearch = "";

        /**
         * Rebuilds on a new pad list, a new summary or detail (signalled by `summaryVersion`), a
         * pad toggled open or closed, or any change to the search text.
         */
        private java.util.List<SummaryRow> rows() {
            if (menu.pads() != builtFrom
                    || menu.summaryVersion() != builtVersion
                    || expandedVersion != builtExpanded
                    || !summarySearch.equals(builtSearch)) {
                rows = build();
                builtFrom = menu.pads();
                builtVersion = menu.summaryVersion();
                builtExpanded = expandedVersion;
                builtSearch = summarySearch;
            }
            return rows;
        }

        /**
         * Returns no rows until the first summary arrives, which the list's empty text reports as
         * loading. Each visible pad then gets a header, and once its summary is in, either an
         * "idle" line or one line per resource direction. Expanded pads add their live contents
         * and settings under each line, or a loading line until their detail arrives.
         */
        private java.util.List<SummaryRow> build() {
            java.util.List<SummaryRow> rows = new java.util.ArrayList<>();
            if (!menu.hasSummary()) {
                return rows;
            }
            for (PadInfo.PadView pad : menu.pads()) {
                if (!summaryShows(pad)) {
                    continue;
                }
                PadSummary summary = menu.summary(pad.id());
                rows.add(new SummaryRow(pad, null, false, false, null, padTitle(pad), Ui.TEXT));
                // A pad without a summary entry yet shows only its header.
                if (summary == null) {
                    continue;
                }
                // Detail is read only for expanded pads, so a collapsed pad's cached detail does
                // not add lines.
                var detail = expanded.contains(pad.id()) ? menu.detail(pad.id()) : null;
                // Who placed the pad appears only once its detail is in and names someone.
                if (detail != null && !detail.linkedBy().isEmpty()) {
                    rows.add(new SummaryRow(
                            pad, null, false, true, null,
                            Ui.text("tool.summary.placed_by", detail.linkedBy()), Ui.MUTED));
                }
                if (summary.lines().isEmpty()) {
                    rows.add(new SummaryRow(pad, null, false, true, null, text("summary.idle"), Ui.MUTED));
                    continue;
                }
                PadSettings settings = null;
                if (detail != null) {
                    settings = PadSettings.of(detail.settings());
                }
                for (PadSummary.Line line : summary.lines()) {
                    // Each resource line carries its status, which `render` draws as a small
                    // coloured square and the tooltip spells out.
                    rows.add(new SummaryRow(pad, line.resource(), line.sending(), false, null, lineText(line), Ui.TEXT, line.status()));
                    if (settings != null) {
                        // `settings` is non-null only when `detail` is, so `detail.moving()` and
                        // `detail.names()` are safe to read here.
                        addMoving(rows, pad, line, detail.moving());
                        addDetails(rows, pad, line.resource(), line.sending(), settings, detail.names());
                    } else if (expanded.contains(pad.id())) {
                        rows.add(new SummaryRow(pad, line.resource(), line.sending(), true, null, text("summary.loading"), Ui.MUTED));
                    }
                }
            }
            return rows;
        }

        /**
         * Inventory pads are titled by their slot. Placed pads show name, short id, machine and
         * place, plus an unloaded warning when the menu reports it.
         */
        private Component padTitle(PadInfo.PadView pad) {
            if (pad.inventorySlot() >= 0) {
                return slotName(pad);
            }
            MutableComponent title = PadNames.name(pad.name())
                    .copy()
                    .append(Component.literal(" " + Pad.shortId(pad.id())).withColor(0x8C969F))
                    .append(Component.literal("  ")
                            .append(PadNames.machine(pad))
                            .append(" · ")
                            .append(PadNames.place(pad))
                            .withColor(0x8C969F));
            if (menu.unloaded(pad.id())) {
                title.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Ui.warn(text("pads.unloaded")));
            }
            return title;
        }

        /**
         * Builds one resource line: the flow amount (accent colour when positive, muted at zero),
         * where it goes or comes from, the send rate for senders, and the number of filter or rule
         * entries when there are any.
         */
        private Component lineText(PadSummary.Line line) {
            Resource resource = line.resource();
            // The `ACCENT` and `MUTED` constants carry an alpha byte; `withColor` takes a bare RGB
            // value, so the top byte is masked off.
            MutableComponent text = movedText(resource, line.flow()).copy()
                    .withColor((line.flow() > 0 ? Ui.ACCENT : Ui.MUTED) & 0xFFFFFF);
            text.append(Component.literal(" · ").withColor(0x8C969F))
                    .append(Ui.text("tool.summary." + (line.sending() ? "to" : "from"), line.where()));
            // Energy rates are a plain amount per transfer. Other resources use "each tick" when
            // the interval is 1 or less and "each N ticks" otherwise, for example 250 every 20
            // ticks.
            if (line.sending()) {
                // Senders show their rate: energy per transfer, the rest per tick or per interval.
                Component rate = resource == Resource.ENERGY
                        ? Ui.text("tool.summary.energy_each", line.amount())
                        : line.interval() <= 1
                                ? Ui.text("tool.summary.each_tick", amount(resource, line.amount()))
                                : Ui.text("tool.summary.each_ticks", amount(resource, line.amount()), line.interval());
                text.append(Component.literal(" · ").withColor(0x8C969F))
                        .append(rate.copy().withColor(0x8C969F));
            }
            // The count is labelled a filter for senders and rules for receivers, matching which
            // list `addDetails` expands below.
            if (line.entries() > 0) {
                text.append(Component.literal(" · ").withColor(0x8C969F))
                        .append(Ui.text("tool.summary." + (line.sending() ? "filter" : "rules"), line.entries())
                                .withColor(0x8C969F));
            }
            return text;
        }

        /** What is in the cable right now, under its summary line. */
        private void addMoving(
                java.util.List<SummaryRow> rows, PadInfo.PadView pad, PadSummary.Line line, java.util.List<Pad.Moving> moving) {
            // Energy has no content to list, and a line with no flow has nothing in the cable, so
            // both return without adding rows.
            if (line.resource() == Resource.ENERGY || line.flow() <= 0) {
                return;
            }
            boolean any = false;
            for (Pad.Moving content : moving) {
                // Only contents of the same resource and direction as the line belong under it. If
                // none do, a single "listening" line shows the pad is waiting.
                if (content.resource() == line.resource() && content.sending() == line.sending()) {
                    Component text = Component.empty()
                            .append(ContentIcons.name(content.content()))
                            .append(Component.literal(" · ").withColor(0x8C969F))
                            .append(Ui.good(movedText(line.resource(), content.amount())));
                    rows.add(new SummaryRow(pad, line.resource(), line.sending(), true, content.content(), text, Ui.TEXT));
                    any = true;
                }
            }
            if (!any) {
                rows.add(new SummaryRow(pad, line.resource(), line.sending(), true, null, text("summary.listening"), Ui.MUTED));
            }
        }

        private void addDetails(
                java.util.List<SummaryRow> rows,
                PadInfo.PadView pad,
                Resource resource,
                boolean sending,
                PadSettings settings,
                java.util.Map<java.util.UUID, Component> names) {
            // Appends an expanded pad's configuration for one resource and direction as muted
            // detail lines, then one row per filter entry (sending) or rule (receiving). Entries
            // carry their content so `render` can draw its icon.
            ResourceSettings configuration = settings.of(resource);
            java.util.List<Component> details = new java.util.ArrayList<>();
            if (sending) {
                // Senders show their configured rate: energy as an amount alone, others as
                // interval and amount, all read through `Pad.LIMITS`.
                details.add(resource == Resource.ENERGY
                        ? Ui.text("tool.summary.energy_rate", configuration.amount(Pad.LIMITS))
                        : Ui.text("tool.summary.rate", configuration.interval(Pad.LIMITS), amount(resource, configuration.amount(Pad.LIMITS))));
                if (settings.sendsToOwn(resource)) {
                    // Sending to its own network is shown as a target naming the selected channel.
                    // With no selection the pad's own id stands in as that target's id.
                    java.util.UUID channel = menu.selected() == null ? pad.id() : menu.selected();
                    details.add(place("to", PadTarget.network(channel), names));
                }
                settings.targets(resource).forEach(target -> details.add(place("to", target, names)));
                // Skipped targets and sources are shown in the "bad" style as left out.
                settings.skippedTargets(resource).forEach(target -> details.add(Ui.bad(place("left_out", target, names))));
                // Slot restrictions are mentioned only when set; a selection that allows any slot
                // adds no line.
                if (!configuration.takeFrom().any()) {
                    details.add(Ui.text("tool.summary.take_from", configuration.takeFrom().text()));
                }
                if (!configuration.sendInto().any()) {
                    details.add(Ui.text("tool.summary.put_into", configuration.sendInto().text()));
                }
            } else {
                // A receiver with no listed sources takes from anyone, which is said outright
                // rather than shown as an empty list.
                if (settings.sources(resource).isEmpty()) {
                    details.add(Ui.text("tool.summary.from", text("summary.anyone")));
                }
                settings.sources(resource).forEach(source -> details.add(place("from", source, names)));
                settings.skippedSources(resource)
                        .forEach(source -> details.add(Ui.bad(place("left_out", source, names))));
                if (!configuration.receiveInto().any()) {
                    details.add(Ui.text("tool.summary.put_into", configuration.receiveInto().text()));
                }
            }
            details.forEach(detail -> rows.add(
                    new SummaryRow(pad, resource, sending, true, null, detail, Ui.MUTED)));
            // Senders list their filter entries and receivers their rules, matching the entry
            // count in the resource line's text.
            for (ListEntry entry : sending ? configuration.filter() : configuration.rules()) {
                rows.add(new SummaryRow(pad, resource, sending, true, entry.content(), entryText(resource, entry, sending, names), Ui.TEXT));
            }
        }

        /**
         * Builds a "to", "from" or "left out" line for a target, passing the name the detail
         * supplied for its id; the map may have no entry for that id.
         */
        private static Component place(String kind, PadTarget target, java.util.Map<java.util.UUID, Component> names) {
            return Ui.text("tool.summary." + kind, PadSummary.name(target, names.get(target.id())));
        }

        /**
         * Builds one entry's text in order: a "never" prefix for blacklist entries or, for receive
         * rules, the comparison and amount; then the content's name; then any data, destination,
         * slot limits and cooldown as muted " · " parts.
         */
        private static Component entryText(Resource resource, ListEntry entry, boolean sending, java.util.Map<java.util.UUID, Component> names) {
            MutableComponent text = Component.empty();
            if (entry.blacklist()) {
                text.append(Ui.bad(text("summary.never"))).append(" ");
            } else if (!sending) {
                text.append(entry.comparison().symbol() + amount(resource, entry.amount()) + " ");
            }
            text.append(ContentIcons.name(entry.content()));
            if (entry.data() != null) {
                text.append(Component.literal(" · ").withColor(0x8C969F))
                        .append(text("summary.with_data").withColor(0x8C969F));
            }
            if (entry.to() != null) {
                text.append(Component.literal(" → ").withColor(0x8C969F))
                        .append(PadSummary.name(entry.to(), names.get(entry.to().id())));
            }
            if (!entry.from().any()) {
                text.append(Component.literal(" · ").withColor(0x8C969F))
                        .append(Ui.text("tool.summary.from_slots", entry.from().text()).withColor(0x8C969F));
            }
            if (!entry.into().any()) {
                text.append(Component.literal(" · ").withColor(0x8C969F))
                        .append(Ui.text("tool.summary.into_slots", entry.into().text()).withColor(0x8C969F));
            }
            if (entry.cooldown() > 0) {
                text.append(Component.literal(" · ").withColor(0x8C969F))
                        .append(Ui.text("tool.summary.waits", entry.cooldown()).withColor(0x8C969F));
            }
            return text;
        }

        /** Millibucket amounts under a bucket get their unit spelled out. */
        private static String amount(Resource resource, long amount) {
            // Below 1000 the " mB" unit is appended after `Format.amount`'s result. From 1000
            // upward, and for resources not measured in millibuckets, the string is whatever
            // `Format.amount` returns.
            boolean millibuckets = resource.measuredInMillibuckets();
            return Format.amount(amount, millibuckets) + (millibuckets && amount < 1000 ? " mB" : "");
        }

        @Override
        public int count() {
            return rows().size();
        }

        @Override
        public void render(GuiGraphics graphics, int index, int x, int y, int width, int mouseX, int mouseY) {
            SummaryRow row = rows().get(index);
            int right = x + width - 2;
            // Header rows get a chevron showing whether the pad is expanded, the pad's icon at
            // three-quarter size, and the title from `padTitle`.
            if (row.resource() == null && !row.detail()) { // a pad header: expands for its settings
                Ui.chevron(graphics, x + 2, y + 3, expanded.contains(row.pad().id()));
                drawSmall(graphics, x + 9, y, () -> graphics.renderItem(padIcon(row.pad()), 0, 0));
                ScrollList.scrollingText(graphics, font, row.text(), x + 23, y, right, y + SUMMARY_ROW, row.color());
                return;
            }
            // Resource lines show the resource icon and a direction arrow (pointing inward and
            // green for receiving, amber for sending), then a status square when there is one,
            // then the text 35 pixels in.
            if (!row.detail()) { // a resource line
                RenderSystem.enableBlend();
                graphics.blitSprite(Ui.icon(row.resource()), x + 10, y + 2, 8, 8);
                Ui.arrow(graphics, x + 20, y + 2, !row.sending(), row.sending() ? Ui.SEND : Ui.RECEIVE);
                if (row.status() != null) {
                    graphics.fill(x + 28, y + 4, x + 32, y + 8, Ui.color(row.status()));
                }
                ScrollList.scrollingText(graphics, font, row.text(), x + 35, y, right, y + SUMMARY_ROW, row.color());
                return;
            }
            // A detail line, icon-first when it names content.
            int textX = x + 28;
            // Detail lines are indented to 28 pixels, and a further 14 when they name content
            // whose icon is drawn first.
            if (row.icon() != null) {
                drawSmall(graphics, textX, y, () -> ContentIcons.drawInGui(graphics, row.icon(), 0, 0));
                textX += 14;
            }
            ScrollList.scrollingText(graphics, font, row.text(), textX, y, right, y + SUMMARY_ROW, row.color());
        }

        /** Three-quarter scale, to fit icons into 12px rows. */
        private static void drawSmall(GuiGraphics graphics, int x, int y, Runnable draw) {
            // The pose is moved to (x, y) before scaling, so draw calls at (0, 0) land at the
            // target at three-quarter size: a 16-pixel item becomes 12 pixels, the summary row
            // height.
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0);
            graphics.pose().scale(0.75f, 0.75f, 1.0f);
            draw.run();
            graphics.pose().popPose();
        }

        @Override
        public void click(int index, int mouseX, int mouseY, int button) {
            SummaryRow row = rows().get(index);
            if (button != 0 || row.detail()) {
                return;
            }
            Ui.click();
            // Fetch the pad's detail on open.
            java.util.UUID id = row.pad().id();
            // `remove` returning false means the pad was collapsed, so it is opened; the version
            // bump makes `rows()` rebuild either way.
            if (!expanded.remove(id)) {
                expanded.add(id);
                if (menu.selected() != null) {
                    menu.send(NetworkToolMenu.Action.PAD_DETAIL, menu.selected(), id, "", 0);
                }
            }
            expandedVersion++;
        }

        @Override
        public java.util.List<Component> tooltip(int index, int mouseX, int mouseY) {
            SummaryRow row = rows().get(index);
            if (row.detail()) {
                return java.util.List.of(row.text());
            }
            java.util.List<Component> tooltip = new java.util.ArrayList<>();
            tooltip.add(row.text());
            if (row.status() != null) {
                tooltip.add(row.status().text());
            }
            if (row.resource() == null && menu.unloaded(row.pad().id())) {
                tooltip.add(Ui.hint(text("pads.unloaded.hint")));
            }
            tooltip.add(Ui.action(text(expanded.contains(row.pad().id()) ? "summary.close" : "summary.open")));
            return tooltip;
        }
    }

    // ---- members: one row each, with the role to the right of the name --------------------
    private final class MemberRows implements ScrollList.Rows {
        /**
         * Members come straight from the selected channel on every call, so the list reflects the
         * latest channel view without a cache.
         */
        private java.util.List<ChannelView.MemberView> members() {
            ChannelView selected = selectedView();
            return selected == null ? java.util.List.of() : selected.members();
        }

        /** The list's row width, or the pane's before the list exists. */
        private int rowWidth() {
            // Falls back to the pane width during `init()`, when `memberList` is still being
            // constructed.
            return memberList == null ? rightWidth : memberList.rowWidth();
        }

        private boolean overRemove(int mouseX, int mouseY) {
            // Mouse positions here are relative to the row's left edge. With a row 236 wide, x
            // from 224 to the right edge counts as remove; `mouseY >= 0` rejects points above the
            // row.
            return mouseY >= 0 && mouseX >= rowWidth() - REMOVE_SIZE - 3;
        }

        /** Over the role name, with a little slack to either side. */
        private boolean overRole(ChannelView.MemberView member, int mouseX, int mouseY) {
            // Mirrors `render`'s layout: the role text ends `ROLE_RIGHT` before the row's right
            // edge, and the target extends 2 pixels past each side of the text.
            int right = rowWidth() - ROLE_RIGHT;
            return mouseY >= 0
                    && mouseX >= right - font.width(roleName(member)) - 2
                    && mouseX < right + 2;
        }

        private Component roleName(ChannelView.MemberView member) {
            return Component.translatable(member.role().translationKey());
        }

        @Override
        public int count() {
            return members().size();
        }

        @Override
        public void render(GuiGraphics graphics, int index, int x, int y, int width, int mouseX, int mouseY) {
            ChannelView.MemberView member = members().get(index);

            // Right aligned, so the roles line up down the column.
            Component role = roleName(member);
            // Roles are right-aligned at a fixed distance from the edge so they line up in a
            // column; the member's name scrolls in the space to their left.
            int rightEdge = x + width - ROLE_RIGHT;
            int roleX = rightEdge - font.width(role);
            graphics.drawString(font, role, roleX, y + 4, overRole(member, mouseX, mouseY) ? Ui.HIGHLIGHT : Ui.MUTED, false);

            ScrollList.scrollingText(
                    graphics, font, Component.literal(member.name()), x + 4, y + 4, roleX - 4, y + 12, Ui.TEXT);

            // The remove icon sits `REMOVE_SIZE` + 3 pixels in from the right and swaps to its
            // hover sprite using the same test as clicks.
            graphics.blitSprite(
                    overRemove(mouseX, mouseY) ? Ui.REMOVE_HOVER : Ui.REMOVE,
                    x + width - REMOVE_SIZE - 3,
                    y + 3,
                    REMOVE_SIZE,
                    REMOVE_SIZE);
        }

        @Override
        public void click(int index, int mouseX, int mouseY, int button) {
            // A click on the remove icon removes the member. A click on the role asks the server
            // to set the role after the current one, sent as that role's given index; a click
            // anywhere else does nothing.
            ChannelView.MemberView member = members().get(index);
            UUID channel = menu.selected();
            if (channel == null) {
                return;
            }

            if (overRemove(mouseX, mouseY)) {
                Ui.click();
                menu.send(NetworkToolMenu.Action.REMOVE_MEMBER, channel, member.id(), "", 0);
            } else if (overRole(member, mouseX, mouseY)) {
                Ui.click();
                menu.send(NetworkToolMenu.Action.SET_ROLE, channel, member.id(), "", member.role().nextGiven().givenIndex());
            }
        }

        @Override
        public List<Component> tooltip(int index, int mouseX, int mouseY) {
            // Over the remove icon, the tooltip shows only the remove label; elsewhere it gives
            // the name and role description, plus a click prompt when over the role.
            ChannelView.MemberView member = members().get(index);
            if (overRemove(mouseX, mouseY)) {
                return List.of(text("members.remove"));
            }
            java.util.List<Component> tooltip = new java.util.ArrayList<>();
            tooltip.add(Component.literal(member.name()));
            tooltip.add(Ui.hint(roleName(member).copy().append(": ").append(Component.translatable(member
                    .role()
                    .translationKey() + ".hint"))));
            if (overRole(member, mouseX, mouseY)) {
                tooltip.add(Ui.action(text("members.role.click")));
            }
            return tooltip;
        }
    }

    /**
     * Every key used by this screen through `text` lives under `tool.`, for example `text("new")`
     * reads `tool.new`. Calls to `Ui.text` elsewhere in the screen pass the full key.
     */
    private static MutableComponent text(String key) {
        return Ui.text("tool." + key);
    }
}
