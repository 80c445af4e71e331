// Stand-in for Minecraft's ServerboundPlayerActionPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

/** A player's digging or item action; only its action kinds are used. */
public final class ServerboundPlayerActionPacket {
    private ServerboundPlayerActionPacket() {
    }

    public enum Action {
        START_DESTROY_BLOCK,
        ABORT_DESTROY_BLOCK,
        STOP_DESTROY_BLOCK,
        DROP_ALL_ITEMS,
        DROP_ITEM,
        RELEASE_USE_ITEM,
        SWAP_ITEM_WITH_OFFHAND
    }
}
