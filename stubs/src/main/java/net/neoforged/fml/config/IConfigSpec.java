// Stand-in for FML's IConfigSpec: only the members this mod calls.
package net.neoforged.fml.config;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** A config's shape; the host loads it from a map of dotted paths to values, or unloads it with null. */
public interface IConfigSpec {
    boolean isEmpty();

    void acceptConfig(@Nullable Map<String, Object> values);
}
