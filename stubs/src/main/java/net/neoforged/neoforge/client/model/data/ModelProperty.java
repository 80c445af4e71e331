// Stand-in for NeoForge's ModelProperty: only the members this mod calls.
package net.neoforged.neoforge.client.model.data;

import java.util.function.Predicate;

/** A key of model data; values must pass its predicate. */
public class ModelProperty<T> implements Predicate<T> {
    private final Predicate<T> predicate;

    public ModelProperty() {
        this(value -> true);
    }

    public ModelProperty(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(T value) {
        return predicate.test(value);
    }
}
