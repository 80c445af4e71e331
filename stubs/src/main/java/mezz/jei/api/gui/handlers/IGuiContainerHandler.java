// Stand-in for JEI's IGuiContainerHandler: only the members this mod calls.
package mezz.jei.api.gui.handlers;

import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

/** Tells JEI about a container screen, e.g. the areas it draws outside its main box. */
public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    default List<Rect2i> getGuiExtraAreas(T containerScreen) {
        return List.of();
    }
}
