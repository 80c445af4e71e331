// Stand-in for Minecraft's PreparableReloadListener: only the members this mod calls.
package net.minecraft.server.packs.resources;

/** Something told when resources are reloaded (the stand-in reloads in one step, on the calling thread). */
public interface PreparableReloadListener {
    void reload(ResourceManager manager);

    default String getName() {
        return getClass().getSimpleName();
    }
}
