/*
 * Registers every network payload of the mod and lets payload handlers find the menu a packet
 * targets. Handlers call menu for plain requests and editing for packets that change something.
 * Both return null when the packet should be ignored, so a handler checks for null first.
 */
package com.fenralia.network;

import com.fenralia.cable.CablePullTimesPayload;
import com.fenralia.cable.CableSideEditPayload;
import com.fenralia.cable.CableSideEntryPayload;
import com.fenralia.cable.CableSideSyncPayload;
import com.fenralia.tower.TowerEditPayload;
import com.fenralia.tower.TowerEffectsPayload;
import com.fenralia.tower.TowerSyncPayload;
import com.fenralia.wireless.ChannelActionPayload;
import com.fenralia.wireless.ChannelListPayload;
import com.fenralia.wireless.NetworkSummaryPayload;
import com.fenralia.wireless.NetworkUsagePayload;
import com.fenralia.wireless.PadClickPayload;
import com.fenralia.wireless.PadEditPayload;
import com.fenralia.wireless.PadInfoPayload;
import com.fenralia.wireless.PadStatusPayload;
import com.fenralia.wireless.PersonalSlotsPayload;
import com.fenralia.wireless.ToolMessagePayload;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

public final class ModPayloads {
    private ModPayloads() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is handed this one registrar, so all of them share its version
        // string.
        PayloadRegistrar registrar = event.registrar("1");
        CableSideSyncPayload.register(registrar);
        CableSideEditPayload.register(registrar);
        CableSideEntryPayload.register(registrar);
        CablePullTimesPayload.register(registrar);
        ChannelListPayload.register(registrar);
        ChannelActionPayload.register(registrar);
        ToolMessagePayload.register(registrar);
        PadInfoPayload.register(registrar);
        PadStatusPayload.register(registrar);
        PadEditPayload.register(registrar);
        PadClickPayload.register(registrar);
        NetworkUsagePayload.register(registrar);
        PersonalSlotsPayload.register(registrar);
        NetworkSummaryPayload.register(registrar);
        TowerSyncPayload.register(registrar);
        TowerEditPayload.register(registrar);
        TowerEffectsPayload.register(registrar);
    }

    /**
     * The player's open menu if it has the given type and container id, or null to drop
     * the packet.
     */
    @Nullable
    public static <M extends AbstractContainerMenu> M menu(IPayloadContext context, Class<M> type, int containerId) {
        AbstractContainerMenu open = context.player().containerMenu;
        // isInstance is false for a null menu, so a player with nothing open gets null. Matching
        // the containerId as well drops packets aimed at a screen the player has since closed; for
        // example, a packet for id 3 arriving after the player opened id 4 returns null.
        return type.isInstance(open) && open.containerId == containerId ? type.cast(open) : null;
    }

    /**
     * {@link #menu} plus the checks for packets which change something: the menu is still
     * valid, the player is no spectator, and the player has edit budget left.
     */
    @Nullable
    public static <M extends AbstractContainerMenu> M editing(
            IPayloadContext context, Class<M> type, int containerId) {
        M menu = menu(context, type, containerId);
        Player player = context.player();
        // The && chain stops at the first failing check, and EditBudget.spend runs last. Stale
        // menus, invalid menus and spectators are therefore turned away without costing budget.
        // Each call that reaches spend uses one of a player's 40 edits per tick, so the 41st edit
        // in the same tick returns null.
        return menu != null
                && menu.stillValid(player)
                && !player.isSpectator()
                && EditBudget.spend(player)
                ? menu
                : null;
    }
}
