// Stand-in for NeoForge's NetworkRegistry: only the members this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The payload table (type id to codec, handlers per direction, version) and the loopback
 * connection: a sent payload is encoded with its codec, decoded again, and handed to the
 * receiving side's handler.
 */
public final class NetworkRegistry {
    /** One registered payload type; a null handler means that direction is not allowed. */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> clientHandler,
            @Nullable IPayloadHandler<T> serverHandler, String version, boolean optional) {
    }

    /** The host's side of the loopback: who is on the other end. */
    public interface Loopback {
        /** The client-side player receiving what is sent to this server player, or null when no client plays it. */
        @Nullable
        Player clientPlayerFor(ServerPlayer player);

        /** The server player the local client speaks for, or null when no client is connected. */
        @Nullable
        ServerPlayer localServerPlayer();

        /** The registries the client side decodes with. */
        RegistryAccess clientRegistryAccess();
    }

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new LinkedHashMap<>();
    private static @Nullable Loopback loopback;

    private NetworkRegistry() {
    }

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> clientHandler,
            @Nullable IPayloadHandler<T> serverHandler, String version, boolean optional) {
        if (ENTRIES.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered");
        ENTRIES.put(type.id(), new Entry<>(type, codec, clientHandler, serverHandler, version, optional));
    }

    public static synchronized Map<ResourceLocation, Entry<?>> entries() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(ENTRIES));
    }

    @Nullable
    public static synchronized Entry<?> entry(ResourceLocation id) {
        return ENTRIES.get(id);
    }

    /** Host: forgets every registration (before registering again). */
    public static synchronized void clear() {
        ENTRIES.clear();
    }

    /** Host: connects the loopback's two ends. */
    public static void setLoopback(@Nullable Loopback connection) {
        loopback = connection;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Entry<T> entryFor(T payload, boolean toClient) {
        Entry<?> entry = entry(payload.type().id());
        if (entry == null) {
            throw new UnsupportedOperationException("Attempted to send payload " + payload.type().id() + " which is not registered");
        }
        if ((toClient ? entry.clientHandler() : entry.serverHandler()) == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toClient ? "to the client" : "to the server"));
        }
        return (Entry<T>) entry;
    }

    /** Encodes and decodes the payload through its codec, as the connection does. */
    private static <T extends CustomPacketPayload> T roundTrip(Entry<T> entry, T payload, RegistryAccess from, RegistryAccess to) {
        ByteBuf raw = Unpooled.buffer();
        try {
            entry.codec().encode(new RegistryFriendlyByteBuf(raw, from), payload);
            T decoded = entry.codec().decode(new RegistryFriendlyByteBuf(raw, to));
            if (raw.isReadable()) {
                throw new IllegalStateException("Payload " + entry.type().id() + " left " + raw.readableBytes() + " bytes unread");
            }
            return decoded;
        } finally {
            raw.release();
        }
    }

    /** Server to client: decoded and handled by the client side of this player, if a client plays it. */
    public static <T extends CustomPacketPayload> void sendToClient(ServerPlayer player, T payload) {
        Entry<T> entry = entryFor(payload, true);
        Player receiver = loopback == null ? null : loopback.clientPlayerFor(player);
        RegistryAccess to = loopback == null ? player.registryAccess() : loopback.clientRegistryAccess();
        T decoded = roundTrip(entry, payload, player.registryAccess(), to);
        if (receiver == null) return;
        deliver(() -> entry.clientHandler().handle(decoded, new Context(receiver, true, player)));
    }

    /** Client to server: decoded and handled for the server player the local client speaks for. */
    public static <T extends CustomPacketPayload> void sendToServer(T payload) {
        Entry<T> entry = entryFor(payload, false);
        ServerPlayer player = loopback == null ? null : loopback.localServerPlayer();
        if (player == null) throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: no connection");
        T decoded = roundTrip(entry, payload, loopback.clientRegistryAccess(), player.registryAccess());
        deliver(() -> entry.serverHandler().handle(decoded, new Context(player, false, player)));
    }

    private static void deliver(Runnable handling) {
        // The handler runs at once on the sending thread, inside the send call; NeoForge instead
        // handles a received payload later, by default on the receiving side's main thread.
        handling.run();
    }

    private record Context(Player player, boolean isClientbound, ServerPlayer serverPlayer) implements IPayloadContext {
    }
}
