// Stand-in for the Curios mod as the host loads it: the slot types its data names, and each player's curios inventory.
package top.theillusivec4.curios.common;

import java.util.Map;
import java.util.TreeMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;

/** Curios' part: a curios inventory kept on each player, with the slot types of the data files. */
public final class CuriosStandIn {
    /** Slot type id to its number of slots, from data/&lt;namespace&gt;/curios/slots/&lt;id&gt;.json. */
    private static Map<String, Integer> slotTypes = Map.of();

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, CuriosApi.MODID);
    /** A player's curios, made with the slot types known when the player is first asked for them. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CuriosInventory>> INVENTORY =
            ATTACHMENT_TYPES.register("inventory", () -> AttachmentType.builder(() -> new CuriosInventory(slotTypes)).build());

    private CuriosStandIn() {
    }

    /** Loads the mod as the game does: listed as loaded, its attachment on the mod bus. */
    public static void load(IEventBus modBus) {
        ModList.get().addContainer(new ModContainer(CuriosApi.MODID, modBus));
        ATTACHMENT_TYPES.register(modBus);
    }

    /** The data load hands over the slot type files: id to size. */
    public static void slotTypes(Map<String, Integer> sizes) {
        slotTypes = new TreeMap<>(sizes);
    }
}
