package com.fenralia.cable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.util.StringRepresentable;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Cable kinds and the resource transfers each of them carries.
 */
public enum CableType implements StringRepresentable {
    /**
     * Each constant lists the transfers it carries; null entries from missing optional mods are
     * dropped in the constructor.
     */
    ITEM(new ItemTransfer()),
    FLUID(FluidTransfer.liquids()),
    /**
     * Without Mekanism the gas cable carries only the gas fluid transfer.
     */
    GAS(FluidTransfer.gases(), mekanismChemicals()),
    UNIVERSAL(new ItemTransfer(), FluidTransfer.liquids(),
              FluidTransfer.gases(), new EnergyTransfer(), mekanismChemicals());

    /** Every resource interface this line can move; unavailable ones are left out. */
    private final List<ResourceTransfer<?>> transfers;
    /** The distinct resources this line transports, in natural order. */
    private final List<Resource> resources;

    CableType(@Nullable ResourceTransfer<?>... transfers) {
        // Null transfers are filtered out so callers never see an unavailable interface.
        this.transfers = Arrays.stream(transfers).filter(Objects::nonNull).toList();
        // Several transfers can share a resource, so resources are deduplicated and sorted by enum
        // order, which fixes the tab order.
        this.resources = this.transfers.stream().map(ResourceTransfer::resource)
                .distinct().sorted(Comparator.naturalOrder()).toList();
    }

    public List<ResourceTransfer<?>> transfers() {
        return transfers;
    }

    /** Which {@link Resource}s this line transports. */
    public List<Resource> resources() {
        return resources;
    }

    /** Whether this line transports the resource. */
    public boolean carries(Resource resource) {
        return resources.contains(resource);
    }

    /** Whether wires of the two lines may connect: they transport a resource in common. */
    public boolean linksTo(CableType other) {
        // Two lines link when any resource is shared, so universal links to every other type.
        return resources.stream().anyMatch(other::carries);
    }

    @Override
    public String getSerializedName() {
        // Lower-case names are the serialized form, used for example in block state values.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether Mekanism is loaded. */
    public static boolean hasMekanism() {
        return ModList.get().isLoaded("mekanism");
    }

    @Nullable
    private static ResourceTransfer<?> mekanismChemicals() {
        // Null here means the Mekanism transfer is absent from every line when the mod is not
        // loaded.
        return hasMekanism() ? new MekanismChemicalTransfer() : null;
    }
}
