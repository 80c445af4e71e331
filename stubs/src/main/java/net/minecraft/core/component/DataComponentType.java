// Stand-in for Minecraft's DataComponentType: only the members this mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.jetbrains.annotations.Nullable;

/** A kind of data an item stack (or block entity) can carry, with how to save and send it. */
public interface DataComponentType<T> {
    Codec<DataComponentType<?>> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec());
    Codec<DataComponentType<?>> PERSISTENT_CODEC = CODEC.validate(type -> type.isTransient()
            ? DataResult.error(() -> "Encountered transient component " + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type))
            : DataResult.success(type));
    StreamCodec<RegistryFriendlyByteBuf, DataComponentType<?>> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public DataComponentType<?> decode(RegistryFriendlyByteBuf buf) {
            int id = ByteBufCodecs.VAR_INT.decode(buf);
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(id);
            if (type == null) throw new io.netty.handler.codec.DecoderException("Unknown data component type id " + id);
            return type;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, DataComponentType<?> type) {
            ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
        }
    };

    static <T> Builder<T> builder() { return new Builder<>(); }

    @Nullable Codec<T> codec();

    default Codec<T> codecOrThrow() {
        Codec<T> codec = codec();
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    default boolean isTransient() { return codec() == null; }

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    class Builder<T> {
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() {
            StreamCodec<? super RegistryFriendlyByteBuf, T> network = streamCodec;
            if (network == null && codec != null) network = ByteBufCodecs.fromCodecWithRegistries(codec);
            // Minecraft's builder throws when neither a stream codec nor a codec was given; this
            // stub still builds the type.
            if (network == null) network = unsendable();
            return new Simple<>(codec, network);
        }

        /** For a component with neither codec: made fine, but sending it fails. */
        private static <T> StreamCodec<RegistryFriendlyByteBuf, T> unsendable() {
            return new StreamCodec<>() {
                @Override
                public T decode(RegistryFriendlyByteBuf buf) { throw new UnsupportedOperationException("Component has no stream codec"); }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, T value) { throw new UnsupportedOperationException("Component has no stream codec"); }
            };
        }
    }

    /** The plain component type a builder makes. */
    final class Simple<T> implements DataComponentType<T> {
        private final @Nullable Codec<T> codec;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        Simple(@Nullable Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.codec = codec;
            this.streamCodec = streamCodec;
        }

        @Override
        public @Nullable Codec<T> codec() { return codec; }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

        @Override
        public String toString() {
            var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
            return id != null ? id.toString() : "unregistered component";
        }
    }
}
