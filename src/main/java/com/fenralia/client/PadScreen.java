package com.fenralia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.fenralia.cable.CableSideMenu;
import com.fenralia.cable.ListEntry;
import com.fenralia.cable.PlayerInventory;
import com.fenralia.cable.Resource;
import com.fenralia.client.ui.Fuzzy;
import com.fenralia.client.ui.HasTooltip;
import com.fenralia.client.ui.Icon;
import com.fenralia.client.ui.ScrollList;
import com.fenralia.client.ui.Ui;
import com.fenralia.client.ui.UiButton;
import com.fenralia.client.ui.UiField;
import com.fenralia.client.ui.UiTab;
import com.fenralia.wireless.ChannelRef;
import com.fenralia.wireless.ChannelSection;
import com.fenralia.wireless.Pad;
import com.fenralia.wireless.PadEditPayload;
import com.fenralia.wireless.PadInfo;
import com.fenralia.wireless.PadMenu;
import com.fenralia.wireless.PadSettings;
import com.fenralia.wireless.PadStatus;
import com.fenralia.wireless.PadTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Network Pad's own screen.
 *
 * <p>The left side lists every resource. A resource the machine underneath cannot
 * connect to is greyed out; a handled one has a header that opens it and one row
 * each for Send and Receive, with a switch that turns that direction on or off.
 *
 * <p>The right side is about the selected resource and direction only: a band naming
 * them, a row of sections (targets or sources, filter, speed, slots) and the section's
 * content. A pad that is not linked yet, or whose link is being changed, shows a
 * two-step setup instead: choose a network, then name the pad.
 */
public class PadScreen extends CableSideScreen {
	private static final int WIDTH = 320;

	private static final int TITLE_DIVIDER_Y = 23;

	private static final int SIDE_X = 6;
	private static final int SIDE_WIDTH = 86;
	private static final int SIDE_Y = 27;
	private static final int HEADER_HEIGHT = 16;
	private static final int SIDE_ROW = 13;
	private static final int BLOCK_GAP = 4;

	private static final int MAIN_X = 96;
	private static final int MAIN_WIDTH = 218;
	private static final int CONTEXT_Y = 26;
	private static final int CONTEXT_HEIGHT = 17;
	private static final int SECTIONS_Y = 45;
	private static final int SECTION_HEIGHT = 13;
	private static final int SECTIONS_DIVIDER_Y = 59;
	private static final int CONTENT_TOP = 62;
	private static final int CONTENT_BOTTOM = 228;
	private static final Layout LAYOUT = new Layout(MAIN_X, MAIN_WIDTH, CONTENT_TOP, CONTENT_BOTTOM);
	private static final Layout EDITOR_LAYOUT = new Layout(MAIN_X, MAIN_WIDTH, 27, 149);

	private static final int SLOTS_Y = 66;
	private static final int SEARCH_HEIGHT = 14;

	private static final int TREE_Y = 79;
	private static final int TREE_ROWS = 8;
	private static final int TREE_INDENT = 10;
	private static final int FOOTER_Y = 214;

	private static final int STEP_TITLE_Y = 27;
	private static final int STEP_TOP = 40;
	private static final int STEP_WIDTH = 308;
	private static final int NETWORK_ROW = 20;
	private static final int NETWORK_ROWS = 7;
	private static final int NAME_FIELD_Y = 58;
	private static final int NAMES_Y = 86;
	private static final int NAME_ROWS = 7;
	private static final int STEP_BUTTONS_Y = 212;
	private static final int CHANGE_WIDTH = 50;
	private static final int NETWORK_NAME_WIDTH = 60;

	private static final int HIGHLIGHT_INK = 0xFF062A31;
	private static final int ROW_LINE = 0xFF30363D;

	private static final int INK = 0xFF241800;

	private static final int OFF = 0xFF6A747D;

	/** Width of the priority chip at the right of a tree row. */
	private static final int PRIORITY_WIDTH = 22;

	/** Colour of the cross on a left-out box. */
	private static final int LEFT_OUT = 0xFFE06C6C;

	/** Room kept free at the right of the slot picker's title for its Done button. */
	private static final int PICK_DONE_ROOM = 48;

	private enum Section { TARGETS, FILTER, SPEED, SLOTS }

	/** The two halves of the setup: pick a network, then name the pad. */
	private enum Step { NETWORK, NAME }

	/** What the tree is picking for: this pad's targets, its sources, or an entry's route. */
	private enum TreeMode { TO, FROM, ROUTE }

	private final PadMenu pad;
	private boolean receive;
	private Section section = Section.TARGETS;

	/** Whether the setup steps were opened to change an already linked pad. */
	private boolean changing;
	private Step step = Step.NETWORK;
	private boolean builtSetup;

	/** Networks and groups opened in the tree; the version bumps whenever either changes. */
	private final Set<UUID> openNetworks = new HashSet<>();
	private final Set<String> openGroups = new HashSet<>();
	private int openVersion;

	private String treeSearch = "";

	/** What the setup steps have chosen and typed so far. */
	private @Nullable UUID chosenNetwork;
	private String networkSearch = "";
	private String typedName = "";
	private @Nullable UiField nameField;
	private @Nullable UiButton doneButton;

	/** How a tree row's check box is drawn. */
	private enum BoxState { EMPTY, TICKED, COVERED, PARTLY, LOCKED, LEFT_OUT }

	/** A pad together with the network it was found in. */
	private record Member(PadInfo.NetworkView network, PadInfo.PadView pad) {}

	/** The kinds of row the target tree shows. */
	private enum RowKind { HEADING, LIST, NETWORK, GROUP, PAD, SLOT }

	/**
	 * One line in the target tree. A heading keeps its key in {@code group}, a slot row
	 * keeps its slot number there. LIST only appears while choosing an entry's route and
	 * stands for sending the entry back to the list.
	 */
	private record TreeRow(
		RowKind kind, @Nullable PadInfo.NetworkView network, String group,
		List<PadInfo.PadView> members, @Nullable PadInfo.PadView pad, int depth
	) {
		int slot() {
			// Only valid on SLOT rows, because other kinds keep a name or heading here and
			// parseInt would throw.
			return Integer.parseInt(group);
		}

		/** The target this row stands for: a group, a single pad, or otherwise its whole network. */
		PadTarget target() {
			return switch (kind) {
				case GROUP -> PadTarget.group(network.ref().id(), group);
				case PAD -> PadTarget.pad(pad.id());
				// NETWORK and LIST rows fall here. LIST has a null network and would fail, so
				// callers must not ask a LIST row for its target.
				default -> PadTarget.network(network.ref().id());
			};
		}
	}

	/** Cache key for the pads a send reaches. */
	private record ReachKey(Resource resource, @Nullable PadTarget route, boolean leavingOut) {}

	private final class ResourceRow extends AbstractWidget implements HasTooltip {
		private static final int TOGGLE_WIDTH = 14;

		private final Resource resource;
		/** Which of the two rows this is. */
		private final boolean receiving;

		ResourceRow(int x, int y, Resource resource, boolean receiving) {
			super(x, y, SIDE_WIDTH, SIDE_ROW, Component.empty());
			this.resource = resource;
			this.receiving = receiving;
		}

		private int toggleX() {
			return getX() + width - TOGGLE_WIDTH - 4;
		}

		private boolean overToggle(double mouseX) {
			// The toggle's hit area reaches 2 pixels left of its drawing, out to the row's right
			// edge.
			return mouseX >= toggleX() - 2;
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int x = getX(), y = getY();
			int color = receiving ? Ui.RECEIVE : Ui.SEND;
			boolean on = PadScreen.this.on(resource, receiving);
			boolean shown = resource == selected && receiving == PadScreen.this.receive;

			// The Receive row stops a pixel short, so its highlight does not cover the card's
			// bottom edge.
			int bottom = y + height - (receiving ? 1 : 0);
			if (shown) {
				graphics.fill(x + 1, y, x + width - 1, bottom, (color & 0x00FFFFFF) | 0x2E000000);
				graphics.fill(x + 1, y, x + 3, bottom, color);
			} else if (isHovered() && !overToggle(mouseX)) {
				graphics.fill(x + 1, y, x + width - 1, bottom, Ui.HOVER);
			}
			graphics.fill(x + 1, y, x + width - 1, y + 1, ROW_LINE);

			Ui.arrow(graphics, x + 6, y + 3, receiving, !on && !shown ? OFF : color);
			Component label = Ui.text(receiving ? "pad.row.receive" : "pad.row.send");
			graphics.drawString(PadScreen.this.font, label, x + 15, y + 3, !on && !shown ? Ui.MUTED : Ui.TEXT, false);

			if (on) {
				int dotX = toggleX() - 8;
				graphics.fill(dotX, y + 4, dotX + 5, y + 9, Ui.color(PadScreen.this.status(resource, receiving)));
			}
			PadScreen.drawToggle(graphics, toggleX(), y + 3, on, color, isHovered() && overToggle(mouseX));
		}

		@Override
		public void onClick(double mouseX, double mouseY, int button) {
			if (overToggle(mouseX)) {
				// The state is read before toggling. Only switching a direction on also opens it,
				// because the toggle is sent away and on() may not change right away.
				boolean was = PadScreen.this.on(resource, receiving);
				PadScreen.this.toggle(resource, receiving);
				if (!was) PadScreen.this.pick(resource, receiving);
			} else {
				PadScreen.this.pick(resource, receiving);
			}
		}

		@Override
		public List<Component> tooltip(double mouseX, double mouseY) {
			Component noun = Ui.text("noun." + resource.key());
			List<Component> tip = new ArrayList<>();
			tip.add(Ui.text((receiving ? "pad.row.receive" : "pad.row.send") + ".title", noun));

			boolean on = PadScreen.this.on(resource, receiving);
			if (overToggle(mouseX)) {
				tip.add(Ui.hint(Ui.text(on ? "pad.row.on" : "pad.row.off")));
				tip.add(Ui.action(Ui.text(on ? "pad.row.turn_off" : "pad.row.turn_on")));
			} else if (on) {
				PadStatus status = PadScreen.this.status(resource, receiving);
				tip.add(Ui.text("pad.status", status.text()));
				tip.add(Ui.action(Ui.text("pad.row.pick")));
			} else {
				tip.add(Ui.hint(Ui.text("pad.row.off")));
				tip.add(Ui.action(Ui.text("pad.row.pick")));
			}
			return tip;
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {}
	}

	/** Turns the selected resource's current direction on or off. */
	private final class ContextSwitch extends AbstractButton implements HasTooltip {
		ContextSwitch(int x, int y) {
			super(x, y, 14, 8, Component.empty());
		}

		@Override
		public void onPress() {
			PadScreen.this.toggle(PadScreen.this.selected, PadScreen.this.receive);
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			PadScreen.drawToggle(graphics, getX(), getY(),
				PadScreen.this.on(PadScreen.this.selected, PadScreen.this.receive),
				PadScreen.this.directionFill(), isHovered());
		}

		@Override
		public List<Component> tooltip(double mouseX, double mouseY) {
			boolean on = PadScreen.this.on(PadScreen.this.selected, PadScreen.this.receive);
			return List.of(
				Ui.text("pad.row." + (PadScreen.this.receive ? "receive" : "send") + ".title",
					Ui.text("noun." + PadScreen.this.selected.key())),
				Ui.hint(Ui.text(on ? "pad.row.on" : "pad.row.off")),
				Ui.action(Ui.text(on ? "pad.row.turn_off" : "pad.row.turn_on")));
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			this.defaultButtonNarrationText(output);
		}
	}

	/**
	 * The band above the sections, tinted with the direction's colour. It names the
	 * selected resource and direction and, for a handled resource, its state.
	 */
	private void drawContext(GuiGraphics graphics) {
		int x = leftPos + MAIN_X, y = topPos + CONTEXT_Y;
		int color = directionColor();

		graphics.fill(x, y, x + MAIN_WIDTH, y + CONTEXT_HEIGHT, (directionFill() & 0x00FFFFFF) | 0x30000000);
		graphics.fill(x, y + CONTEXT_HEIGHT - 1, x + MAIN_WIDTH, y + CONTEXT_HEIGHT, directionFill());

		graphics.blitSprite(Ui.icon(selected), x + 1, y, 16, 16);
		Component title = Component.translatable(selected.tabKey());
		graphics.drawString(font, title, x + 20, y + 5, Ui.TEXT, false);

		// The direction sits right after the resource name.
		int arrowX = x + 20 + font.width(title) + 6;
		Ui.arrow(graphics, arrowX, y + 5, receive, color);
		Component direction = Ui.text(receive ? "pad.row.receive" : "pad.row.send");
		graphics.drawString(font, direction, arrowX + 8, y + 5, color, false);

		if (menu.supports(selected)) {
			boolean on = on(selected, receive);
			PadStatus status = status(selected, receive);
			Component state = on ? status.shortText() : Ui.text("pad.row.off");
			int stateRight = x + MAIN_WIDTH - 22;
			graphics.drawString(font, state, stateRight - font.width(state), y + 5,
				on ? Ui.color(status) : Ui.MUTED, false);
		}
	}

	/** The sections that have something behind them, in the order they are drawn. */
	private List<Section> sections() {
		List<Section> sections = new ArrayList<>();
		// A personal pad has no From tree, so targets are left out only when receiving on one.
		if (!pad.personal() || !receive) sections.add(Section.TARGETS);
		if (selected.filterable()) sections.add(Section.FILTER);
		sections.add(Section.SPEED);
		if (!pad.personal() && settings().hasSlots()) sections.add(Section.SLOTS);
		return sections;
	}

