// Stand-in for Minecraft's TypedDataComponent: only the members this mod calls.
package net.minecraft.core.component;

/** One component: its type and its value. */
public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
    @SuppressWarnings("unchecked")
    static <T> TypedDataComponent<T> createUnchecked(DataComponentType<T> type, Object value) {
        return new TypedDataComponent<>(type, (T) value);
    }

    @Override
    public String toString() { return type + "=>" + value; }
}
