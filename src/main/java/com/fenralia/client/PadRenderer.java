package com.fenralia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.fenralia.FenraLia;
import com.fenralia.content.ModAttachments;
import com.fenralia.wireless.PadPos;
import com.fenralia.wireless.PadStore;
import com.fenralia.wireless.Pads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Renders the pad models and draws the look-at target. */
public final class PadRenderer {

	/** The six face models, one per facing of a pad. */
	private static final Map<Direction, ModelResourceLocation> MODELS = new EnumMap<>(Direction.class);

	/** The faces a quad may be culled to, with null for quads that aren't culled at all. */
	private static final List<Direction> QUAD_SIDES = new ArrayList<>(Arrays.asList(Direction.values()));

	/** The ring's brightness when the pad has no colour. */
	private static final float UNLIT = 0.3f;

	/** A baked model taken apart: tinted quads are the lights drawn in the pad's colour, the rest draw plain. */
	private record Split(List<BakedQuad> plain, List<BakedQuad> lights) {}

	/** Splits cached per model; cleared whenever models are baked again. */
	private static final Map<BakedModel, Split> SPLITS = new IdentityHashMap<>();

	static {
		// getQuads takes null for quads that aren't culled to a face, so the null side is tested
		// together with the six faces.
		QUAD_SIDES.add(null);

		for (Direction facing : Direction.values())
			MODELS.put(facing, ModelResourceLocation.standalone(
					FenraLia.id("block/network_pad/" + facing.getSerializedName())));
	}

	private PadRenderer() {}

	static void registerModels(ModelEvent.RegisterAdditional event) {
		MODELS.values().forEach(event::register);
	}

	static void onModelsBaked(ModelEvent.BakingCompleted event) {
		// The baked models change identity after a rebake, so splits keyed on the old ones would
		// never be hit again and would hold them in memory.
		SPLITS.clear();
	}

	private static Split split(BakedModel model) {
		// Keyed by identity, since each baked model instance is its own entry.
		return SPLITS.computeIfAbsent(model, key -> {
			List<BakedQuad> plain = new ArrayList<>();
			List<BakedQuad> lights = new ArrayList<>();
			RandomSource random = RandomSource.create();
			for (Direction side : QUAD_SIDES) {
				// the same seed for every side asked of a model
				random.setSeed(42L);
				for (BakedQuad quad : key.getQuads(null, side, random, ModelData.EMPTY, RenderType.cutout()))
					(quad.isTinted() ? lights : plain).add(quad);
			}
			// Copied once so every section rebuild shares the same immutable lists.
			return new Split(List.copyOf(plain), List.copyOf(lights));
		});
	}

	/** A pad to draw in a section, with what its rendering needs. */
	private record Placed(PadPos at, Block host, Split model, int color, double inset) {}

	static void addSectionGeometry(AddSectionGeometryEvent event) {
		BlockPos origin = event.getSectionOrigin();
		Level level = event.getLevel();
		// Pads belong to the chunk's attachment; a chunk not loaded on the client draws none.
		LevelChunk chunk = level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(origin.getX()),
				SectionPos.blockToSectionCoord(origin.getZ()));
		PadStore pads = chunk == null ? null : chunk.getExistingDataOrNull(ModAttachments.PADS);
		if (pads == null) return;

		ModelManager models = Minecraft.getInstance().getModelManager();
		int sectionY = SectionPos.blockToSectionCoord(origin.getY());
		List<Placed> placed = new ArrayList<>();
		pads.pads().forEach((at, pad) -> {
			// The store is per chunk, and this event is per section, so pads in other sections of
			// the column are skipped.
			if (SectionPos.blockToSectionCoord(at.pos().getY()) != sectionY) return;
			var model = models.getModel(MODELS.get(at.face()));
			// Model, colour and inset are read on the calling thread, so the renderer that runs
			// later only reads the region snapshot.
			placed.add(new Placed(at, pad.host(), split(model), pads.color(at), Pads.inset(level, at)));
		});
		if (placed.isEmpty()) return;

