// Stand-in for Curios' CuriosApi: only the members this mod calls.
package top.theillusivec4.curios.api;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosStandIn;

/** Curios' entry points. Players wear curios (the host loads Curios' stand-in); other entities do not. */
public final class CuriosApi {
    public static final String MODID = "curios";

    private CuriosApi() {
    }

    /** The entity's curios inventory, kept on it: a player's, or none. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return entity instanceof Player ? Optional.of(entity.getData(CuriosStandIn.INVENTORY.get())) : Optional.empty();
    }

    /** The item's curio behaviour; none, since no item here registers one. */
    public static Optional<ICurio> getCurio(ItemStack stack) {
        // This is always empty here, while Curios returns the curio behaviour an item provides.
        return Optional.empty();
    }

    /** Whether the item may go in the slot: it is tagged for that slot type, or for any curio slot. */
    public static boolean isStackValid(SlotContext context, ItemStack stack) {
        return stack.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(MODID, context.identifier())))
                || stack.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath(MODID, "curio")));
    }
}
