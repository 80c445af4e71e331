// Stand-in for Jade's IServerDataProvider: only the members this mod calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Writes what the server knows about the looked-at thing into the data sent to the client. */
public interface IServerDataProvider<T> {
    ResourceLocation getUid();

    void appendServerData(CompoundTag data, T accessor);
}