	/** How wide a section tab is at the given padding; the filter tab takes 6 more. */
	private int sectionWidth(Section shown, int padding) {
		return font.width(sectionName(shown)) + padding + (shown == Section.FILTER ? 6 : 0);
	}

	/** How wide the whole row is at the given padding, with the gaps between the tabs. */
	private int sectionsWidth(int padding) {
		int width = 0;
		for (Section shown : sections()) width += sectionWidth(shown, padding) + 2;
		// Each tab adds 2 pixels of gap; the last gap is taken off again. With no sections this
		// would come out as -2.
		return width - 2;
	}

	private Component sectionName(Section shown) {
		return switch (shown) {
			case TARGETS -> Ui.text(receive ? "pad.section.from" : "pad.section.to");
			// The filter tab carries the number of entries.
			case FILTER -> Ui.text("pad.section.filter", entries().size());
			// Receiving on a placed pad is a schedule; otherwise this is a speed or a rate.
			case SPEED -> Ui.text(receive && !pad.personal() ? "pad.section.schedule"
				: selected == Resource.ENERGY ? "pad.section.rate" : "pad.section.speed");
			case SLOTS -> Ui.text("pad.section.slots");
		};
	}

	private List<Component> sectionTooltip(Section shown) {
		Component noun = Ui.text("noun." + selected.key());
		String key = switch (shown) {
			case TARGETS -> receive ? "pad.section.from.hint" : "pad.section.to.hint";
			case FILTER -> receive ? "pad.section.receive_list.hint" : "pad.section.filter.hint";
			case SPEED -> receive
				? (pad.personal() ? "pad.slot.speed.hint" : "pad.section.schedule.hint")
				: selected == Resource.ENERGY ? "pad.section.rate.hint" : "pad.section.speed.hint";
			case SLOTS -> receive ? "pad.section.slots.receive_hint" : "pad.section.slots.send_hint";
		};
		return List.of(sectionName(shown), Ui.hint(Ui.text(key, noun)));
	}

	private void addSections() {
		int x = leftPos + MAIN_X;
		// Narrow the tabs' padding until the row fits.
		int padding = 12;
		while (padding > 4 && sectionsWidth(padding) > 186) padding -= 2;

		for (Section shown : sections()) {
			int width = sectionWidth(shown, padding);
			addRenderableWidget(new UiTab(x, topPos + SECTIONS_Y, width, SECTION_HEIGHT,
				() -> sectionName(shown),
				() -> section == shown,
				this::directionColor,
				() -> sectionTooltip(shown),
				() -> {
					// Typing is finished before the section changes, so a half-typed field is
					// committed before its widget is rebuilt.
					finishTyping();
					section = shown;
					editor = null;
					pickingSlots = null;
					rebuildWidgets();
				}));
			x += width + 2;
		}
	}

	public PadScreen(CableSideMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		this.pad = (PadMenu) menu;

		this.imageWidth = WIDTH;

		selected = tabs.stream().filter(menu::supports).findFirst().orElse(tabs.getFirst());
		// Receive is chosen only when the pad receives but does not send this resource, so a pad
		// that does both starts on Send.
		receive = !pad.padSettings().sends(selected) && pad.padSettings().receives(selected);

		// Reopen on the resource, direction and section last used here, if that resource
		// is still handled and the section still exists.
		PadPlace place = ScreenMemory.recall(memoryKey(), PadPlace.class);
		// A remembered place is used only if its resource is still handled. The section is checked
		// on the next line in case it has gone.
		if (place != null && menu.supports(place.selected())) {
			selected = place.selected();
			receive = place.receive();
			section = place.section();
		}
		// sections() is never empty, because SPEED is always added, so getFirst is safe.
		if (!sections().contains(section)) section = sections().getFirst();

		// Start with the pad's own network open in the tree.
		pad.info().link().channel().ifPresent(network -> openNetworks.add(network.id()));
		startSetup();
	}

	private record PadPlace(Resource selected, boolean receive, Section section) {}

	@Override
	void rememberPlace() {
		ScreenMemory.remember(memoryKey(), new PadPlace(selected, receive, section));
	}

	// A personal pad is pinned to one slot, so each slot remembers where it was last left.
	private UUID memoryKey() {
		// Each worn slot of a personal pad gets its own memory key, so two slots do not share a
		// place.
		return pad.personal() ? Pad.slotPadId(pad.info().id(), pad.slot()) : pad.info().id();
	}

	@Override
	Layout layout() {
		return editor != null ? EDITOR_LAYOUT : LAYOUT;
	}

	// The resources in the sidebar take the place of the page tabs.
	@Override
	int tabCount() {
		return 0;
	}

	@Override
	CableSideMenu.Page page() {
		return receive ? CableSideMenu.Page.RECEIVE : CableSideMenu.Page.PULL;
	}

	/** Where the Speed rows start. */
	@Override
	int speedRowY() {
		return 68;
	}

	/** Speed rows show on the Speed section when sending, and for a personal pad in both directions. */
	@Override
	boolean showsSpeedRows() {
		return !builtSetup && editor == null
			&& (!receive || pad.personal()) && section == Section.SPEED
			&& menu.supports(selected);
	}

	/** Connection rows show on the Speed section of a handled resource. */
	@Override
	boolean showsConnectionRows() {
		return !builtSetup && editor == null && section == Section.SPEED && menu.supports(selected);
	}

	@Override
	int connectionRowsY() {
		// Below the speed rows when there are any, in their place when not.
		return showsSpeedRows() ? amountRowY() + 15 + 9 : speedRowY();
	}

	/** The add button sits at the right end of the sections row. */
	@Override
	int addButtonX() {
		return 300;
	}

	@Override
	int addButtonY() {
		return SECTIONS_Y;
	}

	/** A tool button on the sections row, left of the add button, always showing the clear icon. */
	@Override
	UiButton addTool(Supplier<Icon> icon, Supplier<List<Component>> tooltip, Runnable action) {
		return addRenderableWidget(UiButton.icon(leftPos + MAIN_X + MAIN_WIDTH - 30,
			topPos + SECTIONS_Y, 14, 12,
			() -> Icon.sprite(CLEAR, 12, 12), tooltip, action));
	}

	/** The help button opens a guide for whatever is on screen. */
	@Override
	void addHelpButton() {
		addRenderableWidget(UiButton.icon(leftPos + WIDTH - 20, topPos + 5, 14, 12,
			() -> Icon.sprite(HELP, 10, 12),
			() -> List.of(Ui.text("help"), Ui.hint(Ui.text("help.pad_hint"))),
			this::openHelp));
	}

	private boolean setupShown() {
		return changing || !pad.info().link().linked();
	}

	@Override
	void initContent() {
		builtSetup = setupShown();
		nameField = null;
		doneButton = null;

		// The player inventory is hidden unless a slot picker needs it.
		menu.showInventory(false);

		if (pad.fromAfar()) {
			addRenderableWidget(UiButton.text(leftPos + SIDE_X, topPos + 5, backWidth(), 12,
				() -> Ui.text("pad.back"),
				() -> List.of(Ui.text("pad.back"), Ui.hint(Ui.text("pad.back.hint"))),
				() -> pad.send(PadEditPayload.Action.BACK, selected, false, null, "")));
		}

		if (builtSetup) {
			editor = null;
			if (step == Step.NETWORK) initNetworkStep(); else initNameStep();
			return;
		}

		// A personal pad's network belongs to its slot and cannot be swapped from here.
		if (!pad.personal()) {
			int changeWidth = changeWidth();
			addRenderableWidget(UiButton.text(leftPos + WIDTH - 23 - changeWidth, topPos + 5, changeWidth, 12,
				() -> Ui.text("pad.setup.change"),
				() -> List.of(Ui.text("pad.setup.change"),
					Ui.hint(Ui.text("pad.chip.click"))),
				this::openSetup));
		}

		addSidebar();

		// A resource the machine cannot reach has nothing on the right side.
		if (!menu.supports(selected)) return;

		if (editor != null) {
			// A route picker that the editor has already closed is not kept open on rebuild.
			if (pickingSlots == TreeMode.ROUTE && !editor.pickingRoute()) pickingSlots = null;
			editor.init();
			menu.showInventory(pickingSlots != TreeMode.ROUTE);
			return;
		}

		addRenderableWidget(new ContextSwitch(leftPos + MAIN_X + MAIN_WIDTH - 18, topPos + CONTEXT_Y + 5));
		addSections();

		switch (section) {
			// To and From are the same tree, asked different questions.
			case TARGETS -> {
				// While worn slots are being picked, the slot grid replaces the tree.
				if (pickingSlots == TreeMode.TO) {
					addSlotPicker();
				} else {
					addSearch(CONTENT_TOP);
					addRenderableWidget(new ScrollList(leftPos + MAIN_X, topPos + TREE_Y,
						MAIN_WIDTH, TREE_ROWS * ROW_HEIGHT + 2, ROW_HEIGHT,
						new TargetRows(receive ? TreeMode.FROM : TreeMode.TO, null), this::treeEmpty));
				}
			}
			case FILTER -> {
				addTool(() -> Icon.sprite(CLEAR, 12, 12),
					() -> List.of(Ui.text(receive ? "clear_rules" : "clear_filter"),
						Ui.hint(Ui.text("clear.hint"))),
					() -> askToClear(receive ? CableSideMenu.Edit.CLEAR_RULES : CableSideMenu.Edit.CLEAR_FILTER,
						receive ? "clear.confirm.rules" : "clear.confirm.filter"));
				addList(10);
			}
			case SPEED -> {
				if (showsSpeedRows()) addSpeedRows();
				addConnectionRows(connectionRowsY());
			}
			case SLOTS -> addFaceSlotRows(SLOTS_Y);
		}
	}

	/** The little box that narrows the tree, shared by To, From and Route. */
	private void addSearch(int y) {
		UiField search = addRenderableWidget(new UiField(font,
			leftPos + MAIN_X, topPos + y, MAIN_WIDTH, SEARCH_HEIGHT,
			() -> List.of(Ui.text("pad.tree.search"), Ui.hint(Ui.text("pad.tree.search.hint")))));
		search.setMaxLength(32);
		search.setHint(Ui.text("pad.tree.search").withStyle(ChatFormatting.DARK_GRAY));
		search.setValue(treeSearch);
		search.setResponder(value -> {
			treeSearch = value;
			openVersion++;
		});
		fields.add(search);
	}

	private Component treeEmpty() {
		return Ui.text(PadNames.query(treeSearch).isEmpty() ? "pad.tree.empty" : "pad.tree.no_match");
	}

	/** Rebuilds when the pad links or unlinks, and keeps Done in step with the chosen network. */
	@Override
	protected void containerTick() {
		super.containerTick();

		// When the link state no longer matches what was built, the widgets are rebuilt. On
		// entering setup, the choices are reset from the current link first.
		if (setupShown() != builtSetup) {
			if (!builtSetup) startSetup();
			rebuildWidgets();
		}

		// Done follows the chosen network every tick, because the tooltip lambda only reads
		// chosenNetwork when shown.
		if (doneButton != null) doneButton.active = chosenNetwork != null;
	}

	private void pick(Resource resource, boolean receiving) {
		if (resource == selected && receiving == receive) return;
		finishTyping();
		selected = resource;
		// One pick both opens the resource and chooses the direction.
		receive = receiving;
		editor = null;
		pickingSlots = null;
		if (!sections().contains(section)) section = sections().getFirst();
		rebuildWidgets();
	}

	@Override
	boolean escape() {
		// Backing out of the slot picker comes first.
		if (pickingSlots == TreeMode.TO) {
			closeSlotPicker();
			return true;
		}

		// Changing a linked pad's setup backs out to the pad. A pad that has not joined a
		// network yet has nothing underneath, so Escape closes it like any other.
		if (changing && pad.info().link().linked()) {
			closeSetup();
			return true;
		}
		return false;
	}

	private int blockHeight(Resource resource) {
		// A handled resource gets its header plus the Send and Receive rows.
		return menu.supports(resource) ? HEADER_HEIGHT + SIDE_ROW * 2 : HEADER_HEIGHT;
	}

	/**
	 * The left side, listing every resource rather than only the handled ones.
	 *
	 * <p>Each handled block is a header naming the resource, with Send on top and
	 * Receive below it. A resource the machine cannot connect to gets no widgets.
	 */
	private void addSidebar() {
		int y = topPos + SIDE_Y;

		for (Resource resource : tabs) {
			if (menu.supports(resource)) {
				addRenderableWidget(new ResourceHeader(leftPos + SIDE_X, y, resource));
				addRenderableWidget(new ResourceRow(leftPos + SIDE_X, y + HEADER_HEIGHT, resource, false));
				addRenderableWidget(new ResourceRow(leftPos + SIDE_X, y + HEADER_HEIGHT + SIDE_ROW, resource, true));
			}
			// Unhandled resources still take header height here, so the blocks line up with
			// drawSidebar and unhandledAt.
			y += blockHeight(resource) + BLOCK_GAP;
		}
	}

