/*
 * Turns the held stack into a pad on the clicked block face. onItemUseFirst first checks
 * permission and hosting and refuses a block that already has a pad. Then, on the server only, it
 * reads the stack's PadConfig, resolves the linked channel through ChannelData and decides whether
 * the placer may keep that link. It installs the pad through PadStore with the rewritten config,
 * plays a sound and consumes one item. The tooltip reads the same PadConfig component to show the
 * pad's name and whether it is linked.
 */
package com.fenralia.content.items;

import com.fenralia.content.ModDataComponents;
import com.fenralia.wireless.Channel;
import com.fenralia.wireless.ChannelData;
import com.fenralia.wireless.ChannelPermission;
import com.fenralia.wireless.PadConfig;
import com.fenralia.wireless.PadLink;
import com.fenralia.wireless.PadPos;
import com.fenralia.wireless.PadStore;
import com.fenralia.wireless.Pads;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Placed on block faces. Placing it creates a pad on the clicked face carrying the
 *  item's name, network link and settings. */
public class NetworkPadItem extends Item {
    public NetworkPadItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        PadPos at = new PadPos(context.getClickedPos(), context.getClickedFace());
        // Because && binds tighter than ||, the permission test runs only when there is a player,
        // while canHost is checked in every case. Either failure returns PASS, so the click falls
        // through to normal handling.
        if (player != null && !player.mayUseItemAt(at.pos(), at.face(), stack) || !Pads.canHost(level, at)) return InteractionResult.PASS;
        // The lookup takes only the block position and not the face, and an existing pad there
        // stops placement with a message.
        if (Pads.padOn(level, at.pos()) != null) {
            tell(level, player, Component.translatable("message.fenralia.pad.occupied"));
            return InteractionResult.FAIL;
        }
        // The client skips all of this and only reports success, while the server does the
        // install.
        if (!level.isClientSide) {
            // A stack without the PAD_CONFIG component is placed with PadConfig.EMPTY.
            PadConfig config = stack.getOrDefault(ModDataComponents.PAD_CONFIG, PadConfig.EMPTY);
            // The result is null both when the stack has no link and when ChannelData no longer
            // holds the linked channel. The two cases get different messages below.
            Channel network = config.link().map(PadLink::channel)
                    .map(ChannelData.get(level.getServer())::get).orElse(null);
            // Keeping the link needs a resolved channel, a player, a channel that is not personal,
            // and LINK permission for that player. A personal channel gives false even when the
            // placer could otherwise link.
            boolean mayLink = network != null && player != null && !network.personal() && network.can(player.getUUID(), ChannelPermission.LINK);
            // Explain a failed link instead of silently dropping it.
            if (network != null && !mayLink) tell(level, player, Component.translatable("message.fenralia.pad.placed_unlinked", network.name()));
            else if (network == null && config.link().isPresent()) tell(level, player, Component.translatable("message.fenralia.pad.placed_unlinked_gone"));
            // The settings are copied before editing, so the stack's own component tag is left as
            // it was.
            CompoundTag settings = config.settings().copy();
            settings.remove("slots"); // a pad never carries leftover items
            config = new PadConfig(
                    config.name(),
                    // The link is kept only if the placer may link, and is recorded under the placer.
                    mayLink ? config.link().map(link -> new PadLink(link.channel(), player.getUUID())) : Optional.empty(),
                    settings);
            // The pad records the block currently at the clicked position as its host.
            PadStore.install(level, at, level.getBlockState(at.pos()).getBlock(), config);
            Pads.playSound(level, at);
            // With a null player, consume shrinks the stack by one. With a player that has
            // infinite materials, the vanilla method leaves the count unchanged.
            stack.consume(1, player);
        }
        // Both sides report success so the hand swings, but only the server has installed
        // anything.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Messages go to the action bar, are always styled red, and are dropped on the client or when
     * no player is present. copy() leaves the caller's component unstyled.
     */
    private static void tell(Level level, @Nullable Player player, Component message) {
        if (player != null && !level.isClientSide) player.displayClientMessage(message.copy().withStyle(ChatFormatting.RED), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        PadConfig config = stack.get(ModDataComponents.PAD_CONFIG);
        // An unnamed stack adds no name line, and a linked stack only says that it is linked
        // without naming the channel.
        if (config != null && !config.name().isEmpty()) tooltip.add(Component.literal(config.name()).withStyle(ChatFormatting.WHITE));
        if (config != null && config.link().isPresent()) tooltip.add(Component.translatable("item.fenralia.network_pad.tooltip.linked").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.fenralia.network_pad.tooltip.place").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.fenralia.network_pad.tooltip.open").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("item.fenralia.network_pad.tooltip.remove").withStyle(ChatFormatting.DARK_GRAY));
    }
}
