/*
 * Draws the item that the pedestal's shown() returns, standing just above its tray and turning
 * about the vertical axis with game time; nothing is drawn for an empty stack or an entity without
 * a level.
 */
package com.fenralia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.fenralia.tower.InfernalPedestalBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Stands the pedestal's item on its tray and slowly turns it. */
final class PedestalRenderer implements BlockEntityRenderer<InfernalPedestalBlockEntity> {

	private static final float SCALE = 0.6f;

	private final ItemRenderer items;

	PedestalRenderer(BlockEntityRendererProvider.Context context) {
		this.items = context.getItemRenderer();
	}

	@Override
	public void render(InfernalPedestalBlockEntity pedestal, float partialTick, PoseStack pose,
					   MultiBufferSource buffers, int light, int overlay) {
		ItemStack stack = pedestal.shown();
		if (stack.isEmpty() || pedestal.getLevel() == null)
			return;

		pose.pushPose();
		// TRAY is in sixteenths of a block, so dividing by 16 gives block units; the extra 0.02
		// lifts the item off the tray surface.
		pose.translate(InfernalPedestalBlockEntity.TRAY.x / 16d, InfernalPedestalBlockEntity.TRAY.y / 16d + 0.02,
				InfernalPedestalBlockEntity.TRAY.z / 16d);
		// Two degrees per tick, smoothed by partialTick, so one full turn takes 180 ticks.
		pose.mulPose(Axis.YP.rotationDegrees((pedestal.getLevel().getGameTime() + partialTick) * 2));
		pose.scale(SCALE, SCALE, SCALE);
		// The packed block position, cast to int, is the model seed, so it stays fixed for each
		// pedestal between frames.
		items.renderStatic(stack, ItemDisplayContext.GROUND, light, OverlayTexture.NO_OVERLAY,
				pose, buffers, pedestal.getLevel(), (int) pedestal.getBlockPos().asLong());
		pose.popPose();
	}
}
