// Stand-in for Mojang's DataFixerUpper Unit: only the members this mod calls.
package com.mojang.datafixers.util;

/** The single value of a type that carries nothing. */
public enum Unit {
    INSTANCE
}
