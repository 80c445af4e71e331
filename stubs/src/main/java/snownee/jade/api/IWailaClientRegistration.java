// Stand-in for Jade's IWailaClientRegistration: only the members this mod calls.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

/** Where a plug-in registers the tooltip components for blocks of a class. */
public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
