// Stand-in for JEI's ITypedIngredient: only the members this mod calls.
package mezz.jei.api.ingredients;

/** An ingredient JEI shows (an item stack, a fluid stack ...). */
public interface ITypedIngredient<T> {
    T getIngredient();
}
