// Stand-in for NeoForge's TagsUpdatedEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderLookup;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when tags were (re)loaded on the server or received by the client. */
public class TagsUpdatedEvent extends Event {
    private final UpdateCause updateCause;

    /**
     * Ignores registryAccess and isIntegratedServer; NeoForge keeps both.
     */
    public TagsUpdatedEvent(HolderLookup.Provider registryAccess, boolean fromClientPacket, boolean isIntegratedServer) {
        this.updateCause = fromClientPacket ? UpdateCause.CLIENT_PACKET_RECEIVED : UpdateCause.SERVER_DATA_LOAD;
    }

    public UpdateCause getUpdateCause() {
        return updateCause;
    }

    public enum UpdateCause {
        SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED
    }
}
