// Stand-in for Minecraft's ClientPacketListener: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;

import org.jetbrains.annotations.Nullable;

/** The client's connection: its registries and the tab list (filled by the host). */
public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    /** Stand-in: a player joined the tab list. */
    public void addPlayer(PlayerInfo info) {
        players.put(info.getProfile().getId(), info);
    }
}
