// Stand-in for NeoForge's Tags: only the members this mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

/** The common ("c") tags; their contents come from data files the host loads. */
public final class Tags {
    private Tags() {
    }

    /** The translation key of a tag's name: "tag.<registry>.<namespace>.<path with dots>". */
    public static String getTagTranslationKey(TagKey<?> tagKey) {
        ResourceLocation registry = tagKey.registry().location();
        String registryKey = registry.getNamespace().equals("minecraft") ? registry.getPath()
                : registry.getNamespace() + "." + registry.getPath();
        return "tag." + registryKey.replace('/', '.') + "." + tagKey.location().getNamespace() + "."
                + tagKey.location().getPath().replace('/', '.');
    }

    public static final class Fluids {
        public static final TagKey<Fluid> GASEOUS = tag("gaseous");

        private Fluids() {
        }

        private static TagKey<Fluid> tag(String name) {
            return TagKey.create(Registries.FLUID, ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }
}
