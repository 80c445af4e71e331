package com.fenralia.wireless;

import com.fenralia.content.ModAttachments;
import com.fenralia.util.ChunkSafe;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

import org.jetbrains.annotations.Nullable;

/**
 * Where a chunk's pads live: a map from the pad's location to the pad itself,
 * written to disk with the chunk and synced to clients for rendering.
 */
public final class PadStore {

    /** No channel color is known for the pad. */
    public static final int NO_COLOR = -1;

    /** Called on the client with the pads that have to be redrawn. */
    public static Consumer<Set<PadPos>> redraw = changed -> {};

    /**
     * Saved form is one compound per pad in a list, holding the pad's own fields plus "pos" as a
     * packed long and "face" as its serialized name.
     */
    public static final IAttachmentSerializer<ListTag, PadStore> SERIALIZER = new IAttachmentSerializer<ListTag, PadStore>() {
        @Override
        public PadStore read(IAttachmentHolder holder, ListTag tag, HolderLookup.Provider registries) {
            PadStore store = new PadStore(holder);
            for (int i = 0; i < tag.size(); i++) {
                CompoundTag entry = tag.getCompound(i);
                BlockPos pos = BlockPos.of(entry.getLong("pos"));
                Direction face = Direction.byName(entry.getString("face"));
                // Entries with an unknown face, or whose position lies outside this chunk, are
                // dropped on load, so a store only ever holds pads of its own chunk.
                if (face == null || !new ChunkPos(pos).equals(store.chunk.getPos())) continue;
                PadPos at = new PadPos(pos, face);
                // Each loaded pad's change callback points back at this store and position, so
                // later edits mark this chunk dirty and resync it.
                store.pads.put(at, Pad.load(entry, () -> store.changed(at)));
            }
            return store;
        }

        @Override
        public @Nullable ListTag write(PadStore store, HolderLookup.Provider registries) {
            // Returning null for an empty store writes nothing for the chunk, and an empty chunk
            // carries no pad data on disk.
            if (store.pads.isEmpty()) return null;
            ListTag list = new ListTag();
            store.pads.forEach((at, pad) -> {
                CompoundTag entry = pad.save();
                entry.putLong("pos", at.pos().asLong());
                entry.putString("face", at.face().getSerializedName());
                list.add(entry);
            });
            return list;
        }
    };

