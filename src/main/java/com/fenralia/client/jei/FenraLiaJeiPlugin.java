/*
 * Connects the cable side screens to JEI, the recipe viewer, so that it keeps its overlay clear of
 * each screen's extra areas and lets ingredients be dragged from its list onto the screen. Both
 * registered screen classes go through one generic helper. The helper's bound proves that
 * PadScreen is a CableSideScreen. At drag time, each screen is asked whether it accepts the
 * ingredient and, if so, for the drop areas that become JEI targets.
 */
package com.fenralia.client.jei;

import com.fenralia.FenraLia;
import com.fenralia.cable.ListEntry;
import com.fenralia.client.CableSideScreen;
import com.fenralia.client.PadScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public class FenraLiaJeiPlugin implements IModPlugin {
    private static final ResourceLocation ID = FenraLia.id("jei");

    @Override
    public ResourceLocation getPluginUid() {
        return ID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        register(registration, CableSideScreen.class);
        register(registration, PadScreen.class);
    }

    /**
     * S is bounded by CableSideScreen so that the same extraAreas, entryFor, dataFor, dropAreas
     * and drop calls work for every registered screen.
     */
    private static <S extends CableSideScreen> void register(IGuiHandlerRegistration registration, Class<S> screenClass) {
        registration.addGuiContainerHandler(screenClass, new IGuiContainerHandler<S>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(S screen) {
                // JEI keeps its own panels out of these rectangles.
                return screen.extraAreas();
            }
        });
        registration.addGhostIngredientHandler(screenClass, new IGhostIngredientHandler<S>() {
            @Override
            public <I> List<Target<I>> getTargetsTyped(S screen, ITypedIngredient<I> ingredient, boolean doStart) {
                ListEntry entry = screen.entryFor(ingredient.getIngredient());
                // An ingredient the screen cannot turn into an entry gets no targets, so JEI shows
                // no drop zone for it.
                if (entry == null) {
                    return List.of();
                }
                // The data is worked out once, when JEI asks for targets, and every target shares
                // it.
                CompoundTag data = screen.dataFor(ingredient.getIngredient());
                return screen.dropAreas().stream().<Target<I>>map(area -> new Target<>() {
                    @Override
                    public Rect2i getArea() {
                        return area;
                    }

                    @Override
                    public void accept(I dropped) {
                        // The dropped value is ignored: the entry and data captured when the
                        // targets were built are what reach the screen.
                        screen.drop(entry, data);
                    }
                }).toList();
            }

            @Override
            public void onComplete() {}
        });
    }
}
