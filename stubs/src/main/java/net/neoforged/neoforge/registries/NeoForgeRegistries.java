// Stand-in for NeoForge's NeoForgeRegistries: only the members this mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

/** NeoForge's own registries, listed in BuiltInRegistries.REGISTRY like the game's. */
public final class NeoForgeRegistries {
    /**
     * Listed in BuiltInRegistries.REGISTRY when this class loads; NeoForge builds it with
     * RegistryBuilder and lists it in NewRegistryEvent.
     */
    public static final MappedRegistry<AttachmentType<?>> ATTACHMENT_TYPES = listed(new MappedRegistry<>(Keys.ATTACHMENT_TYPES));

    private NeoForgeRegistries() {
    }

    private static <R extends Registry<?>> R listed(R registry) {
        Registry.register(BuiltInRegistries.REGISTRY, registry.key().location(), registry);
        return registry;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }
}