		event.addRenderer(context -> render(context, origin, placed));
	}

	private static void render(AddSectionGeometryEvent.SectionRenderingContext context, BlockPos origin, List<Placed> placed) {
		BlockAndTintGetter level = context.getRegion();
		VertexConsumer buffer = context.getOrCreateChunkBuffer(RenderType.cutout());
		PoseStack pose = context.getPoseStack();

		for (Placed p : placed) {
			BlockPos host = p.at().pos();
			BlockState state = level.getBlockState(host);
			// A pad whose host block has changed or gone is not drawn, even before its store
			// catches up.
			if (state.isAir() || !state.is(p.host())) continue;

			// light at the adjacent block, which is where the model draws
			int light = LevelRenderer.getLightColor(level, host.relative(p.at().face()));

			pose.pushPose();
			pose.translate(host.getX() - origin.getX(), host.getY() - origin.getY(), host.getZ() - origin.getZ());
			// move onto the face, the pad's inset in from it, and draw at half size
			var face = p.at().face();
			double inset = p.inset();
			// Centres on the block, then steps to the face less the inset, then scales about that
			// point; with an inset of 0 on an up face the model's top ends level with the block's
			// top.
			pose.translate(0.5 + face.getStepX() * (0.5 - inset),
					0.5 + face.getStepY() * (0.5 - inset),
					0.5 + face.getStepZ() * (0.5 - inset));
			pose.scale(0.5f, 0.5f, 0.5f);
			pose.translate(-0.5 - face.getStepX() * 0.5,
					-0.5 - face.getStepY() * 0.5,
					-0.5 - face.getStepZ() * 0.5);

			// plain quads keep the shade of the face they point to and the block's light
			for (BakedQuad quad : p.model().plain()) {
				float shade = level.getShade(quad.getDirection(), quad.isShade());
				buffer.putBulkData(pose.last(), quad, shade, shade, shade, 1f, light, OverlayTexture.NO_OVERLAY);
			}

			// the lights in the pad's colour at full brightness, or dim at the block's light without one
			boolean assigned = p.color() != -1;
			float red = assigned ? (p.color() >> 16 & 0xFF) / 255f : UNLIT;
			float green = assigned ? (p.color() >> 8 & 0xFF) / 255f : UNLIT;
			float blue = assigned ? (p.color() & 0xFF) / 255f : UNLIT;
			for (BakedQuad quad : p.model().lights())
				buffer.putBulkData(pose.last(), quad, red, green, blue, 1f, assigned ? LightTexture.FULL_BRIGHT : light, OverlayTexture.NO_OVERLAY);

			pose.popPose();
		}
	}

	/** Marks the sections holding the given pads for a rebuild. */
	public static void redraw(Collection<PadPos> moved) {
		LevelRenderer renderer = Minecraft.getInstance().levelRenderer;
		for (PadPos at : moved) {
			BlockPos pos = at.pos();
			renderer.setSectionDirty(SectionPos.blockToSectionCoord(pos.getX()),
					SectionPos.blockToSectionCoord(pos.getY()),
					SectionPos.blockToSectionCoord(pos.getZ()));
		}
	}

	/** Puts the pad box where vanilla's outline would go, since the block is not what we are aiming at. */
	static void onHighlight(RenderHighlightEvent.Block event) {
		PadPos pad = PadClicks.target(Minecraft.getInstance());
		if (pad == null) return;
		event.setCanceled(true);

		Vec3 cam = event.getCamera().getPosition();
		// Line boxes are drawn relative to the camera, so the box is shifted by its position.
		AABB box = Pads.box(Minecraft.getInstance().level, pad).move(-cam.x, -cam.y, -cam.z);
		LevelRenderer.renderLineBox(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.lines()),
				box, 0.33f, 1f, 1f, 0.8f);
	}
}
