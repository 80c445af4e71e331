// Stand-in for NeoForge's IPayloadContext: only the members this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload it got. */
public interface IPayloadContext {
    /** The receiving side's player: the server player on the server, the local player on the client. */
    Player player();

    /** Runs the task on the main thread; the loopback is on it already, so the task runs now. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    /** Sends a payload back to the side this one came from. */
    void reply(CustomPacketPayload payload);

    /** Whether this payload was sent to the client (received on the client side). */
    boolean isClientbound();
}
