// Stand-in for Minecraft's BakedModel: only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/** A baked model: its quads per face (null for unculled), with NeoForge's model data and render types. */
public interface BakedModel {
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand);

    /** NeoForge: quads for the given model data and render type (null: all). */
    default List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
            ModelData data, @Nullable RenderType renderType) {
        return getQuads(state, side, rand);
    }

    /** NeoForge: the chunk layers the model draws in (solid by default). */
    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        // Always solid here; NeoForge by default uses the layers registered for the block.
        return ChunkRenderTypeSet.of(RenderType.solid());
    }

    /** NeoForge: the model data for a placed block, asked when its section is meshed. */
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    default boolean useAmbientOcclusion() {
        return true;
    }

    default boolean isGui3d() {
        return false;
    }

    default boolean usesBlockLight() {
        return true;
    }

    /** Stand-in: a model with no quads (what a model lookup gives when nothing is baked). */
    BakedModel EMPTY = (state, side, rand) -> List.of();
}
