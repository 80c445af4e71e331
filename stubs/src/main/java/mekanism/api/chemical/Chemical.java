// Stand-in for Mekanism's Chemical: only the members this mod calls.
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A kind of chemical (a gas, slurry ...), known by its id in Mekanism's chemical registry. */
public class Chemical {
    private final ResourceLocation icon;
    private final int tint;

    public Chemical(ChemicalBuilder builder) {
        this.icon = builder.getTexture();
        this.tint = builder.getTint();
    }

    public ResourceLocation getIcon() {
        return icon;
    }

    public int getTint() {
        return tint;
    }

    public boolean isEmptyType() {
        return this == MekanismAPI.EMPTY_CHEMICAL;
    }

    public ResourceLocation getRegistryName() {
        return MekanismAPI.CHEMICAL_REGISTRY.getKey(this);
    }

    public String getTranslationKey() {
        ResourceLocation id = getRegistryName();
        return id == null ? "chemical.unregistered" : id.toLanguageKey("chemical");
    }

    public Component getTextComponent() {
        return Component.translatable(getTranslationKey());
    }

    @Override
    public String toString() {
        return "Chemical[" + getRegistryName() + "]";
    }
}
