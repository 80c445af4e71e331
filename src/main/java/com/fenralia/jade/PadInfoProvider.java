/*
 * Jade provider for network pads, working in two halves. On the server, appendServerData finds the
 * PadStore at the looked-at block and writes, for each face holding a pad, its name, short id,
 * network link and a send and receive status per resource. On the client, appendTooltip reads only
 * the entry for the face being looked at. It prints the name, the network and one line per active
 * send or receive status. Both halves use the KEY compound with faces keyed by serialized
 * direction name.
 */
package com.fenralia.jade;

import com.fenralia.FenraLia;
import com.fenralia.cable.Resource;
import com.fenralia.wireless.Channel;
import com.fenralia.wireless.ChannelData;
import com.fenralia.wireless.ChannelPermission;
import com.fenralia.wireless.ChannelRef;
import com.fenralia.wireless.Pad;
import com.fenralia.wireless.PadLink;
import com.fenralia.wireless.PadPos;
import com.fenralia.wireless.PadStatus;
import com.fenralia.wireless.PadStore;
import com.fenralia.wireless.WirelessNetwork;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Shows which network each pad is attached to and what it sends and receives. */
enum PadInfoProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
    INSTANCE;

    private static final ResourceLocation UID = FenraLia.id("pad");
    /**
     * The whole per-block compound is stored under this key in Jade's server data.
     */
    private static final String KEY = "fenralia_pads";

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        // Status and channel lookups need the server, so nothing is written elsewhere.
        if (!(accessor.getLevel() instanceof ServerLevel level)) return;
        PadStore store = PadStore.of(level, accessor.getPosition());
        if (store == null) return;
        ChannelData channels = ChannelData.get(level.getServer());
        CompoundTag tag = new CompoundTag();
        // All six faces are checked, and only faces that have a pad get an entry.
        for (Direction face : Direction.values()) {
            PadPos at = new PadPos(accessor.getPosition(), face);
            Pad pad = store.pads().get(at);
            if (pad == null) continue;
            CompoundTag padTag = new CompoundTag();
            padTag.putString("name", pad.name());
            padTag.putString("id", Pad.shortId(pad.id()));
            // Channel visibility is judged for the player looking at the block, so two viewers can
            // see different names.
            padTag.put("network", link(pad.link(), channels, accessor.getPlayer().getUUID()));
            // -1 marks a resource the pad doesn't send or receive
            int[] sending = new int[Resource.values().length];
            int[] receiving = new int[Resource.values().length];
            for (Resource resource : Resource.values()) {
                // A status is stored as its PadStatus ordinal, which addStatus maps back with a
                // clamp.
                sending[resource.ordinal()] = pad.settings().sends(resource)
                        ? WirelessNetwork.sendStatus(level, at, pad, resource, channels).ordinal() : -1;
                receiving[resource.ordinal()] = pad.settings().receives(resource)
                        ? WirelessNetwork.receiveStatus(level, at, pad, resource, channels).ordinal() : -1;
            }
            padTag.putIntArray("sending", sending);
            padTag.putIntArray("receiving", receiving);
            tag.put(face.getSerializedName(), padTag);
        }
        // When no face has a pad, the key is left out entirely.
        if (!tag.isEmpty()) data.put(KEY, tag);
    }

    /** A channel the viewer may not view is marked hidden instead of named. */
    private static CompoundTag link(@Nullable PadLink link,
                                    ChannelData channels,
                                    UUID viewer) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("linked", link != null);
        // The channel is null both when there is no link and when ChannelData no longer has the
        // linked channel. In the second case the tag holds linked=true and nothing else, which
        // channelName shows as a deleted network.
        Channel channel = link == null ? null : channels.get(link.channel());
        if (channel != null && !channel.can(viewer, ChannelPermission.VIEW)) {
            tag.putBoolean("hidden", true);
        } else if (channel != null) {
            tag.putString("channel", channel.name());
            // The channel colour is converted by ChannelRef.textColor before it is stored for the
            // tooltip.
            tag.putInt("color", ChannelRef.textColor(channel.color()));
        }
        return tag;
    }

    private static Component channelName(CompoundTag link) {
        // The checks run in this order: unlinked, then hidden, then named, with a deleted network
        // as the fallback when linked is set but no name was sent.
        if (!link.getBoolean("linked")) return Component.translatable("gui.fenralia.pad.no_network").withStyle(ChatFormatting.GRAY);
        if (link.getBoolean("hidden")) return Component.translatable("gui.fenralia.pad.private_network").withStyle(ChatFormatting.GRAY);
        if (link.contains("channel")) return Component.literal(link.getString("channel")).withColor(link.getInt("color"));
        return Component.translatable("gui.fenralia.pad.deleted_network").withStyle(ChatFormatting.RED);
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        PadPos at = new PadPos(accessor.getPosition(), accessor.getSide());
        // The tooltip is skipped unless the client-side PadStore has a pad on the viewed face.
        if (PadStore.get(accessor.getLevel(), at) == null) return;
        CompoundTag all = accessor.getServerData().getCompound(KEY);
        CompoundTag pad = all.getCompound(at.face().getSerializedName());
        if (pad.isEmpty()) {
            // No server data for this face: show just the item name
            tooltip.add(Component.translatable("item.fenralia.network_pad").withStyle(ChatFormatting.AQUA));
            return;
        }
        String name = pad.getString("name");
        // A pad without a name shows the plain item name. The short id is appended in dark grey
        // either way.
        tooltip.add((name.isEmpty()
                ? Component.translatable("item.fenralia.network_pad")
                : Component.translatable("jade.fenralia.pad", name)).withStyle(ChatFormatting.AQUA)
                .append(Component.literal(" " + pad.getString("id")).withStyle(ChatFormatting.DARK_GRAY)));
        tooltip.add(Component.translatable("jade.fenralia.pad.network", channelName(pad.getCompound("network"))));
        int[] sending = pad.getIntArray("sending");
        int[] receiving = pad.getIntArray("receiving");
        // Lines are interleaved per resource, with the send line before the receive line.
        for (Resource resource : Resource.values()) {
            addStatus(tooltip, "jade.fenralia.pad.sends", ChatFormatting.GOLD, resource, sending);
            addStatus(tooltip, "jade.fenralia.pad.receives", ChatFormatting.GREEN, resource, receiving);
        }
    }

    private static void addStatus(ITooltip tooltip, String key, ChatFormatting color,
                                  Resource resource, int[] statuses) {
        int index = resource.ordinal();
        // Nothing is printed for an index beyond the array, which covers an absent array, or for
        // -1.
        if (index >= statuses.length || statuses[index] < 0) return;
        // The clamp maps an out-of-range ordinal to the first or last PadStatus instead of
        // throwing.
        PadStatus status = PadStatus.values()[
                Math.clamp(statuses[index], 0, PadStatus.values().length - 1)];
        tooltip.add(Component.translatable(key, Component.translatable(resource.tabKey()), status.text()).withStyle(color));
    }
}