	/** The sidebar's cards, icons and names; unhandled resources are drawn faded and marked. */
	private void drawSidebar(GuiGraphics graphics) {
		int x = leftPos + SIDE_X;
		int y = topPos + SIDE_Y;

		for (Resource resource : tabs) {
			int height = blockHeight(resource);
			boolean handled = menu.supports(resource);

			if (handled) {
				// The selected resource's card takes on the direction's colour.
				Ui.card(graphics, x, y, SIDE_WIDTH, height,
					resource == selected ? Ui.mix(directionFill(), Ui.CARD, 0.55F) : ROW_LINE);
			}

			// Blending is turned on so the 0.35 alpha fade of unhandled icons takes effect. The
			// colour is reset afterwards so later draws are not faded.
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			// An unhandled resource's icon is drawn faded.
			graphics.setColor(1.0F, 1.0F, 1.0F, handled ? 1.0F : 0.35F);
			graphics.blitSprite(Ui.icon(resource), x + 2, y, 16, 16);
			graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);

			graphics.drawString(font, Component.translatable(resource.tabKey()), x + 21, y + 4,
				handled ? Ui.TEXT : Ui.MUTED, false);

			if (!handled) {
				Component none = Ui.text("pad.row.none");
				graphics.drawString(font, none, x + SIDE_WIDTH - 3 - font.width(none),
					y + 4, Ui.MUTED, false);
			}
			y += height + BLOCK_GAP;
		}
	}

	private int directionColor() {
		return receive ? Ui.RECEIVE : Ui.SEND;
	}

	/** The fill used for the direction's bands, boxes and switches. */
	private int directionFill() {
		return receive ? Ui.RECEIVE_FILL : Ui.SEND_FILL;
	}

	/** The resource a greyed-out row stands for, so its tooltip can still say what it is. */
	private @Nullable Resource unhandledAt(int mouseX, int mouseY) {
		int y = topPos + SIDE_Y;
		for (Resource resource : tabs) {
			if (!menu.supports(resource)
				&& Ui.within(mouseX, mouseY, leftPos + SIDE_X, y, SIDE_WIDTH, HEADER_HEIGHT)) {
				return resource;
			}
			y += blockHeight(resource) + BLOCK_GAP;
		}
		return null;
	}

	private boolean on(Resource resource, boolean receiving) {
		PadSettings settings = pad.padSettings();
		return receiving ? settings.receives(resource) : settings.sends(resource);
	}

	private PadStatus status(Resource resource, boolean receiving) {
		return receiving ? pad.info().receiveStatus(resource) : pad.info().sendStatus(resource);
	}

	private void toggle(Resource resource, boolean receiving) {
		pad.send(receiving ? PadEditPayload.Action.SET_RECEIVES : PadEditPayload.Action.SET_SENDS, resource,
			!on(resource, receiving), null, "");
	}

	private void openResource(Resource resource) {
		if (resource == selected && !receive && section == Section.TARGETS && editor == null) return;
		finishTyping();
		selected = resource;
		// Opening a resource always starts on Send.
		receive = false;
		section = Section.TARGETS;
		editor = null;
		pickingSlots = null;
		rebuildWidgets();
	}

	/** The header of a handled resource, which opens it on a click. */
	private final class ResourceHeader extends AbstractWidget implements HasTooltip {
		private final Resource resource;

		ResourceHeader(int x, int y, Resource resource) {
			super(x, y, SIDE_WIDTH, HEADER_HEIGHT, Component.empty());
			this.resource = resource;
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			if (isHovered()) {
				graphics.fill(getX() + 1, getY() + 2, getX() + width - 1, getY() + height, Ui.HOVER);
			}
		}

		@Override
		public void onClick(double mouseX, double mouseY, int button) {
			openResource(resource);
		}

		@Override
		public List<Component> tooltip(double mouseX, double mouseY) {
			return List.of(Component.translatable(resource.tabKey()), Ui.action(Ui.text("pad.row.open")));
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {}
	}

	/** The panel, title bar and either the setup steps or the sidebar and context band. */
	@Override
	void renderFrame(GuiGraphics graphics, int mouseX, int mouseY) {
		Ui.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
		drawTitleBar(graphics);
		Ui.divider(graphics, leftPos + 6, topPos + TITLE_DIVIDER_Y, WIDTH - 12);

		if (builtSetup) {
			drawSteps(graphics);
			return;
		}
		drawSidebar(graphics);
		if (editor != null) return;

		drawContext(graphics);

		// Under the sections row.
		if (menu.supports(selected)) {
			Ui.divider(graphics, leftPos + MAIN_X, topPos + SECTIONS_DIVIDER_Y, MAIN_WIDTH);
		}
	}

	/** The plain content background only shows under an editor or for an unhandled resource. */
	@Override
	void renderContentBg(GuiGraphics graphics) {
		// The setup steps draw their own background, so the plain one is skipped there.
		if (!builtSetup && (!menu.supports(selected) || editor != null)) super.renderContentBg(graphics);
	}

	/** The title is drawn by {@link #drawTitleBar} instead. */
	@Override
	void drawTitle(GuiGraphics graphics) {}

	/** The tree footer, the divider above the connection rows, or the face slots, by section. */
	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		super.renderLabels(graphics, mouseX, mouseY);
		if (builtSetup || !menu.supports(selected) || editor != null) return;
		if (section == Section.TARGETS) {
			if (pickingSlots != TreeMode.TO) drawTreeFooter(graphics);
		} else if (section == Section.SPEED && showsSpeedRows()) {
			Ui.divider(graphics, MAIN_X, connectionRowsY() - 6, MAIN_WIDTH);
		} else if (section == Section.SLOTS) {
			drawFaceSlots(graphics, SLOTS_Y);
		}
	}

	/** The title band: the pad's icon, name, id and place, and its network on the right. */
	private void drawTitleBar(GuiGraphics graphics) {
		int x = titleLeft();
		int y = topPos + 4;

		graphics.renderItem(ownIcon(), x, y);

		// The name stops short of the id and of whatever sits to the right of the title.
		PadInfo info = pad.info();
		Component name = pad.personal() ? slotName()
			: !info.name().isEmpty() ? Component.literal(info.name())
			: builtSetup
				? Component.translatable("item.fenralia.network_pad")
				: Ui.muted(Ui.text("pad.unnamed"));
		String id = pad.personal() ? "" : Pad.shortId(info.id());
		int right = titleRight();
		// The name is capped both at its own width and so that the id plus 4 pixels still fit
		// before the right limit.
		int nameRight = Math.min(x + 20 + font.width(name), right - font.width(id) - 4);

		ScrollList.scrollingText(graphics, font, name, x + 20, y, nameRight, y + 9, Ui.TEXT);
		graphics.drawString(font, id, nameRight + 4, y + 1, Ui.MUTED, false);

		MutableComponent place = location().copy();
		if (!pad.loaded()) place.append(Component.literal(" \u00b7 ")).append(Ui.warn(Ui.text("pad.unloaded")));
		if (!pad.steers()) place.append(Component.literal(" \u00b7 ")).append(Ui.warn(Ui.text("pad.view_only")));
		ScrollList.scrollingText(graphics, font, place, x + 20, y + 10, right,
			y + 19, Ui.MUTED);

		if (!builtSetup && !pad.personal()) {
			int networkX = networkX();
			Component label = Ui.text("pad.network_label");
			graphics.drawString(font, label, networkX, y + 3, Ui.MUTED, false);
			int swatchX = networkX + font.width(label) + 4;
			ChannelRef network = pad.info().link().channel().orElse(null);
			if (network != null) Ui.swatch(graphics, swatchX, y + 3, 8, network.color(), Ui.BOX_EDGE, 1);
			Component networkName = networkName();
			ScrollList.scrollingText(graphics, font, networkName, swatchX + 11, y + 2,
				swatchX + 11 + Math.min(NETWORK_NAME_WIDTH, font.width(networkName)),
				y + 11, network == null ? Ui.DANGER : Ui.TEXT);
		}
	}

	/** The title starts after the Back button when there is one. */
	private int titleLeft() {
		return leftPos + SIDE_X + (pad.fromAfar() ? backWidth() + 4 : 0);
	}

	/** Sized to its label. */
	private int backWidth() {
		return font.width(Ui.text("pad.back")) + 10;
	}

	/** Where the title stops: before the network when it is shown, else near the panel's right edge. */
	private int titleRight() {
		return !builtSetup && !pad.personal() ? networkX() - 8 : leftPos + WIDTH - 27;
	}

	private int changeWidth() {
		return font.width(Ui.text("pad.setup.change")) + 10;
	}

	/** The label, the swatch and as much of the name as fits its cap. */
	private int networkWidth() {
		return font.width(Ui.text("pad.network_label"))
			+ 4 + 11 + Math.min(NETWORK_NAME_WIDTH, font.width(networkName()));
	}

	/** The network sits just left of the Change button. */
	private int networkX() {
		return leftPos + WIDTH - 23 - changeWidth() - 5 - networkWidth();
	}

	private Component location() {
		if (pad.personal()) return Ui.text("pad.slot.location");
		BlockPos at = menu.facedPos();
		return Ui.text("pad.location", blockName(),
			CableSideMenu.sideName(menu.side()), at.getX(), at.getY(), at.getZ());
	}

	/** A personal pad shows the item in its slot when there is one. */
	private ItemStack ownIcon() {
		PlayerInventory.Slot slot = slot();
		if (slot != null && !slot.get().isEmpty()) return slot.get();
		return pad.personal()
			? ContentIcons.head(pad.info().id(), pad.info().name())
			: ContentIcons.machine(pad.host());
	}

	/** The worn slot this pad lives in, resolved from this player's own inventory. */
	private @Nullable PlayerInventory.Slot slot() {
		if (!pad.personal() || minecraft == null || minecraft.player == null) return null;
		List<PlayerInventory.Slot> slots = PlayerInventory.slots(minecraft.player);
		// A stored slot index beyond the player's current slots gives no slot rather than an
		// error.
		return pad.slot() < slots.size() ? slots.get(pad.slot()) : null;
	}

	/** A personal pad is named after the slot it lives in. */
	private Component slotName() {
		PlayerInventory.Slot slot = slot();
		return slot == null ? Ui.text("pad.slot.unknown") : PadNames.slotName(slot);
	}

	/** A personal pad has no machine slots for its entries. */
	@Override
	boolean entriesSlot() {
		return !pad.personal() && super.entriesSlot();
	}

	@Override
	Component blockName() {
		return ContentIcons.machineName(pad.host());
	}

	@Override
	@Nullable MachineSlots ownSlots() {
		return pad.slots() > 0 ? MachineSlots.of(pad.host(), pad.slots()) : null;
	}

	@Override
	boolean seesBlock() {
		return !pad.fromAfar();
	}

	private static Component noNetworkName() {
		return Ui.muted(Ui.text("pad.no_network"));
	}

	@Override
	protected List<Component> hoveredTooltip(int mouseX, int mouseY) {
		List<Component> base = super.hoveredTooltip(mouseX, mouseY);
		if (!base.isEmpty()) return base;

		if (!builtSetup && !pad.personal()
			&& Ui.within(mouseX, mouseY, networkX(), topPos + 4, networkWidth(), 14)) {
			PadInfo.LinkView link = pad.info().link();
			List<Component> network = new ArrayList<>();
			// A hidden network is only named as private.
			network.add(link.channel()
				.<Component>map(ref -> ref.isHidden() ? Ui.text("pad.private_network") : ref.coloredName())
				.orElseGet(PadScreen::noNetworkName));
			if (link.linked()) network.add(Ui.hint(Ui.text("pad.linked_by", link.linkedBy())));
			return network;
		}

		int right = titleRight();
		if (Ui.within(mouseX, mouseY, titleLeft(), topPos + 3,
			right - titleLeft(), 19)) {
			PadInfo info = pad.info();
			// A placed pad shows its name and id, a personal one its slot.
			List<Component> title = pad.personal()
				? new ArrayList<>(List.of(slotName(), Ui.hint(location())))
				: new ArrayList<>(List.of(PadNames.name(info.name()),
					Component.literal(Pad.shortId(info.id())).withStyle(ChatFormatting.GRAY),
					Ui.hint(Ui.text("pad.id.hint")),
					Ui.hint(location())));
			if (!pad.loaded()) {
				title.add(Ui.text("pad.unloaded").withStyle(ChatFormatting.GOLD));
				title.add(Ui.hint(Ui.text("pad.unloaded.hint")));
			}

			if (!pad.steers()) {
				title.add(Ui.text("pad.view_only").withStyle(ChatFormatting.GOLD));
				title.add(Ui.hint(Ui.text("pad.view_only.hint")));
			}
			return title;
		}

		if (builtSetup) return List.of();

		// The context band, stopping short of its on switch.
		if (editor == null && Ui.within(mouseX, mouseY, leftPos + MAIN_X, topPos + CONTEXT_Y, MAIN_WIDTH - 22, CONTEXT_HEIGHT)) {
			List<Component> context = new ArrayList<>();
			context.add(Ui.text((receive ? "pad.row.receive" : "pad.row.send") + ".title",
				Ui.text("noun." + selected.key())));
			context.add(Ui.hint(Ui.text("pad.context.hint")));
			if (on(selected, receive)) {
				PadStatus status = status(selected, receive);
				context.add(Ui.text("pad.status", status.text()));
			}
			return context;
		}

		Resource unhandled = unhandledAt(mouseX, mouseY);
		if (unhandled != null) {
			return List.of(Component.translatable(unhandled.tabKey()),
				Ui.text("tab.unsupported", blockName()).withStyle(ChatFormatting.RED));
		}
		return List.of();
	}

	/** A switch whose On state takes the given colour. */
	private static void drawToggle(GuiGraphics graphics, int x, int y, boolean on, int color, boolean hovered) {
		graphics.fill(x, y, x + 14, y + 8, hovered ? Ui.HIGHLIGHT : 0xFF0E1012);
		graphics.fill(x + 1, y + 1, x + 13, y + 7, on ? color : ROW_LINE);
		int knob = on ? x + 7 : x + 1;
		graphics.fill(knob, y + 1, knob + 6, y + 7, 0xFFFFFFFF);
	}

