// Stand-in for NeoForge's IPayloadContext: only the members this mod calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload it got. */
public interface IPayloadContext {
    /** The receiving side's player: the server player on the server, the local player on the client. */
    Player player();
}
