// Stand-in for Minecraft's ResourceManagerReloadListener: only the members this mod calls.
package net.minecraft.server.packs.resources;

/** A reload listener that does all its work in one call once resources are loaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) {
        onResourceManagerReload(manager);
    }
}