	/** A tree-row check box, drawn by hand for its several states. */
	private void drawBox(GuiGraphics graphics, int x, int y, BoxState state) {
		int color = directionFill();
		graphics.fill(x, y, x + 10, y + 10, Ui.BOX_EDGE);
		graphics.fill(x + 1, y + 1, x + 9, y + 9, state == BoxState.LOCKED ? ROW_LINE : Ui.BOX_INSIDE);

		switch (state) {
			// A full fill for a tick, a faint one for a covered row.
			case TICKED, COVERED -> {
				graphics.fill(x + 1, y + 1, x + 9, y + 9,
					state == BoxState.TICKED ? color : (color & 0x00FFFFFF) | 0x55000000);
				int ink = state == BoxState.TICKED ? INK : color;
				// The tick mark, pixel by pixel.
				graphics.fill(x + 7, y + 2, x + 8, y + 3, ink);
				graphics.fill(x + 6, y + 3, x + 8, y + 4, ink);
				graphics.fill(x + 2, y + 4, x + 3, y + 5, ink);
				graphics.fill(x + 5, y + 4, x + 7, y + 5, ink);
				graphics.fill(x + 3, y + 5, x + 6, y + 6, ink);
				graphics.fill(x + 4, y + 6, x + 5, y + 7, ink);
			}
			// Something inside this row is ticked.
			case PARTLY -> graphics.fill(x + 3, y + 4, x + 7, y + 6, color);
			// A cross for a left-out row.
			case LEFT_OUT -> {
				for (int i = 0; i < 6; i++) {
					graphics.fill(x + 2 + i, y + 2 + i, x + 3 + i, y + 3 + i, LEFT_OUT);
					graphics.fill(x + 7 - i, y + 2 + i, x + 8 - i, y + 3 + i, LEFT_OUT);
				}
			}
			default -> {}
		}
	}

	/** A network's pads grouped by name, with this pad first in its group. */
	private Map<String, List<PadInfo.PadView>> groups(PadInfo.NetworkView network) {
		Map<String, List<PadInfo.PadView>> groups = new LinkedHashMap<>();
		for (PadInfo.PadView pad : network.pads()) {
			List<PadInfo.PadView> members = groups.computeIfAbsent(pad.name(), name -> new ArrayList<>());
			// This pad is put first in its own name group. Groups keep the order of first
			// appearance because the map is a LinkedHashMap.
			if (self(pad)) members.addFirst(pad);
			else members.add(pad);
		}
		return groups;
	}

	/** Whether a pad is this one. */
	private boolean self(PadInfo.PadView target) {
		return target.id().equals(pad.info().id());
	}

	/** Keyed by network too, so two networks using the same group name never open and close together. */
	private static String groupKey(PadInfo.NetworkView network, String name) {
		return network.ref().id() + "/" + name;
	}

	/** Whether a network is the one this placed pad is linked to. */
	private boolean own(@Nullable PadInfo.NetworkView network) {
		return network != null && !pad.personal()
			&& pad.info().link().channel().map(ref -> ref.id().equals(network.ref().id())).orElse(false);
	}

	// ----- Settings -----

	/** The pads a send reaches, cached until the networks or the settings change. */
	private final Map<ReachKey, List<PadInfo.PadView>> reachedCache = new HashMap<>();
	private @Nullable List<PadInfo.NetworkView> reachedNetworks;
	private int reachedSettings = -1;

	/** The pads a send of the selected resource along this route reaches, each once. */
	private List<PadInfo.PadView> reached(@Nullable PadTarget route, boolean leavingOut) {
		// The cache is dropped when the networks list is a different object or the menu's received
		// counter moves. The check is by identity, so an edited list that is not replaced would
		// keep stale results.
		if (pad.info().networks() != reachedNetworks
			|| menu.received() != reachedSettings) {
			reachedCache.clear();
			reachedNetworks = pad.info().networks();
			reachedSettings = menu.received();
		}
		return reachedCache.computeIfAbsent(new ReachKey(selected, route, leavingOut),
			key -> reached(key.resource(), key.route(), key.leavingOut()));
	}

	/**
	 * The pads that receive the resource and are reached: through this pad's targets when
	 * there is no route, else through the route alone. Left-out targets only count with no
	 * route and when asked to.
	 */
	private List<PadInfo.PadView> reached(Resource resource, @Nullable PadTarget route, boolean leavingOut) {
		PadSettings settings = pad.padSettings();
		Set<PadTarget> targets = settings.targets(resource);
		// Left-out targets apply only to this pad's own target list, never to a route. With a
		// route or with leavingOut false, the set is empty, so nothing is left out.
		Set<PadTarget> skipped = route == null && leavingOut ? settings.skippedTargets(resource) : Set.of();

		// Keyed by id, so a pad seen through two networks counts once.
		Map<UUID, PadInfo.PadView> reached = new LinkedHashMap<>();
		for (PadInfo.NetworkView network : pad.info().networks()) {
			UUID networkId = network.ref().id();
			// With no route, a network counts whole when it is ticked as a target, or when it is
			// this pad's own network and sending to the own network is on. With a route, it counts
			// whole only when the route is that network.
			boolean whole = route == null
				? own(network) && settings.sendsToOwn(resource) || targets.contains(PadTarget.network(networkId))
				: route.equals(PadTarget.network(networkId));
			for (PadInfo.PadView pad : network.pads()) {
				if (!pad.receives(resource) || self(pad)) continue;
				PadTarget one = PadTarget.pad(pad.id());
				PadTarget group = PadTarget.group(networkId, pad.name());
				boolean here = route == null
					? targets.contains(one)
					: route.equals(one);
				boolean band = route == null
					? targets.contains(group)
					: route.equals(group);
				// A pad ticked on its own is reached even when left out of its group or network.
				if (!here && (!whole && !band || skipped.contains(one) || skipped.contains(group))) continue;
				reached.put(pad.id(), pad);
			}
		}
		return List.copyOf(reached.values());
	}

	/** The line under the tree saying where things go, in label space. */
	private void drawTreeFooter(GuiGraphics graphics) {
		int x = MAIN_X + 2;
		int right = MAIN_X + MAIN_WIDTH - 2;
		int color = Ui.MUTED;

		Component summary;
		if (receive) {
			// Receiving only says whether any sources are chosen.
			summary = Ui.text(pad.padSettings().sources(selected).isEmpty()
				? "pad.tree.from_anyone" : "pad.tree.from_some");
		} else {
			// The footer counts reached pads plus targeted worn slots. Example: 5 pads reached
			// with left-outs applied, 7 without, and 1 slot gives sending 6 and leavingOut 7 + 1 -
			// 6 = 2.
			int sending = reached(null, true).size() + slotTargets().size();
			int leavingOut = reached(null, false).size() + slotTargets().size() - sending;
			MutableComponent line = sending == 0 ? Ui.text("pad.tree.nowhere")
				: sending == 1 ? Ui.text("pad.tree.sends_to_one")
				: Ui.text("pad.tree.sends_to", sending);
			// The left-out count is only added when there is one.
			summary = leavingOut == 0 ? line
				: line.append(Ui.text("pad.tree.left_out_count", leavingOut));
			color = sending == 0 ? Ui.DANGER : Ui.MUTED;
		}
		graphics.drawString(font, summary, x, FOOTER_Y, color, false);

		Component hint = Ui.text("pad.tree.shift_hint");
		int hintX = right - font.width(hint);
		// The shift hint is dropped when it would come within 8 pixels of the summary.
		if (hintX > x + font.width(summary) + 8) graphics.drawString(font, hint, hintX, FOOTER_Y, OFF, false);
	}

	private final class TargetRows implements ScrollList.Rows {
		/** Whether the tree picks targets, sources or a route. */
		private final TreeMode mode;
		/** The entry being edited, when this is picking a route rather than picking targets. */
		private final @Nullable Editor editor;
		private List<TreeRow> rows = List.of();
		private @Nullable List<PadInfo.NetworkView> builtFor;
		private int builtOpen = -1;

		/** Every pad by id, with the network it was found in. */
		private final Map<UUID, Member> members = new HashMap<>();
		private @Nullable List<PadInfo.NetworkView> membersFor;

		/** The picked slots the rows were built with. */
		private List<Integer> builtSlots = List.of();

		TargetRows(TreeMode mode, @Nullable Editor editor) {
			this.mode = mode;
			this.editor = editor;
		}

		private List<TreeRow> rows() {
			PadInfo info = pad.info();
			List<Integer> slots = pickedSlots();
			// The rows are rebuilt only when the networks list object, the open version or the
			// picked slots change. Search typing and opening or closing rows bump openVersion, so
			// that is what makes the tree refresh.
			if (info.networks() == builtFor && builtOpen == openVersion && slots.equals(builtSlots)) return rows;
			rows = build(info);
			builtFor = info.networks();
			builtOpen = openVersion;
			builtSlots = slots;
			return rows;
		}

		private List<TreeRow> build(PadInfo info) {
			String query = PadNames.query(treeSearch);
			boolean searching = !query.isEmpty();
			List<TreeRow> rows = new ArrayList<>();

			// A route can also go back to the list itself.
			if (mode == TreeMode.ROUTE && !searching) {
				rows.add(new TreeRow(RowKind.LIST, null, "", List.of(), null, 0));
			}

			// Networks under their section headings; headings with nothing under them are skipped.
			for (String heading : NetworkToolScreen.HEADINGS) {
				List<TreeRow> under = new ArrayList<>();
				for (PadInfo.NetworkView network : info.networks()) {
					// The personal network is left out for a personal pad and for the From tree.
					boolean hidden = network.section() == ChannelSection.PERSONAL
						&& (pad.personal() || mode == TreeMode.FROM);
					if (network.section().headingKey().equals(heading)
						&& !hidden) addNetwork(under, network, query);
				}
				if (under.isEmpty()) continue;
				rows.add(new TreeRow(RowKind.HEADING, null, heading, List.of(), null, 0));
				rows.addAll(under);
			}
			return rows;
		}

		/** One network's rows: the network, its groups and, when open, their pads. */
		private void addNetwork(List<TreeRow> rows, PadInfo.NetworkView network, String query) {
			boolean searching = !query.isEmpty();

			// The personal network has no groups, only the picked slots under it.
			if (network.section() == ChannelSection.PERSONAL) {
				if (!searching || PadNames.nameMatches(query, network.ref().name())) {
					rows.add(new TreeRow(RowKind.NETWORK, network, "", network.pads(), null, 0));
					for (int slot : pickedSlots()) {
						// For a slot row, the slot number is stored as text in the group field and
						// read back by slot().
						rows.add(new TreeRow(RowKind.SLOT, network, String.valueOf(slot), List.of(), null, 1));
					}
				}
				return;
			}

			// A matching network or group shows whole; otherwise only pads whose id matches show.
			boolean networkMatches = searching && PadNames.nameMatches(query, network.ref().name());
			List<TreeRow> beneath = new ArrayList<>();
			for (Map.Entry<String, List<PadInfo.PadView>> group : groups(network).entrySet()) {
				String name = group.getKey();
				List<PadInfo.PadView> members = group.getValue();
				boolean byName = searching && !name.isEmpty() && PadNames.nameMatches(query, name);
				List<PadInfo.PadView> shown = members;
				// Group keys include the network id, so the same name in two networks opens
				// separately.
				boolean open = openGroups.contains(groupKey(network, name));
				// A group reached only through a pad's id opens to show the matching pads.
				if (searching && !networkMatches && !byName) {
					shown = new ArrayList<>();
					for (PadInfo.PadView pad : members) {
						if (PadNames.idMatches(query, pad.id())) shown.add(pad);
					}
					if (shown.isEmpty()) continue;
					open = true;
				}

				beneath.add(new TreeRow(RowKind.GROUP, network, name, members, null, 1));
				if (open) {
					for (PadInfo.PadView pad : shown) {
						beneath.add(new TreeRow(RowKind.PAD, network, name, List.of(pad), pad, 2));
					}
				}
			}

			// If a search finds nothing in this network, the network row itself is left out too.
			if (searching && !networkMatches && beneath.isEmpty()) return;
			rows.add(new TreeRow(RowKind.NETWORK, network, "", network.pads(), null, 0));
			// A search shows everything it found, open or not.
			if (searching || openNetworks.contains(network.ref().id())) rows.addAll(beneath);
		}

		/** Priorities belong to the To tree, and only for filterable resources. */
		private boolean prioritized() {
			return mode == TreeMode.TO && selected.filterable();
		}

		/** Whether a row shows a priority chip: slot rows always, others only when ticked or covered and relevant. */
		private boolean showsPriority(TreeRow row) {
			if (!prioritized()) return false;
			if (row.kind() == RowKind.SLOT) return true;
			if (row.kind() != RowKind.NETWORK && row.kind() != RowKind.GROUP && row.kind() != RowKind.PAD) return false;
			if (picksSlots(row) || selfRow(row)) return false;
			// A pad that does not receive the resource is never sent to.
			if (row.kind() == RowKind.PAD && !relevant(row.pad())) return false;
			// Nor is a network or group with no such pad in it.
			if (row.kind() != RowKind.PAD && relevantCount(row.members()) == 0) return false;
			BoxState box = box(row);
			return box == BoxState.TICKED || box == BoxState.COVERED;
		}

		private boolean overPriority(TreeRow row, int mouseX) {
			return showsPriority(row) && mouseX >= rowWidth - 3 - PRIORITY_WIDTH && mouseX < rowWidth - 3;
		}

