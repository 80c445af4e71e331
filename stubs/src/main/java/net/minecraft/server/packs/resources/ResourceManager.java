// Stand-in for Minecraft's ResourceManager: only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Set;

/** The loaded resource packs; the stand-in has none, so it offers no namespaces. */
public interface ResourceManager {
    Set<String> getNamespaces();

    ResourceManager EMPTY = Set::of;
}
