// Stand-in for Minecraft's RenderType: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** A named way of drawing (format, mode, buffer size and its state shards). Nothing is drawn here. */
public abstract class RenderType extends RenderStateShard {
    /**
     * These built-in types are made from empty composite states, so their setup and clear run no
     * shards. In Minecraft, solid, cutout, lines and lightning each set their own shader,
     * transparency, texture or other shards.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432, true, false, CompositeState.builder().createCompositeState(true));
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder().createCompositeState(false));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true, CompositeState.builder().createCompositeState(false));
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_CULL = new ConcurrentHashMap<>();

    private final int bufferSize;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.bufferSize = bufferSize;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT_CULL.computeIfAbsent(texture, id -> create("entity_translucent_cull[" + id + "]",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
                CompositeState.builder().createCompositeState(true)));
    }

    public int bufferSize() {
        return bufferSize;
    }

    private static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
        }
    }

    /** The state shards a composite render type sets up. */
    public static final class CompositeState {
        final List<RenderStateShard> states;

        /**
         * The outline flag is dropped in this stub, unlike Minecraft, which keeps it in the
         * composite state.
         */
        private CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = List.copyOf(states);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> states = new ArrayList<>();

            private CompositeStateBuilder add(RenderStateShard shard) {
                states.add(shard);
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setLineState(LineStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                return add(state);
            }

            public CompositeStateBuilder setOutputState(OutputStateShard state) {
                return add(state);
            }

            /**
             * Only the shards that were set are kept, in the order they were set. Minecraft's
             * builder instead starts every kind of shard at a default, so unset kinds still take
             * part.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(states, outline);
            }
        }
    }
}