		private PadTarget priorityTarget(TreeRow row) {
			return row.kind() == RowKind.SLOT ? slotTarget(row.slot()) : row.target();
		}

		/** The priority a chip shows: the row's own, else the one it inherits. */
		private int priorityShown(TreeRow row) {
			PadSettings settings = pad.padSettings();
			PadTarget target = priorityTarget(row);
			if (settings.hasPriority(selected, target)) return settings.priority(selected, target);
			UUID network = row.network() == null ? null : row.network().ref().id();
			if (row.kind() == RowKind.PAD) {
				PadInfo.PadView pad = row.pad();
				// A pad without its own priority asks the settings for the one it inherits, based
				// on its id, network and group name.
				return settings.priorityOf(selected, pad.id(), pad.id(), network, pad.name());
			}
			// A group falls back to its network's priority.
			return row.kind() == RowKind.GROUP && network != null
				? settings.priority(selected, PadTarget.network(network))
				: 0;
		}

		private void drawPriority(GuiGraphics graphics, TreeRow row, int x, int y, boolean over) {
			int value = priorityShown(row);
			boolean own = pad.padSettings().hasPriority(selected, priorityTarget(row));
			graphics.fill(x, y + 2, x + PRIORITY_WIDTH, y + 14, over ? 0xFF2F353B : Ui.BOX_INSIDE);
			graphics.renderOutline(x, y + 2, PRIORITY_WIDTH, 12, over ? Ui.HIGHLIGHT : Ui.BOX_EDGE);
			Component text = Component.literal(String.valueOf(value));
			// The number is centred in the chip. Cyan marks its own non-zero priority, white its
			// own zero, and grey an inherited one.
			graphics.drawString(font, text, x + (PRIORITY_WIDTH - font.width(text) + 1) / 2, y + 4,
				own && value != 0 ? Ui.HIGHLIGHT : own ? Ui.TEXT : Ui.MUTED, false);
		}

		/** What the boxes show: sources for From, targets otherwise. */
		private Set<PadTarget> chosen() {
			PadSettings settings = pad.padSettings();
			return mode == TreeMode.FROM ? settings.sources(selected) : settings.targets(selected);
		}

		/** What is left out of a wider tick. */
		private Set<PadTarget> skipped() {
			PadSettings settings = pad.padSettings();
			return mode == TreeMode.FROM ? settings.skippedSources(selected) : settings.skippedTargets(selected);
		}

		/** Only groups and pads can be left out, and not while picking a route. */
		private boolean leftOut(TreeRow row) {
			return mode != TreeMode.ROUTE
				&& (row.kind() == RowKind.GROUP || row.kind() == RowKind.PAD) && skipped().contains(row.target());
		}

		/** A pad whose whole group is left out. */
		private boolean leftOutWithGroup(TreeRow row) {
			return mode != TreeMode.ROUTE && row.kind() == RowKind.PAD
				&& skipped().contains(PadTarget.group(row.network().ref().id(), row.group()));
		}

		/** The worn slots shown under the personal network: the targeted ones, or the route's one. */
		private List<Integer> pickedSlots() {
			if (mode == TreeMode.TO) return slotTargets();
			// In route mode only the slot the route points at is listed. With no editor, or a
			// route that is not a slot, the list is empty.
			int held = mode == TreeMode.ROUTE && editor != null ? slotOf(editor.route()) : -1;
			return held < 0 ? List.of() : List.of(held);
		}

		/** Only the player who linked the pad may pick their worn slots. */
		private boolean mayPickSlots() {
			PadInfo.LinkView link = pad.info().link();
			return link.linked() && minecraft != null && minecraft.player != null
				&& link.linkedBy().equals(minecraft.player.getGameProfile().getName());
		}

		/** The personal network is never ticked as such, it stands for the slots inside it. */
		private boolean picksSlots(TreeRow row) {
			return mode != TreeMode.FROM
				&& row.kind() == RowKind.NETWORK && row.network().section() == ChannelSection.PERSONAL;
		}

		private boolean ticked(TreeRow row) {
			if (row.kind() == RowKind.SLOT) return true;
			if (picksSlots(row)) return false;
			if (mode == TreeMode.ROUTE) {
				PadTarget route = editor == null ? null : editor.route();
				// The LIST row is ticked while the entry has no route. Other rows are ticked when
				// their target equals the route.
				return row.kind() == RowKind.LIST ? route == null : row.target().equals(route);
			}
			// Sending to the pad's own network is its own setting.
			if (mode == TreeMode.TO && row.kind() == RowKind.NETWORK && own(row.network())) {
				return pad.padSettings().sendsToOwn(selected);
			}
			return chosen().contains(row.target());
		}

		/** Whether a group or pad is already included by a tick on its network or, for a pad, its group. */
		private boolean covered(TreeRow row) {
			if (mode == TreeMode.ROUTE || row.kind() == RowKind.NETWORK || row.kind() == RowKind.LIST) {
				return false;
			}
			// A probe row is built for the network, or for the group, so that ticked() decides
			// whether the wider tick covers this row. This includes the pad's own network through
			// sendsToOwn.
			if (ticked(new TreeRow(RowKind.NETWORK, row.network(), "", List.of(), null, 0))) {
				return true;
			}
			return row.kind() == RowKind.PAD
				&& ticked(new TreeRow(RowKind.GROUP, row.network(), row.group(), List.of(), null, 1));
		}

		/** A network or group with something inside it chosen. */
		private boolean partly(TreeRow row) {
			if (row.kind() != RowKind.NETWORK && row.kind() != RowKind.GROUP) return false;
			String group = row.kind() == RowKind.GROUP ? row.group() : null;
			if (mode == TreeMode.ROUTE) {
				PadTarget route = editor == null ? null : editor.route();
				return route != null && inside(route, row.network(), group);
			}
			for (PadTarget target : chosen()) {
				if (inside(target, row.network(), group)) return true;
			}
			return false;
		}

		/** Whether a stored target lies inside this network or group rather than being it. */
		private boolean inside(PadTarget target, PadInfo.NetworkView network, @Nullable String group) {
			return switch (target.kind()) {
				case NETWORK -> false;
				case GROUP -> group == null && target.id().equals(network.ref().id());
				case PAD -> {
					Member member = member(target.id());
					yield member != null && member.network().ref().id().equals(network.ref().id())
						&& (group == null || member.pad().name().equals(group));
				}
			};
		}

		private @Nullable Member member(UUID id) {
			List<PadInfo.NetworkView> networks = pad.info().networks();
			// The id-to-member map is rebuilt when the networks list is replaced. A pad listed in
			// several networks keeps the last network it was found in.
			if (networks != membersFor) {
				members.clear();
				for (PadInfo.NetworkView network : networks) {
					network.pads().forEach(pad -> members.put(pad.id(), new Member(network, pad)));
				}
				membersFor = networks;
			}
			return members.get(id);
		}

		/** Whether a pad sends (From) or receives (otherwise) the selected resource. */
		private boolean relevant(PadInfo.PadView target) {
			return mode == TreeMode.FROM ? target.sends(selected) : target.receives(selected);
		}

		/** How many other pads in the list are relevant. */
		private long relevantCount(List<PadInfo.PadView> members) {
			return members.stream().filter(target -> !self(target) && relevant(target)).count();
		}

		private boolean locked(TreeRow row) {
			// A network that cannot be sent to locks its rows for To and Route, but a row that is
			// already ticked stays unlocked so it can be unticked.
			return mode != TreeMode.FROM && row.network() != null && !row.network().canSendTo() && !ticked(row);
		}

		/** Whether a row is this pad itself. */
		private boolean selfRow(TreeRow row) {
			return row.kind() == RowKind.PAD && self(row.pad());
		}

		private boolean open(TreeRow row) {
			if (!PadNames.query(treeSearch).isEmpty()) return true;
			return row.kind() == RowKind.NETWORK
				? openNetworks.contains(row.network().ref().id())
				: row.kind() == RowKind.GROUP && openGroups.contains(groupKey(row.network(), row.group()));
		}

		private BoxState box(TreeRow row) {
			// The box state is decided in priority order: slot holder, ticked, covered (or left
			// out), locked, then partly. A covered row never shows as locked.
			if (picksSlots(row)) return pickedSlots().isEmpty() ? BoxState.EMPTY : BoxState.PARTLY;
			if (ticked(row)) return BoxState.TICKED;
			if (covered(row)) {
				return !leftOut(row) && !leftOutWithGroup(row) ? BoxState.COVERED : BoxState.LEFT_OUT;
			}
			if (locked(row)) return BoxState.LOCKED;
			return partly(row) ? BoxState.PARTLY : BoxState.EMPTY;
		}

		@Override
		public int count() {
			return rows().size();
		}

		/** The row width from the last draw, for finding the priority chip on click. */
		private int rowWidth;

		@Override
		public void render(GuiGraphics graphics, int index, int x, int y, int width, int mouseX, int mouseY) {
			// The width is stored so click() can find the chip, because click gets no width. Until
			// the first draw it is 0.
			rowWidth = width;
			TreeRow row = rows().get(index);
			// A heading has no box; it names the section and, where priorities show, their column.
			if (row.kind() == RowKind.HEADING) {
				graphics.drawString(font, Ui.text(row.group()), x + 4, y + 6, Ui.MUTED, false);
				if (prioritized()) {
					Component label = Ui.text("priority");
					graphics.drawString(font, label,
						x + width - 3 - Math.max(PRIORITY_WIDTH, font.width(label)), y + 6, Ui.MUTED, false);
				}
				return;
			}
			int left = x + 2 + row.depth() * TREE_INDENT;
			int right = x + width - 3;

			// First, so the name beneath it knows how much room it has.
			if (showsPriority(row)) {
				int chipX = right - PRIORITY_WIDTH;
				// mouseX and mouseY are relative to the row here, while chipX is absolute, so x is
				// subtracted from both edges.
				boolean over = mouseX >= chipX - x && mouseX < right - x && mouseY >= 0 && mouseY < 16;
				drawPriority(graphics, row, chipX, y, over);
				right = chipX - 4;
			}

			if (selfRow(row)) {
				Ui.picked(graphics, x, y, width, 16);
			} else {
				drawBox(graphics, left + 9, y + 3, box(row));
			}
			boolean leftOut = box(row) == BoxState.LEFT_OUT;

			int textX = left + 9 + 14;
			switch (row.kind()) {
				case LIST -> ScrollList.scrollingText(graphics, font,
					Ui.text("pad.tree.to_list"), textX, y, right, y + 16, Ui.TEXT);
				case NETWORK -> {
					PadInfo.NetworkView network = row.network();

					// The personal network shows how many slots are picked instead of a pad count.
					if (picksSlots(row)) {
						Ui.swatch(graphics, textX, y + 4, 8, network.ref().color(), Ui.BOX_EDGE, 1);
						Component picked = Component.literal(String.valueOf(pickedSlots().size()));
						graphics.drawString(font, picked, right - font.width(picked), y + 4, Ui.MUTED, false);
						MutableComponent name = Component.literal(network.ref().name());
						name.append(Ui.muted(Component.literal("  ").append(Ui.text("pad.tree.pick_slots"))));
						ScrollList.scrollingText(graphics, font, name,
							textX + 9 + 2, y, right - font.width(picked) - 4, y + 16, Ui.TEXT);
						return;
					}

					// The personal network has no groups to open.
					if (network.section() != ChannelSection.PERSONAL) {
						Ui.chevron(graphics, left + 1, y + 5, open(row));
					}
					Ui.swatch(graphics, textX, y + 4, 8, network.ref().color(), Ui.BOX_EDGE, 1);
					// How many pads in the network are relevant.
					Component number = Component.literal(String.valueOf(relevantCount(row.members())));
					graphics.drawString(font, number, right - font.width(number), y + 4, Ui.MUTED, false);
					MutableComponent name = Component.literal(network.ref().name());
					if (own(network)) name.append(Ui.muted(Component.literal(" ").append(Ui.text("pad.tree.own"))));
					ScrollList.scrollingText(graphics, font, name,
						textX + 9 + 2, y, right - font.width(number) - 4, y + 16,
						locked(row) ? Ui.MUTED : Ui.TEXT);
				}
				case GROUP -> {
					Ui.chevron(graphics, left + 1, y + 5, open(row));
					// An arrow marks a group with relevant pads in it.
					boolean any = relevantCount(row.members()) > 0;
					int badgeX = right - 5;
					if (any) Ui.arrow(graphics, badgeX, y + 4, mode != TreeMode.FROM,
						mode == TreeMode.FROM ? Ui.SEND : Ui.RECEIVE);
					Component name = PadNames.name(row.group()).copy().append(Ui.muted(
						Component.literal(" (" + row.members().size() + ")")));
					ScrollList.scrollingText(graphics, font, name, textX, y, badgeX - 4, y + 16,
						any && !leftOut ? Ui.TEXT : Ui.MUTED);
				}
				case PAD -> {
					PadInfo.PadView pad = row.pad();
					graphics.renderItem(PadNames.icon(pad), textX - 2, y);
					MutableComponent name = Component.literal(Pad.shortId(pad.id()));
					if (selfRow(row)) {
						name.append(Component.literal(" ").append(Ui.text("pad.tree.this_pad")));
					} else {
						name.append(Ui.muted(Component.literal("  ").append(PadNames.coords(pad))));
						if (!relevant(pad)) name.append(Ui.warn(Component.literal("  ")
							.append(Ui.text(mode == TreeMode.FROM ? "pad.tree.off_send" : "pad.tree.off_receive"))));
					}
					int color = selfRow(row) ? Ui.HIGHLIGHT
						: relevant(pad) && !leftOut ? Ui.TEXT : Ui.MUTED;
					ScrollList.scrollingText(graphics, font, name, textX + 16, y, right, y + 16, color);
				}
				case SLOT -> {
					PlayerInventory.Slot slot = PlayerInventory.slot(minecraft.player, row.slot());
					if (slot != null && !slot.get().isEmpty()) graphics.renderItem(slot.get(), textX - 2, y);
					ScrollList.scrollingText(graphics, font, slotName(row.slot()),
						textX + 16, y, right, y + 16, Ui.TEXT);
				}
			}
		}