    public static final AttachmentSyncHandler<PadStore> SYNC = new AttachmentSyncHandler<>() {
        @Override
        public void write(RegistryFriendlyByteBuf buf, PadStore store, boolean initial) {
            // An empty chunk sends nothing on its first sync; later an empty
            // list still has to be sent so removed pads disappear.
            if (initial && store.pads.isEmpty()) return;
            // Only what the client draws is sent: position, id, block and color.
            ChannelData channels = store.chunk.getLevel() instanceof ServerLevel level
                ? ChannelData.get(level.getServer()) : null;
            // The field order here must match the order read back in the sync read below:
            // position, face, id, block id, color.
            buf.writeVarInt(store.pads.size());
            store.pads.forEach((at, pad) -> {
                buf.writeBlockPos(at.pos());
                buf.writeEnum(at.face());
                buf.writeUUID(pad.id());
                buf.writeVarInt(BuiltInRegistries.BLOCK.getId(pad.host()));
                // The pad's color is its channel's
                Channel channel = channels == null || pad.link() == null ? null
                    : channels.get(pad.link().channel());
                // Only the low 24 RGB bits are sent, so a real color is never negative and cannot
                // collide with NO_COLOR.
                buf.writeInt(channel == null ? NO_COLOR : channel.color().getTextureDiffuseColor() & 0xFFFFFF);
            });
        }

        @Override
        public PadStore read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, @Nullable PadStore previous) {
            // The client rebuilds the store from scratch each sync rather than patching the
            // previous one.
            PadStore store = new PadStore(holder);
            int count = buf.readVarInt();
            for (int i = 0; i < count; i++) {
                PadPos at = new PadPos(buf.readBlockPos(), buf.readEnum(Direction.class));
                UUID id = buf.readUUID();
                Block host = BuiltInRegistries.BLOCK.byId(buf.readVarInt());
                // Client copies show the block and color; the rest is server-side
                store.pads.put(at, new Pad(id, host, PadConfig.EMPTY, () -> {}));
                store.colors.put(at, buf.readInt());
            }
            // Reading builds a whole new store, so collect the pads whose block
            // or color changed, or that appeared or went away, and redraw them.
            Set<PadPos> changed = new HashSet<>();
            store.pads.forEach((at, pad) -> {
                // A pad counts as changed when it is new, its block differs, or its cached color
                // differs; block comparison is by identity.
                Pad was = previous == null ? null : previous.pads.get(at);
                if (was == null
                    || was.host() != pad.host()
                    || !Objects.equals(previous.colors.get(at), store.colors.get(at))) {
                    changed.add(at);
                }
            });
            // Pads present before but absent now must be redrawn too, so they stop rendering.
            if (previous != null) {
                for (PadPos was : previous.pads.keySet()) {
                    if (!store.pads.containsKey(was)) changed.add(was);
                }
            }
            if (!changed.isEmpty()) redraw.accept(changed);
            return store;
        }
    };

    private final IAttachmentHolder holder;
    private final ChunkAccess chunk;
    private final Map<PadPos, Pad> pads = new LinkedHashMap<>();
    /** The color each pad wears, cached so rendering never has to ask the
     *  server. Only set on the client. */
    private final Map<PadPos, Integer> colors = new HashMap<>();

    /** What was last synced, so only real changes cost anything. */
    private int syncedView;

    public PadStore(IAttachmentHolder holder) {
        this.holder = holder;
        // The holder must be a chunk; any other attachment holder fails this cast.
        this.chunk = (ChunkAccess) holder;
    }

    public static @Nullable PadStore of(Level level, BlockPos pos) {
        LevelChunk chunk = ChunkSafe.chunk(level, pos);
        return chunk == null ? null : chunk.getExistingDataOrNull(ModAttachments.PADS);
    }

    public static @Nullable Pad get(Level level, PadPos at) {
        PadStore store = of(level, at.pos());
        return store == null ? null : store.pads.get(at);
    }

    /** Puts a pad where there is none, or fails if one was already there. */
    public static Pad install(Level level, PadPos at, Block host, PadConfig config) {
        // Unlike of, this loads or creates the chunk and creates the attachment if missing.
        LevelChunk chunk = level.getChunkAt(at.pos());
        PadStore store = chunk.getData(ModAttachments.PADS);
        Pad pad = new Pad(UUID.randomUUID(), host, config, () -> store.changed(at));
        // putIfAbsent keeps the existing pad on a clash; the new pad is discarded and never
        // registered anywhere.
        if (store.pads.putIfAbsent(at, pad) != null) {
            throw new IllegalStateException("There is a pad at " + at + " already");
        }
        if (level instanceof ServerLevel server) {
            // Tell the network about this chunk's pads and refresh the new one
            WirelessNetwork.loaded(server, chunk.getPos(), store);
            WirelessNetwork.refreshLater(server, at, pad);
        }
        // changed runs after the pad is in the map, so it sees the pad and writes its channel
        // entry.
        store.changed(at);
        return pad;
    }

    public static @Nullable Pad remove(Level level, PadPos at) {
        PadStore store = of(level, at.pos());
        Pad was = store == null ? null : store.pads.remove(at);
        if (was != null) {
            if (level instanceof ServerLevel server) {
                // Drop the pad from the channel data by id too
                ChannelData.get(server.getServer()).removePad(was.id());
            }
            // With the pad gone, changed skips the channel entry update but still marks the chunk
            // dirty and resyncs.
            store.changed(at);
        }
        return was;
    }

    /** Read-only view of the pads. */
    public Map<PadPos, Pad> pads() {
        return Collections.unmodifiableMap(pads);
    }

    /** The color a pad renders at, from local cache without contacting
     *  anything. */
    public int color(PadPos at) {
        return colors.getOrDefault(at, NO_COLOR);
    }

    public ChunkAccess chunk() {
        return chunk;
    }

    /** Syncs the full store to the client, whatever has changed. */
    void resync() {
        // Recording the view first keeps the next changed call from syncing the same state again.
        syncedView = view();
        holder.syncData(ModAttachments.PADS);
    }

    /** Marks the chunk dirty, updates the pad's entry on the server and
     *  resyncs clients when what they see changed. */
    private void changed(PadPos at) {
        chunk.setUnsaved(true);
        Pad pad = pads.get(at);
        // Starts true so that a missing pad or a client level always notifies the network.
        boolean lists = true;
        if (pad != null && chunk.getLevel() instanceof ServerLevel level) {
            ChannelData channels = ChannelData.get(level.getServer());
            // Any pending entry for this pad id is taken before the fresh entry is stored.
            channels.takePending(pad.id());
            PadEntry old = channels.pad(pad.id());
            PadEntry entry = PadEntry.of(level, at, pad, old, false);
            channels.putPad(entry);
            // Listings change when the entry's listing, the pad's listing setting
            // or its link compared to the stored config changed
            lists = !entry.listedAs(old)
                || pad.listedAs != pad.settings().listing()
                || (old != null && old.config() != null
                    && !old.config().link().equals(Optional.ofNullable(pad.link())));
            // Remembered so the next call can tell whether the listing setting changed since this
            // one.
            pad.listedAs = pad.settings().listing();
        }
        if (lists) WirelessNetwork.changed();
        int view = view();
        // Clients are synced only when the hash of what they render changed; config-only edits
        // cost no packet.
        if (view != syncedView) {
            syncedView = view;
            holder.syncData(ModAttachments.PADS);
        }
    }

    /**
     * What the client sees: same pads, same blocks, same channels.
     */
    private int view() {
        // Order-sensitive hash over the insertion-ordered map; a different pad order gives a
        // different view.
        int hash = 1;
        for (var entry : pads.entrySet()) {
            Pad pad = entry.getValue();
            // The color rides the channel, not the pad, so it is part of the view
            hash = 31 * hash + Objects.hash(entry.getKey(), pad.id(), pad.host(),
                pad.link() == null ? null : pad.link().channel());
        }
        return hash;
    }
}
