package com.fenralia.client;

import com.fenralia.cable.PlayerInventory.Slot;
import com.fenralia.client.ui.Format;
import com.fenralia.client.ui.Fuzzy;
import com.fenralia.client.ui.Ui;
import com.fenralia.wireless.Pad;
import com.fenralia.wireless.PadInfo.PadView;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Word-level helpers shared by both pad screens, kept together so "what does a pad call itself" has
 * one answer wherever it is written down.
 */
final class PadNames {

	/** The width of the content grid, in pixels. */
	static final int GRID_WIDTH = 184;

	/** Where a slot sits on the content grid, as x and y in pixels. */
	static int[] gridPlace(Slot slot) {
		// Slots are 18 pixels apart; the player grid starts 22 pixels in to leave a column for
		// armour and offhand.
		int n = slot.number();
		return switch (slot.zone()) {
			case HOTBAR -> new int[] {22 + n * 18, 58};
			// Nine to a row, so inventory slot 10 sits at x 22 + 1 * 18 = 40, y 18.
			case INVENTORY -> new int[] {22 + n % 9 * 18, n / 9 * 18};
			// Armour is listed from feet up and drawn from the head down, so number 3 sits at y 0
			// and number 0 at y 54.
			case ARMOR -> new int[] {0, (3 - n) * 18};
			case OFFHAND -> new int[] {0, 76};
			// Curios start below the hotbar, nine to a row, at y 90.
			case CURIOS -> new int[] {22 + n % 9 * 18, 90 + n / 9 * 18};
		};
	}

	/** How tall a content grid has to be to show {@code slots}, with the panel keeping at least its own height. */
	static int gridHeight(List<Slot> slots) {
		// 94 is the height of the vanilla layout: offhand at y 76 plus one 18-pixel slot.
		int height = 94;
		for (Slot slot : slots)
			height = Math.max(height, gridPlace(slot)[1] + 18);
		return height;
	}

	private PadNames() {}

	/** The trimmed search query. A lone {@code #} reads as an empty query. */
	static String query(String typed) {
		String query = typed.trim();
		// Without this, a bare "#" would turn into a substring search for nothing and match every
		// name.
		return query.equals("#") ? "" : query;
	}

	/**
	 * Whether a name matches a search: a query starting with {@code #} needs a plain, case-insensitive
	 * substring match, any other a fuzzy one.
	 */
	static boolean nameMatches(String query, String name) {
		return query.startsWith("#")
				? name.toLowerCase(Locale.ROOT).contains(query.substring(1).toLowerCase(Locale.ROOT))
				: Fuzzy.score(query, name) > 0;
	}

	/** Whether the query, with or without a leading {@code #}, is part of the pad's short id. */
	static boolean idMatches(String query, UUID id) {
		// A leading "#" is optional here, unlike in nameMatches, and an empty remainder matches no
		// pad.
		String typed = (query.startsWith("#") ? query.substring(1) : query).trim().toUpperCase(Locale.ROOT);
		// The short id's first character is dropped before matching, so the query is tested
		// against the rest only.
		return !typed.isEmpty() && Pad.shortId(id).substring(1).contains(typed);
	}

	/** A pad's name, or the fallback text when it has none. */
	static Component name(String name) {
		return name.isEmpty() ? Ui.muted(Ui.text("pad.unnamed")) : Component.literal(name);
	}

	/** What a pad's machine is called: a fixed label for a personal pad, the host block otherwise. */
	static Component machine(PadView pad) {
		return pad.personal() ? Ui.text("pad.personal.machine") : ContentIcons.machineName(pad.host());
	}

	/** What stands in a pad's picture: a head for a personal pad, the host block otherwise. */
	static ItemStack icon(PadView pad) {
		return pad.personal()
				? ContentIcons.head(pad.id(), pad.name())
				: ContentIcons.machine(pad.host());
	}

	/** A pad's coordinates, or words in their place when they are not shown. */
	static Component coords(PadView pad) {
		return pad.personal()
				? Ui.text("pad.personal.place")
				: pad.placeShown()
						? Component.literal(pad.pos().getX() + ", " + pad.pos().getY() + ", " + pad.pos().getZ())
						: Ui.text("pad.place_hidden");
	}

	/** {@link #coords}, with the dimension it is in alongside. */
	static Component place(PadView pad) {
		// Coordinates get a dimension only when shown; otherwise coords already gives the words in
		// their place.
		return pad.placeShown()
				? coords(pad).copy().append(" · " + Format.dimension(pad.dimension()))
				: coords(pad);
	}

	/** The hint that accompanies a pad's place, in whatever words fit what that place is. */
	static Component placeHint(PadView pad) {
		if (pad.personal())
			return Ui.hint(Ui.text("pad.personal.place.hint", pad.name()));
		Component machine = ContentIcons.machineName(pad.host());
		return Ui.hint(pad.placeShown()
				? Ui.text("tool.pads.place", machine, Format.dimension(pad.dimension()),
						pad.pos().getX(), pad.pos().getY(), pad.pos().getZ())
				: Ui.text("pad.place_hidden.hint", machine));
	}

	/** The name shown for a slot. */
	static Component slotName(Slot slot) {
		return slot.name();
	}
}
