// Stand-in for Mojang's DataFixerUpper Lifecycle: only the members this mod calls.
package com.mojang.serialization;

/** How settled a registry or codec result is; carried along, never checked. */
public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("Experimental");
    private final String name;

    private Lifecycle(String name) {
        this.name = name;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    public static Lifecycle experimental() {
        return EXPERIMENTAL;
    }

    public Lifecycle add(Lifecycle other) {
        return this == EXPERIMENTAL || other == EXPERIMENTAL ? EXPERIMENTAL : STABLE;
    }

    @Override
    public String toString() {
        return name;
    }
}
