// Stand-in for NeoForge's CapabilityHooks: only the members this mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;

/** NeoForge's providers for vanilla things; the host calls this while posting RegisterCapabilitiesEvent. */
public final class CapabilityHooks {
    private CapabilityHooks() {
    }

    /** Buckets (filled ones and the empty one, where registered) as fluid containers. */
    public static void registerVanillaProviders(RegisterCapabilitiesEvent event) {
        List<Item> buckets = new ArrayList<>(FluidBucketWrapper.bucketFluids().keySet());
        Item empty = FluidBucketWrapper.emptyBucket();
        if (empty != Items.AIR) buckets.add(empty);
        if (!buckets.isEmpty()) {
            event.registerItem(Capabilities.FluidHandler.ITEM, (stack, context) -> new FluidBucketWrapper(stack),
                    buckets.toArray(Item[]::new));
        }
    }
}
