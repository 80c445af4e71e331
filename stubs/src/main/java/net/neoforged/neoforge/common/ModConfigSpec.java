// Stand-in for NeoForge's ModConfigSpec: only the members this mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * A config's values with their defaults. Values read their default until the host loads the
 * spec (acceptConfig), then the loaded value, corrected into its range.
 */
public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    /**
     * The comments and translation keys gathered by the builder are dropped here; NeoForge's spec
     * keeps them and writes the comments into the config file.
     */
    private ModConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments,
            Map<String, String> translations) {
        this.values = values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Loads every value from the map (dotted path to value); missing or wrong-typed ones take their default. Null unloads. */
    @Override
    public void acceptConfig(@Nullable Map<String, Object> loadedValues) {
        // Values come from a flat map keyed by dotted path in this stub, whereas NeoForge's
        // acceptConfig takes a loaded config object.
        for (ConfigValue<?> value : values.values()) {
            value.load(loadedValues == null ? null : loadedValues.get(value.key()));
        }
        loaded = loadedValues != null;
    }

    /** Writes the current values out; the stand-in keeps nothing. */
    public void save() {
    }

    /** Every value by its dotted path. */
    public Map<String, ConfigValue<?>> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private final Map<String, String> translations = new LinkedHashMap<>();
        private @Nullable String comment;
        private @Nullable String translation;
        private @Nullable ModConfigSpec spec;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public Builder push(String name) {
            return push(List.of(name.split("\\.")));
        }

        public Builder push(List<String> names) {
            path.addAll(names);
            String key = String.join(".", path);
            take(key);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + path);
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(this, key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(this, key(name), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(this, key(name), defaultValue));
        }

        public ModConfigSpec build() {
            ModConfigSpec built = new ModConfigSpec(values, comments, translations);
            this.spec = built;
            return built;
        }

        private String key(String name) {
            if (path.isEmpty()) return name;
            return String.join(".", path) + "." + name;
        }

        private void take(String key) {
            if (comment != null) comments.put(key, comment);
            if (translation != null) translations.put(key, translation);
            comment = null;
            translation = null;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.containsKey(value.key())) throw new IllegalArgumentException("Duplicate config value: " + value.key());
            take(value.key());
            values.put(value.key(), value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Builder builder;
        private final String key;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private @Nullable T value;

        ConfigValue(Builder builder, String key, T defaultValue, Predicate<Object> validator) {
            this.builder = builder;
            this.key = key;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        String key() {
            return key;
        }

        /** The loaded or set value, or the default while none is. */
        @Override
        public T get() {
            // Before the spec is loaded this gives the default, whereas NeoForge's get throws an
            // IllegalStateException when no config is loaded.
            return value != null ? value : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }

        public void save() {
            // The spec's save does nothing in this stub; NeoForge's writes the values to the
            // config file.
            if (builder.spec != null) builder.spec.save();
        }

        /** Takes a loaded raw value, corrected; null or invalid gives the default. */
        void load(@Nullable Object raw) {
            value = raw == null ? null : correct(raw);
        }

        @SuppressWarnings("unchecked")
        @Nullable
        T correct(Object raw) {
            return validator.test(raw) ? (T) raw : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String key, boolean defaultValue) {
            super(builder, key, defaultValue, v -> v instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(Builder builder, String key, int defaultValue, int min, int max) {
            super(builder, key, defaultValue, v -> v instanceof Number);
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default of " + key + " is out of range");
            this.min = min;
            this.max = max;
        }

        public int getAsInt() {
            return get();
        }

        @Override
        public void set(Integer value) {
            super.set(Math.max(min, Math.min(max, value)));
        }

        @Override
        Integer correct(Object raw) {
            if (!(raw instanceof Number n)) return null;
            long v = n.longValue();
            return (int) Math.max(min, Math.min(max, v));
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(Builder builder, String key, E defaultValue) {
            super(builder, key, defaultValue, v -> true);
            this.type = defaultValue.getDeclaringClass();
        }

        /** Accepts the constant itself or its name (as a config file holds it). */
        @Override
        E correct(Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw instanceof String name) {
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(name)) return constant;
                }
            }
            return null;
        }
    }
}
