// Stand-in for NeoForge's AttachmentType: only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** A kind of data attachment: its default value, and how it is saved and synced. */
public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> defaultValue;
    private final @Nullable IAttachmentSerializer<?, T> serializer;
    private final @Nullable AttachmentSyncHandler<T> syncHandler;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.syncHandler = builder.syncHandler;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(holder -> defaultValueSupplier.get());
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValueConstructor) {
        return new Builder<>(defaultValueConstructor);
    }

    /** A fresh default value for the holder. */
    public T createDefault(IAttachmentHolder holder) {
        return defaultValue.apply(holder);
    }

    @Nullable
    public IAttachmentSerializer<?, T> serializer() {
        return serializer;
    }

    @Nullable
    public AttachmentSyncHandler<T> syncHandler() {
        return syncHandler;
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValue;
        private @Nullable IAttachmentSerializer<?, T> serializer;
        private @Nullable AttachmentSyncHandler<T> syncHandler;

        private Builder(Function<IAttachmentHolder, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(IAttachmentSerializer<?, T> serializer) {
            if (this.serializer != null) throw new IllegalStateException("Serializer already set");
            this.serializer = serializer;
            return this;
        }

        public Builder<T> serialize(Codec<T> codec) {
            return serialize(codec, value -> true);
        }

        /** Saves through the codec, and only values that pass shouldSerialize. */
        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            return serialize(new IAttachmentSerializer<Tag, T>() {
                @Override
                public T read(IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider) {
                    return codec.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
                }

                @Override
                public @Nullable Tag write(T attachment, HolderLookup.Provider provider) {
                    if (!shouldSerialize.test(attachment)) return null;
                    return codec.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), attachment).getOrThrow();
                }
            });
        }

        public Builder<T> sync(AttachmentSyncHandler<T> syncHandler) {
            this.syncHandler = syncHandler;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
