// Stand-in for NeoForge SPI's IModInfo: only the members this mod calls.
package net.neoforged.neoforgespi.language;

/** A mod's metadata. */
public interface IModInfo {
    String getModId();

    String getDisplayName();
}
