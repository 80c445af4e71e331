// Stand-in for NeoForge's ItemCapability: only the members this mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** A capability of item stacks, with providers registered per item. */
public final class ItemCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, ItemCapability<?, ?>> BY_NAME = new HashMap<>();

    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new IdentityHashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        ItemCapability<?, ?> known = BY_NAME.get(name);
        if (known != null) {
            if (known.typeClass() != typeClass || known.contextClass() != contextClass) {
                throw new IllegalArgumentException("Capability " + name + " already exists with other types");
            }
            return (ItemCapability<T, C>) known;
        }
        ItemCapability<T, C> created = new ItemCapability<>(name, typeClass, contextClass);
        BY_NAME.put(name, created);
        return created;
    }

    public static <T> ItemCapability<T, @Nullable Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, void.class);
    }

    @Nullable
    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        List<ICapabilityProvider<ItemStack, C, T>> forItem = providers.get(stack.getItem());
        if (forItem == null) return null;
        for (ICapabilityProvider<ItemStack, C, T> provider : forItem) {
            T found = provider.getCapability(stack, context);
            if (found != null) return found;
        }
        return null;
    }

    void addProvider(ICapabilityProvider<ItemStack, C, T> provider, Item item) {
        providers.computeIfAbsent(item, i -> new ArrayList<>()).add(provider);
    }
}
