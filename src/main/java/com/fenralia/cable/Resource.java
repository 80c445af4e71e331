package com.fenralia.cable;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

/** The kinds of content a cable moves. */
public enum Resource {
    ITEMS(1),
    /**
     * Fluids and gases step in 50 mB and energy in 50 FE/t; items step one at a time.
     */
    FLUIDS(50),
    GASES(50),
    ENERGY(50);

    private final int step;

    Resource(int step) {
        this.step = step;
    }

    /** The amount step of this resource. */
    public int step() {
        return step;
    }

    /** Whether a bit may filter what it carries, false for energy. */
    public boolean filterable() {
        return this != ENERGY;
    }

    /** Whether amounts are millibuckets, as fluids and gases are. */
    public boolean measuredInMillibuckets() {
        return this == FLUIDS || this == GASES;
    }

    /** The lower-case name of this resource, used as its stored key. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The resource named by a stored key, null when no known resource has it. */
    @Nullable
    public static Resource byKey(String key) {
        for (Resource resource : values()) {
            if (resource.key().equals(key)) {
                return resource;
            }
        }
        return null;
    }

    /** The translation key of this resource's tab. */
    public String tabKey() {
        return "gui.fenralia.tab." + key();
    }

    /** The translation key of this resource's unit. */
    public String unitKey() {
        return "gui.fenralia.unit." + switch (this) {
            case ITEMS -> "items";
            case FLUIDS, GASES -> "mb";
            case ENERGY -> "fe_per_tick";
        };
    }

    /** Whether this resource moves the content kind. */
    public boolean accepts(ContentId content) {
        if (!content.exists()) {
            return false;
        }

        return switch (this) {
            case ITEMS -> content.kind() == ContentId.Kind.ITEM;
            case FLUIDS -> content.kind() == ContentId.Kind.FLUID
                    && content.elements().stream().anyMatch(fluid -> !FluidTransfer.isGas(fluidStack(fluid)));
            // GASES takes any Mekanism chemical, and also any fluid id or tag that holds at least
            // one gas.
            case GASES -> content.kind() == ContentId.Kind.CHEMICAL
                    || content.kind() == ContentId.Kind.FLUID
                    && content.elements().stream().anyMatch(fluid -> FluidTransfer.isGas(fluidStack(fluid)));
            case ENERGY -> false;
        };
    }

    /** A bucket of the fluid, for probing whether it counts as gas. */
    private static FluidStack fluidStack(ContentId fluid) {
        // The gas test is probed on a 1000 mB stack of the registered fluid; the amount serves
        // only as a probe.
        return new FluidStack(BuiltInRegistries.FLUID.get(fluid.id()), FluidType.BUCKET_VOLUME);
    }

    /** A content of this resource named by a filter entry, null when it has none. */
    @Nullable
    public ContentId parse(String text) {
        String trimmed = text.trim();
        boolean tag = trimmed.startsWith("#");
        ResourceLocation id = ResourceLocation.tryParse(tag ? trimmed.substring(1) : trimmed);
        // A lone "#" or blank text yields null, even if tryParse returns an id for it.
        if (id == null || trimmed.isEmpty()) {
            return null;
        }
        List<ContentId.Kind> kinds = switch (this) {
            case ITEMS -> List.of(ContentId.Kind.ITEM);
            case FLUIDS -> List.of(ContentId.Kind.FLUID);
            // Gases try the chemical reading first, so a name that is valid as both a chemical and
            // a gas fluid resolves to the chemical.
            case GASES -> List.of(ContentId.Kind.CHEMICAL, ContentId.Kind.FLUID);
            case ENERGY -> List.<ContentId.Kind>of();
        };
        // The first kind that exists and is accepted wins; ENERGY has no kinds and always yields
        // null.
        return kinds.stream().map(kind -> new ContentId(kind, id, tag)).filter(this::accepts).findFirst().orElse(null);
    }

    /**
     * The thing a cursor stack moves through this resource: an item, the
     * carried fluid of a container, or, for gases, a fluid gas first and a
     * Mekanism chemical stack otherwise; null when the stack has none.
     */
    @Nullable
    public ContentId contentOf(ItemStack carried) {
        if (carried.isEmpty()) {
            return null;
        }
        // The contained fluid is looked up once and shared by both the fluid and gas branches.
        Optional<FluidStack> fluid = FluidUtil.getFluidContained(carried);
        return switch (this) {
            case ITEMS -> ContentId.item(carried);
            case FLUIDS -> fluid.filter(stack -> !FluidTransfer.isGas(stack))
                    .map(ContentId::fluid)
                    .orElse(null);
            case GASES -> fluid.filter(FluidTransfer::isGas)
                    .map(ContentId::fluid)
                    .orElseGet(() -> CableType.hasMekanism() ? MekanismChemicalTransfer.chemicalIn(carried) : null);
            case ENERGY -> null;
        };
    }
}
