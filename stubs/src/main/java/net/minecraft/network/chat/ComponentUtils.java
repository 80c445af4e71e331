// Stand-in for Minecraft's ComponentUtils: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

public class ComponentUtils {
    public static Component formatList(Collection<? extends Component> items, Component separator) {
        return formatList(items, separator, Function.identity());
    }

    /** The items' texts one after another, with the separator between them. */
    public static <T> MutableComponent formatList(Collection<? extends T> items, Component separator, Function<T, Component> toText) {
        // Wraps one item; Minecraft returns its copy.
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T item : items) {
            if (!first) out.append(separator);
            out.append(toText.apply(item));
            first = false;
        }
        return out;
    }
}
