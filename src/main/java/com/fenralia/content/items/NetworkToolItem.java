/*
 * Item that opens the channel menu for the hand holding it when used. Its tooltip shows the
 * channel stored in the stack's SELECTED_CHANNEL component, or a no-channel line when that
 * component is absent.
 */
package com.fenralia.content.items;

import com.fenralia.content.ModDataComponents;
import com.fenralia.wireless.ChannelRef;
import com.fenralia.wireless.NetworkToolMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Remote control for channels. Use opens the channel menu; the tooltip shows the
 *  channel selected on the item. */
public class NetworkToolItem extends Item {
    public NetworkToolItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Only a ServerPlayer opens the menu, so the client call does nothing here. The hand is
        // passed so the menu knows which stack it edits.
        if (player instanceof ServerPlayer server) NetworkToolMenu.open(server, hand);
        // Both sides report success, and the stack is returned unchanged, because the use consumes
        // nothing.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // A missing component means no channel is selected. Otherwise the channel's coloredName is
        // inserted into the translated line.
        ChannelRef selected = stack.get(ModDataComponents.SELECTED_CHANNEL);
        tooltip.add(selected == null
                ? Component.translatable("item.fenralia.network_tool.tooltip.no_channel").withStyle(ChatFormatting.GRAY)
                : Component.translatable("item.fenralia.network_tool.tooltip.channel", selected.coloredName()).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.fenralia.network_tool.tooltip.open").withStyle(ChatFormatting.DARK_GRAY));
    }
}
