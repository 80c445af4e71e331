// Stand-in for Minecraft's RegistryFriendlyByteBuf: only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;
import net.neoforged.neoforge.network.connection.ConnectionType;

/** A friendly buffer that also knows the registries, for values written by registry id. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    /** NeoForge: a buffer that also knows what the other side of the connection runs. */
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, ConnectionType connectionType) {
        // Drops connectionType; NeoForge's buffer keeps it.
        this(source, registryAccess);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
