// Stand-in for Minecraft's DamageSources: only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;

/** The level's common damage sources. */
public class DamageSources {
    private final DamageSource inFire = new DamageSource("inFire");

    /**
     * Ignores registries; Minecraft's looks up damage types.
     */
    public DamageSources(RegistryAccess registries) {
    }

    public DamageSource inFire() {
        return inFire;
    }
}
