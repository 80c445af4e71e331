/*
 * Lists three tower kinds, each serialized as its lowercased constant name.
 */
package com.fenralia.tower;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** The tower types. */
public enum TowerType implements StringRepresentable {
    ENERGY, COLLECTOR, INFERNAL;

    /**
     * Locale.ROOT turns INFERNAL into "infernal" no matter what the default locale is.
     */
    public String key() { return name().toLowerCase(Locale.ROOT); }

    @Override public String getSerializedName() { return key(); }
}
