// Stand-in for Mekanism's MekanismAPI: only the members this mod calls.
package mekanism.api;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalBuilder;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Mekanism's chemical registry: the empty chemical, and the chemicals Mekanism registers when the host loads it. */
public final class MekanismAPI {
    public static final String MEKANISM_MODID = "mekanism";
    public static final ResourceLocation EMPTY_CHEMICAL_NAME = ResourceLocation.fromNamespaceAndPath(MEKANISM_MODID, "empty");
    public static final ResourceKey<Registry<Chemical>> CHEMICAL_REGISTRY_NAME =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(MEKANISM_MODID, "chemical"));
    public static final ResourceKey<Chemical> EMPTY_CHEMICAL_KEY = ResourceKey.create(CHEMICAL_REGISTRY_NAME, EMPTY_CHEMICAL_NAME);
    /** Unknown ids read as the empty chemical. */
    public static final Registry<Chemical> CHEMICAL_REGISTRY =
            new DefaultedMappedRegistry<>(EMPTY_CHEMICAL_NAME.toString(), CHEMICAL_REGISTRY_NAME);
    public static final Chemical EMPTY_CHEMICAL =
            Registry.register(CHEMICAL_REGISTRY, EMPTY_CHEMICAL_NAME, new Chemical(ChemicalBuilder.builder()));

    static {
        // Listed among the game's registries, so its RegisterEvent is posted and its tags are loaded.
        Registry.register(BuiltInRegistries.REGISTRY, CHEMICAL_REGISTRY_NAME.location(), CHEMICAL_REGISTRY);
    }

    private MekanismAPI() {
    }
}
