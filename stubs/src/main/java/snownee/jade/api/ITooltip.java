// Stand-in for Jade's ITooltip: only the members this mod calls.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** The lines of a Jade tooltip, in the order they were added. */
public class ITooltip {
    private final List<Component> lines = new ArrayList<>();

    public void add(Component line) {
        lines.add(line);
    }

    /** Stand-in helper: the lines added so far. */
    public List<Component> lines() {
        return List.copyOf(lines);
    }
}
