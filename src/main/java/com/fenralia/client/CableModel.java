package com.fenralia.client;

import com.mojang.math.Transformation;
import com.fenralia.cable.CableBlock;
import com.fenralia.cable.CableReach;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.QuadTransformers;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.util.ConcatenatedListView;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Wraps a cable's baked model to add the pull-mode collars, stretched along each side to the
 * reach measured for that side.
 */
final class CableModel extends BakedModelWrapper<BakedModel> {
    /**
     * The packed reaches of all sides, from CableReach; absent when 0.
     */
    private static final ModelProperty<Long> REACHES = new ModelProperty<>();

    /** The unscaled collars, one per side, restricted to the sides this state sets to pull. */
    private final Map<Direction, List<BakedQuad>> collars;
    /** The render types the collars use. */
    private final ChunkRenderTypeSet collarTypes;
    /** Placed collar quads, cached per packed reaches value. */
    private final Map<Long, List<BakedQuad>> placed = new ConcurrentHashMap<>();

    private CableModel(BakedModel original, Map<Direction, List<BakedQuad>> collars,
                       ChunkRenderTypeSet collarTypes) {
        super(original);
        this.collars = collars;
        this.collarTypes = collarTypes;
    }

    private static ModelResourceLocation collarModel(Block cable, Direction side) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(cable);
        return ModelResourceLocation.standalone(
                id.withPath("block/" + id.getPath() + "/modes/pull_" + side.getSerializedName()));
    }

    /** Registers the standalone collar models of every cable so they get baked. */
    static void registerModels(ModelEvent.RegisterAdditional event) {
        BuiltInRegistries.BLOCK.stream().filter(CableBlock.class::isInstance).forEach(cable -> {
            for (Direction side : Direction.values()) event.register(collarModel(cable, side));
        });
    }

    /** Replaces the model of every state of every cable with a wrapper holding the collars of
     * the sides that state sets to pull. */
    static void wrap(ModelEvent.ModifyBakingResult event) {
        RandomSource random = RandomSource.create();
        BuiltInRegistries.BLOCK.stream().filter(CableBlock.class::isInstance).forEach(cable -> {
            Map<Direction, List<BakedQuad>> all = new EnumMap<>(Direction.class);
            ChunkRenderTypeSet types = ChunkRenderTypeSet.none();
            for (Direction side : Direction.values()) {
                BakedModel collar = event.getModels().get(collarModel(cable, side));
                if (collar == null) continue;
                // Same seed for every collar, so quads picked at random come out the same on each
                // bake.
                random.setSeed(42L);
                // Only unculled quads are taken; getQuads below adds collars only when side is
                // null.
                all.put(side, collar.getQuads(null, null, random, ModelData.EMPTY, null));
                // One render type set covers every side's collar, taken from the default state.
                types = ChunkRenderTypeSet.union(types,
                        collar.getRenderTypes(cable.defaultBlockState(), random, ModelData.EMPTY));
            }
            for (BlockState state : cable.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
                BakedModel model = event.getModels().get(location);
                if (model == null) continue;

                // Only the sides this state sets to pull get a collar.
                Map<Direction, List<BakedQuad>> pulling = new EnumMap<>(Direction.class);
                all.forEach((side, quads) -> {
                    if (state.getValue(CableBlock.connection(side)) == CableBlock.Connection.PULL) {
                        pulling.put(side, quads);
                    }
                });
                event.getModels().put(location, new CableModel(model, pulling, types));
            }
        });
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        // Reaches are measured only for states that have a collar; 0 means nothing to record, and
        // the data is left unchanged.
        long reaches = collars.isEmpty() ? 0 : CableReach.reaches(level, pos, state);
        return reaches == 0 ? data : data.derive().with(REACHES, reaches).build();
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        ChunkRenderTypeSet own = super.getRenderTypes(state, rand, data);
        // Without the collar types the chunk renderer would never ask for the layer that the
        // collars draw in.
        return collars.isEmpty() ? own : ChunkRenderTypeSet.union(own, collarTypes);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
        return getQuads(state, side, rand, ModelData.EMPTY, null);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                                    ModelData data, @Nullable RenderType renderType) {
        List<BakedQuad> quads = super.getQuads(state, side, rand, data, renderType);
        if (side != null || collars.isEmpty()) return quads;
        // Collars are added only in a render type they use; a null render type asks for all of
        // them.
        if (renderType != null && !collarTypes.contains(renderType)) return quads;

        // Without the property (item rendering, for one) the collar stays the size it was drawn at.
        Long reaches = data.get(REACHES);
        return ConcatenatedListView.of(List.of(quads,
                placed.computeIfAbsent(reaches == null ? 0 : reaches, this::place)));
    }

    /** Scales the collars to the measured reaches and collects what they become. */
    private List<BakedQuad> place(long reaches) {
        List<BakedQuad> quads = new ArrayList<>();
        collars.forEach((side, collar) -> {
            double reach = CableReach.reach(reaches, side);
            // No measured reach on this side leaves the collar at its modelled size.
            if (reach <= 0) {
                quads.addAll(collar);
                return;
            }
            // The transformer works on copies, so the shared collar quads stay untouched.
            for (BakedQuad moved : QuadTransformers.applying(toReach(side, reach)).process(collar)) {
                // Rebuilt without ambient occlusion.
                quads.add(new BakedQuad(moved.getVertices(), moved.getTintIndex(), moved.getDirection(),
                        moved.getSprite(), moved.isShade(), false));
            }
        });
        // Copied immutable, since the list is shared from the cache.
        return List.copyOf(quads);
    }

    /** The scale and offset along the side's axis that map the collar's span at zero reach onto
     * its span at the given reach. */
    private static Transformation toReach(Direction side, double reach) {
        AABB from = CableReach.collar(side, 0);
        AABB to = CableReach.collar(side, reach);
        Direction.Axis axis = side.getAxis();
        // offset = new_min - scale * old_min
        float scale = (float) ((to.max(axis) - to.min(axis)) / (from.max(axis) - from.min(axis)));
        float offset = (float) (to.min(axis) - scale * from.min(axis));
        Vector3f scales = new Vector3f(1, 1, 1).setComponent(axis.ordinal(), scale);
        Vector3f offsets = new Vector3f()
                .setComponent(axis.ordinal(), offset);
        // Translate after scale in matrix order, so a point is scaled first, then offset.
        return new Transformation(new Matrix4f().translate(offsets).scale(scales));
    }
}
