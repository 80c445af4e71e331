package com.fenralia.client.ui;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Numeric entry over a synced value that can move elsewhere: the shown text follows the synced
 * value unless the player is editing it.
 */
public class NumberField extends UiField implements SyncedField {
    private static final int MAX_DIGITS = 7;
    private static final int WAIT_TICKS = 20;

    private final IntSupplier synced;
    private final IntUnaryOperator limit;
    private final IntConsumer onCommit;
    /**
     * Integer.MIN_VALUE never equals a synced value in practice, so the next refresh always
     * rewrites the text.
     */
    private int shown = Integer.MIN_VALUE;
    private int waiting;

    public NumberField(Font font, int x, int y, int width, int height,
                        IntSupplier synced, IntUnaryOperator limit, IntConsumer onCommit, Supplier<List<Component>> tooltip) {
        super(font, x, y, width, height, tooltip);
        this.synced = synced;
        this.limit = limit;
        this.onCommit = onCommit;
        setMaxLength(MAX_DIGITS);
        setFilter(text -> text.chars().allMatch(Character::isDigit));
        refresh();
    }

    /** Allows a leading minus. */
    public NumberField signed() {
        setFilter(text -> text.matches("-?\\d*"));
        // Resetting shown makes the refresh below rewrite the text under the new filter.
        shown = Integer.MIN_VALUE;
        refresh();
        return this;
    }

    @Override
    public void refresh() {
        // Read before the focus check, though the value is only used when the field is not
        // focused.
        int value = synced.getAsInt();
        if (isFocused()) {
            return; // Never overwrite anything being typed.
        }
        if (value != shown) {
            shown = value;
            waiting = 0;
            setValue(String.valueOf(value));
        } else if (waiting > 0 && --waiting == 0 && !getValue().equals(String.valueOf(value))) {
            // The server did not take the change: put the server's value back, too.
            setValue(String.valueOf(value));
        }
    }

    /** Commits the typed text; an empty text or a lone minus falls back to the synced value. */
    @Override
    public void commit() {
        String text = getValue();
        if (text.isEmpty() || text.equals("-")) {
            // Forcing shown to the sentinel makes refresh put the synced value back even though it
            // did not change.
            shown = Integer.MIN_VALUE;
            refresh();
            return;
        }
        // With at most 7 characters the parse cannot overflow; limit clamps the value before it is
        // shown and sent.
        int value = limit.applyAsInt(Integer.parseInt(text));
        setValue(String.valueOf(value));
        // An unchanged value is not sent and starts no wait.
        if (value != synced.getAsInt()) {
            onCommit.accept(value);
            waiting = WAIT_TICKS;
        }
    }
}
