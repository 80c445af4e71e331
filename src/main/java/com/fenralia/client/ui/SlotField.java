package com.fenralia.client.ui;

import com.fenralia.cable.SlotSet;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link UiField} for a set of slot numbers, shown in {@link SlotSet#text()}'s canonical
 * form. With a synced supplier the field follows that set while not focused; without one it
 * only reports what is committed.
 *
 * <p>The border shows whether the text parses; on commit the text is rewritten normalized.
 */
public class SlotField extends UiField implements SyncedField {
	/** The longest text the field holds. */
	public static final int MAX_LENGTH = 200;

	@Nullable
	private final Supplier<SlotSet> synced;
	private final Consumer<SlotSet> onCommit;

	/** The set last shown, so the same synced set is not written into the box again. */
	@Nullable
	private SlotSet shown;

	public SlotField(Font font, int x, int y, int width, int height, @Nullable Supplier<SlotSet> synced, Consumer<SlotSet> onCommit, Supplier<List<Component>> tooltip) {
		super(font, x, y, width, height, tooltip);
		this.synced = synced;
		this.onCommit = onCommit;
		setMaxLength(MAX_LENGTH);
		setFilter(SlotField::typeable);
		// The border turns invalid whenever the text does not parse to a set.
		valid(() -> slots() != null);
		refresh();
	}

	/** What can be typed at all: digits, commas, dashes and spaces. */
	public static boolean typeable(String text) {
		return text.chars().allMatch(c -> (c >= '0' && c <= '9') || c == ',' || c == '-' || c == ' ');
	}

	@Nullable
	public SlotSet slots() {
		return SlotSet.parse(getValue());
	}

	@Override
	public void refresh() {
		// Without a supplier there is nothing to follow, and the box keeps whatever was last
		// committed.
		if (synced == null) {
			return;
		}
		SlotSet value = synced.get();
		// Never overwrites the box while the user is typing in it.
		if (!isFocused() && !value.equals(shown)) {
			shown = value;
			setValue(value.text());
		}
	}

	@Override
	public void commit() {
		SlotSet typed = slots();
		if (typed == null) {
			// Clearing shown makes refresh write the synced set back, throwing away the bad text.
			// Without a supplier, the bad text stays.
			shown = null;
			refresh();
			return;
		}
		// Rewrites the box in canonical form even when nothing is sent.
		setValue(typed.text());
		// Sends only a real change, so recommitting the synced value does not make a round trip.
		if (synced == null || !typed.equals(synced.get())) {
			onCommit.accept(typed);
		}
	}
}
