// Stand-in for Minecraft's LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** The player this client plays; closing its menu tells the server player it speaks for. */
public class LocalPlayer extends Player {
    /** Stand-in: the server player at the other end of the loopback connection. */
    @Nullable
    public final ServerPlayer connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, @Nullable ServerPlayer connection) {
        super(level, connection == null ? net.minecraft.core.BlockPos.ZERO : connection.blockPosition(), 0.0F, profile);
        this.connection = connection;
    }

    /** Closes the open menu on both sides, as the close packet does, and the screen. */
    @Override
    public void closeContainer() {
        if (connection != null && connection.containerMenu.containerId == containerMenu.containerId) {
            connection.closeContainer();
        }
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
