// Stand-in for Minecraft's RecipeManager: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** Holds the recipes the host loaded, by id and by type (in load order). */
public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {
        this(null);
    }

    /**
     * The registries are ignored here; Minecraft keeps them to decode recipe files when it loads
     * them.
     */
    public RecipeManager(@Nullable HolderLookup.Provider registries) {
    }

    /** Replaces every recipe with the given ones. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byName.clear();
        recipes.forEach(this::addRecipe);
    }

    /** Stand-in: adds (or replaces by id) one recipe. */
    public void addRecipe(RecipeHolder<?> recipe) {
        byName.put(recipe.id(), recipe);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return getRecipeFor(type, input, level, (ResourceLocation) null);
    }

    /** The first recipe of the type matching the input, trying lastRecipe first. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
            Level level, @Nullable ResourceLocation lastRecipe) {
        if (input.isEmpty()) return Optional.empty();
        if (lastRecipe != null) {
            RecipeHolder<T> last = ofType(type, byName.get(lastRecipe));
            if (last != null && last.value().matches(input, level)) return Optional.of(last);
        }
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> list = new ArrayList<>();
        for (RecipeHolder<?> holder : byName.values()) {
            RecipeHolder<T> typed = ofType(type, holder);
            if (typed != null) list.add(typed);
        }
        return list;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static <T extends Recipe<?>> RecipeHolder<T> ofType(RecipeType<T> type, @Nullable RecipeHolder<?> holder) {
        return holder != null && holder.value().getType() == type ? (RecipeHolder<T>) holder : null;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    /** A lookup for one type that tries the recipe it found last time first. */
    public static <I extends RecipeInput, T extends Recipe<I>> CachedCheck<I, T> createCheck(RecipeType<T> type) {
        return new CachedCheck<>() {
            @Nullable
            private ResourceLocation lastRecipe;

            @Override
            public Optional<RecipeHolder<T>> getRecipeFor(I input, Level level) {
                Optional<RecipeHolder<T>> found = level.getRecipeManager().getRecipeFor(type, input, level, lastRecipe);
                found.ifPresent(holder -> lastRecipe = holder.id());
                return found;
            }
        };
    }

    public interface CachedCheck<I extends RecipeInput, T extends Recipe<I>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, Level level);
    }
}