		@Override
		public void click(int index, int mouseX, int mouseY, int button) {
			TreeRow row = rows().get(index);

			// Headings take no click.
			if (row.kind() == RowKind.HEADING) return;

			// Left click raises the priority, right click lowers it, shift by ten, control resets it.
			if (overPriority(row, mouseX)) {
				Ui.click();
				if (Screen.hasControlDown()) {
					// An empty value clears this target's own priority, so the row falls back to
					// the inherited one.
					pad.send(PadEditPayload.Action.SET_PRIORITY, selected, false, priorityTarget(row), "");
					return;
				}
				// Example: a shift right-click on a chip showing 5 gives 5 - 10 = -5. The result
				// is clamped to -99..99, so 95 + 10 becomes 99.
				int step = (Screen.hasShiftDown() ? 10 : 1) * (button == 0 ? 1 : -1);
				int next = Math.clamp(priorityShown(row) + step, -99, 99);
				pad.send(PadEditPayload.Action.SET_PRIORITY, selected, false, priorityTarget(row), String.valueOf(next));
				return;
			}

			if (button != 0) return;

			// The list row sends the entry back to the list.
			if (row.kind() == RowKind.LIST) {
				Ui.click();
				choose(null);
				return;
			}

			if (picksSlots(row)) {
				if (mayPickSlots()) {
					Ui.click();
					pickingSlots = mode;
					rebuildWidgets();
				}
				return;
			}

			// A slot row is the route when picking one, and is otherwise unticked by a click.
			if (row.kind() == RowKind.SLOT) {
				Ui.click();
				if (mode == TreeMode.ROUTE) choose(slotTarget(row.slot()));
				else pad.send(PadEditPayload.Action.REMOVE_TARGET, selected, false, slotTarget(row.slot()), "");
				return;
			}

			// Where the chevron and the box sit within the row.
			int indent = 2 + row.depth() * TREE_INDENT;
			boolean onChevron = row.kind() != RowKind.PAD && mouseX < indent + 8;
			boolean onBox = mouseX >= indent + 8 && mouseX < indent + 21;
			// Shift picks this target only; that means nothing while picking a route.
			boolean only = Screen.hasShiftDown() && mode != TreeMode.ROUTE;
			// A click on a pad away from its box highlights the pad in the world instead of ticking it.
			if (row.kind() == RowKind.PAD && (selfRow(row) || !onBox && !only && mode != TreeMode.ROUTE)) {
				Ui.click();
				PadInfo.PadView pad = row.pad();
				if (pad.placeShown()) BlockHighlight.show(ResourceKey.create(Registries.DIMENSION, pad.dimension()), pad.pos());
				return;
			}

			// A click away from the box on a network or group opens or closes it, except with
			// shift or while picking a route. In route mode only the chevron opens a row.
			if (onChevron || !only && !onBox && row.kind() != RowKind.PAD && mode != TreeMode.ROUTE) {
				Ui.click();
				toggleOpen(row);
			} else if (mode == TreeMode.ROUTE) {
				// Picking a route chooses the row that was clicked.
				if (!locked(row)) {
					Ui.click();
					choose(row.target());
				}
			} else if (only) {
				only(row);
			} else {
				toggle(row);
			}
		}

		/** Opens or closes a network or group row. */
		private void toggleOpen(TreeRow row) {
			if (row.kind() == RowKind.SLOT) return;
			// A search keeps everything open, and the personal network has nothing to open.
			if (!PadNames.query(treeSearch).isEmpty() || row.network() != null && row.network().section() == ChannelSection.PERSONAL) {
				return;
			}
			if (row.kind() == RowKind.NETWORK) {
				UUID id = row.network().ref().id();
				if (!openNetworks.remove(id)) openNetworks.add(id);
			} else if (row.kind() == RowKind.GROUP) {
				String key = groupKey(row.network(), row.group());
				if (!openGroups.remove(key)) openGroups.add(key);
			}
			openVersion++;
		}

		/** Hands the chosen route to the entry being edited. */
		private void choose(@Nullable PadTarget route) {
			if (editor != null) editor.chooseRoute(route);
		}

		private void toggle(TreeRow row) {
			boolean ticked = ticked(row);
			// A covered row is left out or taken back instead of ticked.
			if (!ticked && covered(row)) {
				// A pad left out only through its group cannot be taken back on its own.
				if (!leftOutWithGroup(row) || leftOut(row)) {
					Ui.click();
					pad.send(mode == TreeMode.FROM
						? PadEditPayload.Action.SKIP_SOURCE : PadEditPayload.Action.SKIP_TARGET,
						selected, !leftOut(row), row.target(), "");
				}
				return;
			}
			// A locked row cannot be ticked; its tooltip says why.
			if (!ticked && locked(row)) return;

			Ui.click();
			if (mode == TreeMode.TO && row.kind() == RowKind.NETWORK && own(row.network())) {
				pad.send(PadEditPayload.Action.SEND_TO_OWN, selected, !ticked, null, "");
				return;
			}
			if (mode == TreeMode.FROM) {
				pad.send(ticked ? PadEditPayload.Action.REMOVE_SOURCE : PadEditPayload.Action.ADD_SOURCE,
					selected, false, row.target(), "");
			} else {
				pad.send(ticked ? PadEditPayload.Action.REMOVE_TARGET : PadEditPayload.Action.ADD_TARGET,
					selected, false, row.target(), "");
			}
		}

		/** Replaces the whole list with this one target. A locked row cannot be picked. */
		private void only(TreeRow row) {
			if (locked(row)) return;
			Ui.click();
			pad.send(mode == TreeMode.FROM ? PadEditPayload.Action.ONLY_SOURCE : PadEditPayload.Action.ONLY_TARGET,
				selected, false, row.target(), "");
		}

		@Override
		public List<Component> tooltip(int index, int mouseX, int mouseY) {
			TreeRow row = rows().get(index);
			if (row.kind() == RowKind.HEADING) return List.of();

			if (overPriority(row, mouseX)) {
				List<Component> tip = new ArrayList<>();
				tip.add(Ui.text("pad.tree.priority", priorityShown(row)));
				tip.add(Ui.hint(Ui.text("pad.tree.priority.hint")));
				// Groups and pads without their own priority show an inherited one.
				if (!pad.padSettings().hasPriority(selected, priorityTarget(row))
					&& row.kind() != RowKind.SLOT && row.kind() != RowKind.NETWORK) {
					tip.add(Ui.hint(Ui.text("pad.tree.priority.inherited")));
				}
				tip.add(Ui.action(Ui.text("pad.tree.priority.click")));
				if (pad.padSettings().hasPriority(selected, priorityTarget(row))) {
					tip.add(Ui.action(Ui.text("pad.tree.priority.reset")));
				}
				return tip;
			}

			if (picksSlots(row)) {
				if (!mayPickSlots()) {
					return List.of(row.network().ref().coloredName(),
						Ui.text("pad.tree.personal.not_yours", pad.info().link().linkedBy())
							.withStyle(ChatFormatting.RED));
				}
				return List.of(row.network().ref().coloredName(),
					Ui.hint(Ui.text(mode == TreeMode.ROUTE
						? "pad.tree.personal.route_hint" : "pad.tree.personal.hint")),
					Ui.action(Ui.text("pad.tree.pick_slots.action")));
			}

			if (row.kind() == RowKind.SLOT) {
				return List.of(slotName(row.slot()),
					Ui.action(Ui.text(mode == TreeMode.ROUTE ? "pad.pick.choose" : "pad.pick.untick")));
			}

			Component noun = Ui.text("noun." + selected.key());
			List<Component> tip = new ArrayList<>();
			switch (row.kind()) {
				case LIST -> {
					tip.add(Ui.text("pad.tree.to_list"));
					tip.add(Ui.hint(Ui.text("pad.tree.to_list.hint")));
					return tip;
				}
				case NETWORK -> {
					tip.add(row.network().ref().coloredName());
					if (own(row.network())) tip.add(Ui.hint(Ui.text("pad.tree.own.hint")));
					tip.add(Ui.hint(Ui.text(
						"pad.tree." + (mode == TreeMode.FROM ? "sending" : "receiving"), relevantCount(row.members()), noun)));
				}
				case GROUP -> {
					tip.add(PadNames.name(row.group()));
					tip.add(Ui.hint(Ui.text("pad.tree.group", row.members().size(),
						row.network().ref().coloredName())));
				}
				case PAD -> {
					PadInfo.PadView pad = row.pad();
					tip.add(Component.literal(Pad.shortId(pad.id()) + " ").append(PadNames.name(pad.name())));
					tip.add(PadNames.placeHint(pad));
					if (selfRow(row)) {
						tip.add(Ui.hint(Ui.text("pad.tree.this_pad.hint")));
						tip.add(Ui.action(Ui.text("pad.tree.show")));
						return tip;
					}
					// Picking a route takes the whole row, so there is no click to show the pad.
					if (mode != TreeMode.ROUTE) tip.add(Ui.action(Ui.text("pad.tree.show")));
					if (!relevant(pad)) tip.add(Ui.text(
						"pad.tree." + (mode == TreeMode.FROM ? "not_sending" : "not_receiving"), noun)
						.withStyle(ChatFormatting.GOLD));
				}
			}

			String direction = mode == TreeMode.FROM ? "from" : "to";
			if (locked(row)) {
				tip.add(Ui.text("pad.tree.locked").withStyle(ChatFormatting.RED));
			} else if (mode == TreeMode.ROUTE) {
				tip.add(Ui.action(Ui.text("pad.tree.choose")));
			} else if (!ticked(row) && covered(row) && leftOut(row)) {
				tip.add(Ui.text("pad.tree.left_out." + direction).withStyle(ChatFormatting.RED));
				tip.add(Ui.action(Ui.text("pad.tree.take_back." + direction)));
			} else if (!ticked(row) && covered(row) && leftOutWithGroup(row)) {
				// Only the group can be taken back here, not the pad alone.
				tip.add(Ui.text("pad.tree.left_out_with_group").withStyle(ChatFormatting.RED));
			} else if (!ticked(row) && covered(row)) {
				tip.add(Ui.hint(Ui.text("pad.tree.covered")));
				tip.add(Ui.action(Ui.text("pad.tree.leave_out." + direction)));
			} else {
				tip.add(Ui.action(Ui.text((ticked(row) ? "pad.tree.untick." : "pad.tree.tick.") + direction)));
			}

			if (mode != TreeMode.ROUTE && !locked(row)) {
				tip.add(Ui.action(Ui.text("pad.tree.only." + direction)));
			}

			if (row.kind() != RowKind.PAD && PadNames.query(treeSearch).isEmpty()) {
				// While picking a route only the arrow opens a row.
				String where = mode == TreeMode.ROUTE ? "_arrow" : "";
				tip.add(Ui.action(Ui.text((open(row) ? "pad.tree.close" : "pad.tree.open") + where)));
			}
			return tip;
		}
	}

	/** Only sent entries can be routed. */
	@Override
	boolean entriesRoute() {
		return !receive;
	}

	@Override
	Component routeName(@Nullable PadTarget route) {
		return route == null ? Ui.text("pad.tree.to_list") : targetName(route);
	}

	/** Picked from the target tree, or from the worn slot grid while that is open. */
	@Override
	void initRoutePicker(Editor editor) {
		if (pickingSlots == TreeMode.ROUTE) {
			addRenderableWidget(new SlotGrid(leftPos + MAIN_X + 17, topPos + EDITOR_LAYOUT.top() + 14, true));
			editor.headerButton(Ui.text("editor.cancel"), List::of, this::closeSlotPicker);
			return;
		}

		// The search box, then as many tree rows as fit below it.
		int searchY = EDITOR_LAYOUT.top() + 13;
		addSearch(searchY);
		int top = searchY + SEARCH_HEIGHT + 3;
		// As many 16-pixel rows as fit between the search box and the editor bottom, keeping a
		// 2-pixel margin. Example: (149 - 2 - 67) / 16 = 5 rows.
		int rows = (EDITOR_LAYOUT.bottom() - 2 - top) / 16;
		addRenderableWidget(new ScrollList(leftPos + MAIN_X, topPos + top,
			MAIN_WIDTH, rows * ROW_HEIGHT + 2, ROW_HEIGHT,
			new TargetRows(TreeMode.ROUTE, editor), this::treeEmpty));
		editor.headerButton(Ui.text("editor.cancel"), List::of, editor::closeRoutePicker);
	}

	@Override
	Component slotsAbout() {
		return Ui.text(receive ? "slots.about_receive" : "slots.about_pad_send");
	}

	/** The slots of the machine a route reaches, when every reached pad sits on the same kind of machine. */
	@Override
	@Nullable MachineSlots targetSlots(@Nullable PadTarget route) {
		// Left-out targets count here. The slots offered are the smallest count among the reached
		// pads, and no slots are offered if the pads sit on different machines.
		List<PadInfo.PadView> reached = reached(route, true);
		// The route gets no machine slots when it reaches nothing or reaches more than one kind of
		// host.
		if (reached.isEmpty() || reached.stream().map(PadInfo.PadView::host).distinct().count() != 1) {
			return null;
		}
		return MachineSlots.of(reached.getFirst().host(),
			reached.stream().mapToInt(PadInfo.PadView::slots).min().orElse(0));
	}

