// Stand-in for Mekanism's ChemicalBuilder: only the members this mod calls.
package mekanism.api.chemical;

import net.minecraft.resources.ResourceLocation;

/** The look of a chemical being made: its texture and tint. */
public class ChemicalBuilder {
    private ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("mekanism", "liquid/liquid");
    private int tint = 0xFFFFFF;

    protected ChemicalBuilder() {
    }

    public static ChemicalBuilder builder() {
        return new ChemicalBuilder();
    }

    public ResourceLocation getTexture() {
        return texture;
    }

    public int getTint() {
        return tint;
    }
}
