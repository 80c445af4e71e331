// Stand-in for JEI's IGhostIngredientHandler: only the members this mod calls.
package mezz.jei.api.gui.handlers;

import java.util.List;
import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;

/** Lets an ingredient dragged out of JEI be dropped onto areas of a screen. */
public interface IGhostIngredientHandler<T extends Screen> {
    <I> List<Target<I>> getTargetsTyped(T gui, ITypedIngredient<I> ingredient, boolean doStart);

    /** Called when the drag ends, dropped or not. */
    void onComplete();

    /** One area that takes a dropped ingredient. */
    interface Target<I> {
        Rect2i getArea();

        void accept(I ingredient);
    }
}
