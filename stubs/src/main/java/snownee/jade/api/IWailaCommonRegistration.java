// Stand-in for Jade's IWailaCommonRegistration: only the members this mod calls.
package snownee.jade.api;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Where a plug-in registers the providers that write server data for block entities of a class. */
public interface IWailaCommonRegistration {
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> dataProvider, Class<? extends BlockEntity> blockEntityClass);
}
