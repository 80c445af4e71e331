// Stand-in for Minecraft's RegistrationInfo: only the members this mod calls.
package net.minecraft.core;

/** Where a registry entry came from; the stand-in only has built-in entries. */
public record RegistrationInfo() {
    /**
     * Holds no pack info or lifecycle here, unlike Minecraft's record, which carries both.
     */
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo();
}
