// Stand-in for Jade's IBlockComponentProvider: only the members this mod calls.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.config.IPluginConfig;

/** Adds lines to the tooltip of a block being looked at (client side). */
public interface IBlockComponentProvider {
    ResourceLocation getUid();

    void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config);
}
