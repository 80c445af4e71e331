// Stand-in for Minecraft's ClientChunkCache: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

/** The chunks the client was sent (the host mirrors the server's chunks into it). */
public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) {
        super(level);
    }
}