	/** A sent entry's route, when it has one, ahead of its slots note. */
	@Override
	@Nullable Component entryNote(ListEntry entry) {
		MutableComponent slots = slotsNote(entry);
		// Only a sent, non-blacklist entry with a route gets the arrow prefix. Otherwise only the
		// slots note is shown, which may be null.
		if (receive || entry.blacklist() || entry.to() == null) return slots;
		MutableComponent note = Component.literal("\u2192 ").withColor(directionColor() & 0xFFFFFF)
			.append(targetName(entry.to()));
		return slots == null ? note : note.append(Ui.muted(Component.literal(" \u00b7 "))).append(slots);
	}

	/** A readable name for a target: a worn slot, a pad, a group or a network. */
	private Component targetName(PadTarget target) {
		PadInfo info = pad.info();
		// A worn slot is named under the personal network.
		int slot = slotOf(target);
		// Worn-slot targets are pad targets whose ids match this player's slots, so this test
		// comes before the pad case.
		if (slot >= 0) {
			PadInfo.NetworkView personal = info.networks().stream()
				.filter(network -> network.section() == ChannelSection.PERSONAL).findFirst().orElse(null);
			MutableComponent name = personal == null ? Ui.text("pad.unknown_network") : personal.ref().coloredName();
			return name.append(Ui.muted(Component.literal(" / "))).append(slotName(slot));
		}
		if (target.kind() == PadTarget.Kind.PAD) {
			PadInfo.PadView pad = info.pad(target.id());
			MutableComponent name = Component.literal(Pad.shortId(target.id()));
			return pad == null ? name : name.append(Ui.muted(Component.literal(" ").append(PadNames.machine(pad))));
		}
		PadInfo.NetworkView network = info.network(target.id());
		MutableComponent name = network == null ? Ui.text("pad.unknown_network") : network.ref().coloredName();
		return target.kind() == PadTarget.Kind.GROUP
			? name.append(Ui.muted(Component.literal(" / ")))
				.append(PadNames.name(target.name()))
			: name;
	}

	// ----- Worn slots -----

	/** The pad target that stands for one of this player's worn slots. */
	private PadTarget slotTarget(int slot) {
		PlayerInventory.Slot found = PlayerInventory.slot(minecraft.player, slot);
		// The id is built from the player, the slot and the slot's place. It has to match the ids
		// in slotIds, or slotOf will not recognise a picked slot.
		return PadTarget.pad(Pad.slotPadId(minecraft.player.getUUID(), slot, found == null ? null : found.place()));
	}

	/** The worn slot a target stands for, or -1. */
	private int slotOf(@Nullable PadTarget target) {
		if (target == null || target.kind() != PadTarget.Kind.PAD || minecraft == null || minecraft.player == null) {
			return -1;
		}
		// The slot-id map is built once and never rebuilt while the screen lives, so it follows
		// the inventory layout at the first lookup.
		if (slotIds == null) {
			slotIds = new HashMap<>();
			List<PlayerInventory.Slot> slots = PlayerInventory.slots(minecraft.player);
			for (int slot = 0; slot < slots.size(); slot++) {
				slotIds.put(Pad.slotPadId(minecraft.player.getUUID(), slot, slots.get(slot).place()), slot);
			}
		}
		return slotIds.getOrDefault(target.id(), -1);
	}

	/** The ids of the player's worn slots, worked out once. */
	private @Nullable Map<UUID, Integer> slotIds;

	/** The worn slots this pad targets, in order. */
	private List<Integer> slotTargets() {
		return pad.padSettings().targets(selected).stream()
			.mapToInt(this::slotOf).filter(slot -> slot >= 0).sorted().boxed().toList();
	}

	private Component slotName(int slot) {
		PlayerInventory.Slot found = PlayerInventory.slot(minecraft.player, slot);
		return found == null ? Ui.text("pad.slot.unknown") : PadNames.slotName(found);
	}

	/** Which tree is picking worn slots, if any. */
	private @Nullable TreeMode pickingSlots;

	/** The slot grid for targets, with a Done button back to the tree. */
	private void addSlotPicker() {
		int width = font.width(Ui.text("pad.pick.done")) + 12;
		addRenderableWidget(UiButton.text(leftPos + MAIN_X + MAIN_WIDTH - width, topPos + CONTENT_TOP, width, 12,
			() -> Ui.text("pad.pick.done"), List::of, this::closeSlotPicker));
		addRenderableWidget(new SlotGrid(leftPos + MAIN_X + 17, topPos + CONTENT_TOP + 1, false));
	}

	private void closeSlotPicker() {
		pickingSlots = null;
		rebuildWidgets();
	}

	/**
	 * The player's own inventory drawn as a grid of slots, for picking targets or, when
	 * {@code single}, one slot as an entry's route.
	 */
	private final class SlotGrid extends AbstractWidget implements HasTooltip {
		private static final int TITLE_TOP = 12;

		private final boolean single;

		SlotGrid(int x, int y, boolean single) {
			super(x, y, PadNames.GRID_WIDTH,
				TITLE_TOP + PadNames.gridHeight(PlayerInventory.slots(Minecraft.getInstance().player)),
				Component.empty());
			this.single = single;
		}

		/** The worn slots ticked right now, fixed for this draw so the grid and the hover agree. */
		private Set<Integer> pickedNow = Set.of();

		/** Whether a slot is the route (single) or one of the targets. */
		private boolean picked(int slot) {
			return single ? editor != null && slotTarget(slot).equals(editor.route())
				: pickedNow.contains(slot);
		}

		/** A click on the space between slots is not a pick of anything. */
		@Override
		protected boolean clicked(double mouseX, double mouseY) {
			// Clicks in the gaps between slots are not treated as clicks, so onClick only runs
			// over a slot.
			return super.clicked(mouseX, mouseY) && slotAt(mouseX, mouseY) >= 0;
		}

		private int slotAt(double mouseX, double mouseY) {
			List<PlayerInventory.Slot> slots = PlayerInventory.slots(minecraft.player);
			for (int i = 0; i < slots.size(); i++) {
				int[] at = PadNames.gridPlace(slots.get(i));
				if (mouseX >= getX() + at[0] && mouseX < getX() + at[0] + 18
					&& mouseY >= getY() + TITLE_TOP + at[1] && mouseY < getY() + TITLE_TOP + at[1] + 18) {
					return i;
				}
			}
			return -1;
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			// The set of picked slots is taken once per frame, so the fill, the outline, the
			// tooltip and the click all agree.
			pickedNow = single ? Set.of() : Set.copyOf(slotTargets());
			ScrollList.scrollingText(graphics, font, Ui.text(single ? "pad.pick.route_title" : "pad.pick.title"),
				leftPos + MAIN_X, getY() - 1, leftPos + MAIN_X + MAIN_WIDTH - PICK_DONE_ROOM, getY() + 10, Ui.MUTED);

			List<PlayerInventory.Slot> slots = PlayerInventory.slots(minecraft.player);
			int hovered = isHovered() ? slotAt(mouseX, mouseY) : -1;

			for (int i = 0; i < slots.size(); i++) {
				int[] at = PadNames.gridPlace(slots.get(i));
				int x = getX() + at[0];
				int y = getY() + TITLE_TOP + at[1];

				Ui.slot(graphics, x, y);
				boolean picked = picked(i);
				if (picked) graphics.fill(x + 1, y + 1, x + 17, y + 17, (directionFill() & 0x00FFFFFF) | 0x50000000);

				ItemStack item = slots.get(i).get();
				if (!item.isEmpty()) {
					graphics.renderItem(item, x + 1, y + 1);
					graphics.renderItemDecorations(font, item, x + 1, y + 1);
				}

				// Above the item, so the outline and hover show over it.
				graphics.pose().pushPose();
				// The z value is raised above the item render so the outline and the hover wash
				// draw over the item.
				graphics.pose().translate(0, 0, 200);
				if (picked) graphics.renderOutline(x, y, 18, 18, directionFill());
				if (i == hovered) graphics.fill(x + 1, y + 1, x + 17, y + 17, 0x30FFFFFF);
				graphics.pose().popPose();
			}
		}

		@Override
		public void onClick(double mouseX, double mouseY, int button) {
			int slot = slotAt(mouseX, mouseY);
			if (slot < 0) return;
			if (single) {
				// Choosing a slot as the route also closes the grid before handing the route to
				// the editor.
				pickingSlots = null;
				if (editor != null) editor.chooseRoute(slotTarget(slot));
			} else {
				pad.send(picked(slot) ? PadEditPayload.Action.REMOVE_TARGET : PadEditPayload.Action.ADD_TARGET,
					selected, false, slotTarget(slot), "");
			}
		}

		@Override
		public List<Component> tooltip(double mouseX, double mouseY) {
			int slot = slotAt(mouseX, mouseY);
			if (slot < 0) return List.of();
			return List.of(slotName(slot),
				Ui.action(Ui.text(single ? "pad.pick.choose" : picked(slot) ? "pad.pick.untick" : "pad.pick.tick")));
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {}
	}

	// ----- Network -----

	private Component networkName() {
		PadInfo.LinkView link = pad.info().link();
		if (!link.linked()) return Ui.text("pad.no_network");
		return link.channel()
			// A hidden network is only named as private.
			.map(network -> network.isHidden()
				? Ui.text("pad.private_network") : Component.literal(network.name()))
			.orElseGet(() -> Ui.text("pad.deleted_network"));
	}

	/** Opens the setup steps to change the network or the name. */
	private void openSetup() {
		finishTyping();
		changing = true;
		editor = null;
		startSetup();
		rebuildWidgets();
	}

	/** Leaves the setup steps without changing anything. */
	private void closeSetup() {
		finishTyping();
		changing = false;
		rebuildWidgets();
	}

	private void startSetup() {
		chosenNetwork = pad.info().link().channel().map(ChannelRef::id).orElse(null);
		typedName = pad.info().name();
		networkSearch = "";
		// A pad that already has a network skips straight to naming. Without one, setup starts at
		// choosing a network.
		step = chosenNetwork == null ? Step.NETWORK : Step.NAME;
	}

	private void goTo(Step target) {
		finishTyping();
		step = target;
		rebuildWidgets();
	}

	// ----- Step one: the network and search -----

	private void initNetworkStep() {
		UiField search = addRenderableWidget(new UiField(font, leftPos + SIDE_X, topPos + STEP_TOP,
			STEP_WIDTH, SEARCH_HEIGHT,
			() -> List.of(Ui.text("pad.setup.search"), Ui.hint(Ui.text("pad.setup.search.hint")))));
		search.setMaxLength(32);
		search.setHint(Ui.text("pad.setup.search").withStyle(ChatFormatting.DARK_GRAY));
		search.setValue(networkSearch);
		search.setResponder(value -> networkSearch = value);
		fields.add(search);

		addRenderableWidget(new ScrollList(leftPos + SIDE_X, topPos + STEP_TOP + SEARCH_HEIGHT + 3,
			STEP_WIDTH, NETWORK_ROWS * NETWORK_ROW + 2, NETWORK_ROW, new NetworkChoices(),
			() -> Ui.text(networkSearch.isBlank() ? "pad.setup.no_networks" : "pad.setup.no_match")));

		// Only a pad that is already linked has somewhere to cancel back to.
		if (changing && pad.info().link().linked()) {
			addRenderableWidget(UiButton.text(leftPos + WIDTH - 6 - 60,
				topPos + STEP_BUTTONS_Y, 60, 13,
				() -> Component.translatable("gui.cancel"), List::of, this::closeSetup));
		}
	}

	private void initNameStep() {
		addRenderableWidget(UiButton.text(leftPos + SIDE_X + STEP_WIDTH - CHANGE_WIDTH,
			topPos + STEP_TOP, CHANGE_WIDTH, 12,
			() -> Ui.text("pad.setup.change"),
			() -> List.of(Ui.text("pad.setup.change"), Ui.hint(Ui.text("pad.setup.change.hint"))),
			() -> goTo(Step.NETWORK)));

		nameField = addRenderableWidget(new UiField(font, leftPos + SIDE_X, topPos + NAME_FIELD_Y,
			STEP_WIDTH, SEARCH_HEIGHT,
			() -> List.of(Ui.text("pad.name"), Ui.hint(Ui.text("pad.name.hint")))));
		nameField.setMaxLength(32);
		nameField.setHint(Ui.text("pad.setup.name.hint").withStyle(ChatFormatting.DARK_GRAY));
		nameField.setValue(typedName);
		nameField.setResponder(value -> typedName = value);
		fields.add(nameField);
		setFocused(nameField);
		pendingFocus = nameField;

		addRenderableWidget(new ScrollList(leftPos + SIDE_X, topPos + NAMES_Y,
			STEP_WIDTH, NAME_ROWS * ROW_HEIGHT + 2, ROW_HEIGHT, new NameChoices(),
			() -> Ui.text("pad.setup.no_names")));

		if (pad.info().link().linked()) {
			// Leaving the network asks for confirmation first.
			addRenderableWidget(UiButton.text(leftPos + SIDE_X, topPos + STEP_BUTTONS_Y,
				Math.max(70, font.width(Ui.text("pad.leave")) + 10), 13,
				() -> Ui.text("pad.leave"),
				() -> List.of(Ui.text("pad.leave"), Ui.hint(Ui.text("pad.leave.hint"))),
				this::askToLeave));

			// Cancel, left of Done.
			addRenderableWidget(UiButton.text(leftPos + WIDTH - 6 - 60 - 4 - 50,
				topPos + STEP_BUTTONS_Y, 50, 13,
				() -> Component.translatable("gui.cancel"), List::of, this::closeSetup));
		}

		doneButton = addRenderableWidget(UiButton.text(leftPos + WIDTH - 6 - 60, topPos + STEP_BUTTONS_Y,
			60, 13,
			() -> Ui.text("pad.setup.done"),
			() -> chosenNetwork == null
				? List.of(Ui.text("pad.setup.done.missing").withStyle(ChatFormatting.RED))
				: List.of(),
			this::finishSetup));
		doneButton.active = chosenNetwork != null;
	}

