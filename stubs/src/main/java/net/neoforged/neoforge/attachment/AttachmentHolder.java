// Stand-in for NeoForge's AttachmentHolder: only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Base of things holding attachments (chunks, entities, block entities, levels): values by type,
 * saved by the type's registry id, and synced through the type's sync handler when asked.
 */
public abstract class AttachmentHolder implements IAttachmentHolder {
    /** Host hook: told when a holder asks for a synced type to be sent (holder, type). */
    private static @Nullable BiConsumer<AttachmentHolder, AttachmentType<?>> syncListener;

    private @Nullable Map<AttachmentType<?>, Object> attachments;
    private final Set<AttachmentType<?>> syncRequests = new LinkedHashSet<>();

    /** The holder passed to default-value factories and serializers. */
    protected IAttachmentHolder getExposedHolder() {
        return this;
    }

    private Map<AttachmentType<?>, Object> map() {
        if (attachments == null) attachments = new IdentityHashMap<>(4);
        return attachments;
    }

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments != null && attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) map().get(type);
        if (value == null) {
            value = type.createDefault(getExposedHolder());
            map().put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getExistingDataOrNull(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.get(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(data, "attachment value");
        return (T) map().put(type, data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    @Override
    public void syncData(AttachmentType<?> type) {
        if (type.syncHandler() == null) return;
        syncRequests.add(type);
        if (syncListener != null) syncListener.accept(this, type);
    }

    // ---- host side ----

    /** Host: sets the hook told about every sync request. */
    public static void setSyncListener(@Nullable BiConsumer<AttachmentHolder, AttachmentType<?>> listener) {
        syncListener = listener;
    }

    /** Host: the synced types asked for since the last call, cleared. */
    public List<AttachmentType<?>> takeSyncRequests() {
        List<AttachmentType<?>> out = new ArrayList<>(syncRequests);
        syncRequests.clear();
        return out;
    }

    /** Host: every held type that has a sync handler. */
    public List<AttachmentType<?>> syncedTypes() {
        List<AttachmentType<?>> out = new ArrayList<>();
        if (attachments != null) {
            for (AttachmentType<?> type : attachments.keySet()) if (type.syncHandler() != null) out.add(type);
        }
        return out;
    }

    /** Host: writes this holder's value of a synced type (false: no handler, or no value held). */
    public <T> boolean writeSync(AttachmentType<T> type, RegistryFriendlyByteBuf buf, boolean initialSync) {
        AttachmentSyncHandler<T> handler = type.syncHandler();
        T value = getExistingDataOrNull(type);
        buf.writeBoolean(value != null);
        if (handler == null || value == null) return false;
        handler.write(buf, value, initialSync);
        return true;
    }

    /** Host: reads a value written by writeSync into this (client-side) holder. */
    public <T> void readSync(AttachmentType<T> type, RegistryFriendlyByteBuf buf) {
        AttachmentSyncHandler<T> handler = type.syncHandler();
        if (!buf.readBoolean() || handler == null) {
            removeData(type);
            return;
        }
        T value = handler.read(getExposedHolder(), buf, getExistingDataOrNull(type));
        if (value == null) removeData(type);
        else setData(type, value);
    }

    /** Saves every attachment that has a serializer, by type id; null when none is saved. */
    public @Nullable CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        if (attachments == null) return null;
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            Tag saved = write(entry.getKey(), entry.getValue(), provider);
            if (saved == null) continue;
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(entry.getKey());
            if (id == null) throw new IllegalStateException("Attachment type is not registered: " + entry.getKey());
            if (tag == null) tag = new CompoundTag();
            tag.put(id.toString(), saved);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> @Nullable Tag write(AttachmentType<T> type, Object value, HolderLookup.Provider provider) {
        IAttachmentSerializer<?, T> serializer = type.serializer();
        return serializer == null ? null : serializer.write((T) value, provider);
    }

    /** Loads attachments saved by serializeAttachments; unknown ids are skipped. */
    public void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null || type.serializer() == null) continue;
            read(type, tag.get(key), provider);
        }
    }

    @SuppressWarnings("unchecked")
    private <T, S extends Tag> void read(AttachmentType<T> type, Tag tag, HolderLookup.Provider provider) {
        IAttachmentSerializer<S, T> serializer = (IAttachmentSerializer<S, T>) type.serializer();
        map().put(type, serializer.read(getExposedHolder(), (S) tag, provider));
    }
}