	private void finishSetup() {
		UUID network = chosenNetwork;
		if (network == null) return;
		finishTyping();

		String name = Pad.cleanName(typedName);
		PadInfo.LinkView link = pad.info().link();
		UUID current = link.channel().map(ChannelRef::id).orElse(null);

		// Renaming and joining are sent separately; a switch of network is confirmed first.
		Runnable apply = () -> {
			// The name is cleaned before it is compared, so typing only spaces or formatting that
			// cleans to the current name sends no rename.
			if (!name.equals(pad.info().name())) pad.send(PadEditPayload.Action.RENAME, selected, false, null, name);
			if (!network.equals(current)) {
				pad.send(PadEditPayload.Action.JOIN, selected, false, PadTarget.network(network), "");
				// The joined network starts open in the tree.
				openNetworks.add(network);
				openVersion++;
			}
			changing = false;
			rebuildWidgets();
		};

		PadInfo.NetworkView next = pad.info().network(network);
		// A confirmation is asked only when moving from one known network to another that is
		// visible. Joining with no current network, or a target not in view, applies at once.
		if (current != null && !network.equals(current) && next != null) {
			ask(Ui.text("pad.join.confirm",
					link.channel().get().coloredName(), next.ref().coloredName()),
				Ui.text("pad.join.button"), apply);
		} else {
			apply.run();
		}
	}

	/** Asks before taking the pad off its network, then returns to the first step. */
	private void askToLeave() {
		PadInfo.LinkView link = pad.info().link();
		ask(Ui.text("pad.leave.confirm",
				link.channel().<Component>map(ChannelRef::coloredName).orElseGet(PadScreen::noNetworkName)),
			Ui.text("pad.leave.button"),
			() -> {
				pad.send(PadEditPayload.Action.LEAVE, selected, false, null, "");
				changing = false;
				chosenNetwork = null;
				step = Step.NETWORK;
				rebuildWidgets();
			});
	}

	/**
	 * Which step is being made, as much as what it asks.
	 */
	private void drawSteps(GuiGraphics graphics) {
		boolean second = step == Step.NAME;
		drawStep(graphics, leftPos + SIDE_X, topPos + STEP_TITLE_Y,
			second ? "2" : "1", Ui.text(second ? "pad.setup.name" : "pad.setup.network"));
		Component count = Ui.text(second ? "pad.setup.step2" : "pad.setup.step1");
		graphics.drawString(font, count, leftPos + WIDTH - 6 - font.width(count),
			topPos + STEP_TITLE_Y + 1, Ui.MUTED, false);
		if (!second) return;

		// The chosen network, and a caption over the names already used in it.
		PadInfo.NetworkView network = chosenNetwork == null ? null : pad.info().network(chosenNetwork);
		int x = leftPos + SIDE_X, y = topPos + STEP_TOP + 2;
		if (network != null) {
			Ui.swatch(graphics, x, y, 8, network.ref().color(), Ui.BOX_EDGE, 1);
			ScrollList.scrollingText(graphics, font, Ui.text("pad.setup.on", network.ref().coloredName()),
				x + 9 + 3, y, x + STEP_WIDTH - CHANGE_WIDTH - 4, y + 9, Ui.TEXT);
			Component names = Ui.text("pad.setup.names_in", network.ref().coloredName());
			ScrollList.scrollingText(graphics, font, names, x, topPos + NAMES_Y - 10, x + STEP_WIDTH,
				topPos + NAMES_Y - 1, Ui.MUTED);
		}

		if (!pad.info().link().linked()) {
			graphics.drawString(font, Ui.text("pad.setup.group_hint"), x, topPos + STEP_BUTTONS_Y + 3, Ui.MUTED, false);
		}
	}

	private void drawStep(GuiGraphics graphics, int x, int y, String number, Component label) {
		graphics.fill(x, y, x + 9, y + 9, Ui.HIGHLIGHT);
		graphics.drawString(font, number, x + 2, y + 1, HIGHLIGHT_INK, false);
		graphics.drawString(font, label, x + 13, y + 1, Ui.TEXT, false);
	}

	/** One line in the network list: either a heading or a network under it. */
	private record Choice(@Nullable String heading, @Nullable PadInfo.NetworkView network) {}

	private final class NetworkChoices implements ScrollList.Rows {
		private List<Choice> shown = List.of();
		private @Nullable List<PadInfo.NetworkView> shownFor;
		private @Nullable String shownSearch;

		private List<Choice> choices() {
			// The list is cached by the identity of the networks list and by the search text. The
			// personal network is never offered as a choice.
			if (pad.info().networks() == shownFor && networkSearch.equals(shownSearch)) return shown;
			shownFor = pad.info().networks();
			shownSearch = networkSearch;

			List<Choice> choices = new ArrayList<>();
			for (String heading : NetworkToolScreen.HEADINGS) {
				List<PadInfo.NetworkView> matching = Fuzzy.filter(networkSearch, shownFor.stream()
					.filter(network -> network.section() != ChannelSection.PERSONAL
						&& network.section().headingKey().equals(heading))
					.toList(), network -> network.ref().name());
				if (matching.isEmpty()) continue;
				choices.add(new Choice(heading, null));
				matching.forEach(network -> choices.add(new Choice(null, network)));
			}
			return shown = choices;
		}

		@Override
		public int count() {
			return choices().size();
		}

		@Override
		public void render(GuiGraphics graphics, int index, int x, int y, int width, int mouseX, int mouseY) {
			Choice choice = choices().get(index);

			PadInfo.NetworkView network = choice.network;
			if (network == null) {
				graphics.drawString(font, Ui.text(choice.heading), x + 4, y + 11, Ui.MUTED, false);
				return;
			}

			if (network.ref().id().equals(chosenNetwork)) {
				Ui.picked(graphics, x, y, width, NETWORK_ROW);
				graphics.blitSprite(CableSideScreen.ALLOW, x + width - 12, y + 7, 9, 7);
			}

			Ui.swatch(graphics, x + 5, y + 6, 8, network.ref().color(), Ui.BOX_EDGE, 1);
			int textRight = x + width - 15;
			ScrollList.scrollingText(graphics, font, Component.literal(network.ref().name()),
				x + 5 + 8 + 4, y + 1, textRight, y + 10,
				network.canJoin() ? Ui.TEXT : Ui.MUTED);

			int count = network.pads().size();
			Component meta = !network.canJoin() ? Ui.text("pad.setup.locked")
				: count == 1 ? Ui.text("pad.setup.pad") : Ui.text("pad.setup.pads", count);
			ScrollList.scrollingText(graphics, font, meta, x + 5 + 8 + 4, y + 10, textRight, y + 19, Ui.MUTED);
		}

		@Override
		public void click(int index, int mouseX, int mouseY, int button) {
			PadInfo.NetworkView network = choices().get(index).network;
			// Only a left click on a network that can be joined picks it. Headings and locked
			// networks ignore clicks.
			if (button != 0 || network == null || !network.canJoin()) return;
			Ui.click();
			chosenNetwork = network.ref().id();
			openNetworks.add(chosenNetwork);
			openVersion++;
			goTo(Step.NAME);
		}

		@Override
		public List<Component> tooltip(int index, int mouseX, int mouseY) {
			PadInfo.NetworkView network = choices().get(index).network;
			if (network == null) return List.of();
			if (!network.canJoin()) {
				return List.of(network.ref().coloredName(),
					Ui.text("pad.join.locked.hint").withStyle(ChatFormatting.RED));
			}
			return List.of(network.ref().coloredName(), Ui.action(Ui.text("pad.setup.choose")));
		}
	}

	/** A name used in the chosen network, how many pads use it, and the machine of the first of them. */
	private record NameChoice(String name, int count, ResourceLocation host) {}

	/** The names already used in the chosen network, filtered by what is typed. */
	private final class NameChoices implements ScrollList.Rows {
		private List<NameChoice> shown = List.of();
		private @Nullable List<PadInfo.NetworkView> shownFor;
		private @Nullable String shownName;

		private List<NameChoice> names() {
			// This cache is keyed only on the networks list and the typed name, not on
			// chosenNetwork. Callers go through goTo and rebuildWidgets, which create a new
			// NameChoices.
			if (pad.info().networks() == shownFor && typedName.equals(shownName)) return shown;
			shownFor = pad.info().networks();
			shownName = typedName;

			PadInfo.NetworkView network = chosenNetwork == null ? null : pad.info().network(chosenNetwork);
			Map<String, NameChoice> names = new LinkedHashMap<>();
			for (PadInfo.PadView pad : network == null ? List.<PadInfo.PadView>of() : network.pads()) {
				if (pad.name().isEmpty()) continue;
				// Pads with no name are not offered. Duplicate names merge, keeping the first
				// pad's host and adding up the count.
				names.merge(pad.name(), new NameChoice(pad.name(), 1, pad.host()),
					(known, added) -> new NameChoice(known.name(), known.count() + 1, known.host()));
			}
			return shown = Fuzzy.filter(typedName, new ArrayList<>(names.values()), NameChoice::name);
		}

		@Override
		public int count() {
			return names().size();
		}

		@Override
		public void render(GuiGraphics graphics, int index, int x, int y, int width, int mouseX, int mouseY) {
			NameChoice name = names().get(index);

			// The name that matches what is typed is marked.
			boolean current = name.name().equals(Pad.cleanName(typedName));
			if (current) Ui.picked(graphics, x, y, width, 16);
			graphics.renderItem(ContentIcons.machine(name.host()), x + 2, y);
			Component count = Ui.text("pad.setup.group_count", name.count());
			graphics.drawString(font, count, x + width - 4 - font.width(count), y + 4, Ui.MUTED, false);
			ScrollList.scrollingText(graphics, font, Component.literal(name.name()),
				x + 21, y, x + width - 8 - font.width(count), y + 16, Ui.TEXT);
		}

		@Override
		public void click(int index, int mouseX, int mouseY, int button) {
			if (button != 0 || nameField == null) return;
			Ui.click();
			nameField.setValue(names().get(index).name());
		}

		@Override
		public List<Component> tooltip(int index, int mouseX, int mouseY) {
			NameChoice name = names().get(index);
			return List.of(Component.literal(name.name()),
				Ui.hint(Ui.text("pad.setup.group", name.count())),
				Ui.action(Ui.text("pad.setup.use_name")));
		}
	}

	// ----- Help -----

	@Override
	void openHelp() {
		finishTyping();
		Component noun = Ui.text("noun." + selected.key());
		List<HelpOverlay.Section> sections = new ArrayList<>();
		Component about;

		if (builtSetup) {
			boolean naming = step == Step.NAME;
			sections.add(section(naming ? "help.pad_setup_name" : "help.pad_setup_network"));
			if (naming) sections.add(section("help.pad_groups"));
			about = Ui.text(naming ? "pad.setup.name" : "pad.setup.network");
		} else {
			about = Ui.text("pad.row." + (receive ? "receive" : "send") + ".title", noun);

			// The route picker and the entry editor have their own help, apart from the section behind them.
			if (editor != null && editor.pickingRoute()) {
				sections.add(section("help.pad_route"));
			} else if (editor != null) {
				sections.add(section("help.entries", noun));
				sections.add(receive ? section("help.rules") : section("help.pad_entry_route"));
				if (entriesSlot()) sections.add(section("help.entry_slots"));
			} else {
				switch (section) {
					case TARGETS -> {
						sections.add(section(receive ? "help.pad_from" : "help.pad_to", noun));
						// Priorities only show in the To tree of a filterable resource.
						if (!receive && selected.filterable()) {
							sections.add(section("help.pad_priority"));
						}
						if (selected == Resource.ENERGY && !receive) {
							sections.add(section("help.pad_energy", amountText(Pad.LIMITS.capacity(selected))));
						}
						sections.add(section("help.pad_sides"));
						sections.add(section("help.pad_groups"));
					}
					case FILTER -> {
						if (receive) {
							sections.add(section("help.pad_receive", noun));
							sections.add(section("help.rules"));
							sections.add(section("help.pad_limits", amountText(Pad.LIMITS.capacity(selected))));
						} else {
							sections.add(section("help.pad_filter", noun));
						}
					}
					case SPEED -> {
						if (showsSpeedRows()) {
							if (selected != Resource.ENERGY) sections.add(section("help.pad_speed"));

							sections.add(section("help.pad_amount", amountText(Pad.LIMITS.capacity(selected))));
						}
						if (!receive && selected.filterable()) {
							sections.add(section("help.distribution"));
						}
						sections.add(section("help.schedule"));
					}
					case SLOTS -> {
						sections.add(section(receive ? "help.slots_receive" : "help.slots_pull"));
						sections.add(section("help.slots_typing"));
					}
				}
			}
		}
		help = new HelpOverlay(font, Ui.text("help.title", about), sections);
	}

}
