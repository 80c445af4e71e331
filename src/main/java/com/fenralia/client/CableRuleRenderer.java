/*
 * Draws, on each connected arm of a cable, a small flat icon of the arm's rule content with the
 * comparison symbol and amount beside it. render walks all six directions, uses placeOnArm to move
 * the pose onto the arm's surface, then draws the icon and calls drawAmount in that same frame.
 */
package com.fenralia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.fenralia.cable.CableBlock;
import com.fenralia.cable.CableBlockEntity;
import com.fenralia.cable.ListEntry;
import com.fenralia.client.ui.Format;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shows the rule set on each connected arm: the content's icon and its comparison amount. */
public class CableRuleRenderer implements BlockEntityRenderer<CableBlockEntity> {
    /**
     * Blocks from the camera beyond which labels are not rendered.
     */
    private static final int VIEW_DISTANCE = 8;

    /**
     * These offsets are in sixteenths of a block and divided by 16 where used: 4.95 puts the label
     * about 0.31 of a block out from the centre, and 2.2 lifts it about 0.14 off the arm's axis.
     */
    private static final float ALONG_ARM = 4.95F;
    private static final float ARM_SURFACE = 2.2F;
    /**
     * Icon edge in sixteenths, so 3.2 / 16 makes the icon 0.2 of a block wide.
     */
    private static final float ICON_SIZE = 3.2F;

    /** The small text scale used for the amount label. */
    private static final float TEXT_SCALE = 0.009722222F;

    private final Font font;

    public CableRuleRenderer(BlockEntityRendererProvider.Context context) {
        font = context.getFont();
    }

    @Override
    public void render(CableBlockEntity cable, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = cable.getBlockState();
        Level level = cable.getLevel();
        if (level == null || !(state.getBlock() instanceof CableBlock block)) return;
        BlockPos pos = cable.getBlockPos();

        for (Direction side : Direction.values()) {
            CableBlockEntity.ShownRule shown = cable.shownRule(side);
            // Arms leading into another block of this same cable block are skipped, so labels only
            // appear where the cable meets something else.
            if (shown == null || state.getValue(CableBlock.connection(side)) != CableBlock.Connection.CONNECTED || level.getBlockState(pos.relative(side)).is(block)) continue;

            ListEntry rule = shown.rule();
            pose.pushPose();
            placeOnArm(pose, side);

            float iconScale = ICON_SIZE / 16F;
            pose.pushPose();
            pose.scale(iconScale, iconScale, iconScale);
            ContentIcons.drawInWorld(pose, buffers, rule.content(), level, (int) pos.asLong());
            pose.popPose();
            drawAmount(pose, buffers, rule.comparison().symbol() + Format.amount(rule.amount(), shown.resource().measuredInMillibuckets()), iconScale);

            pose.popPose();
        }
    }

    /** Draws the rule's comparison and amount beside the icon, right-aligned to the icon's edge. */
    private void drawAmount(PoseStack pose, MultiBufferSource buffers, String text, float iconScale) {
        pose.pushPose();
        // Moves to the icon's right edge and lifts by one scaled line height so the text's bottom
        // meets the icon's bottom edge; the small z offset keeps the text in front of the icon.
        pose.translate(iconScale / 2F, -iconScale / 2F + font.lineHeight * TEXT_SCALE, 0.002F);
        // Y is negated because the font draws downward while the pose's Y points up.
        pose.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
        // Starting at minus the text width makes the text end exactly at the icon's edge.
        font.drawInBatch8xOutline(Component.literal(text).getVisualOrderText(), -font.width(text), 0F, 0xFFFFFFFF, 0xFF000000, pose.last().pose(), buffers, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /** Moves onto the surface of the arm toward the given side and turns to lie along it. */
    private static void placeOnArm(PoseStack pose, Direction side) {
        float along = ALONG_ARM / 16F;
        float up = ARM_SURFACE / 16F;
        if (side.getAxis().isHorizontal()) {
            // For EAST, the step (1, 0) gives (0.809, 0.6375, 0.5); the Y turn faces the label
            // along the arm and the X turn lays it flat on top.
            pose.translate(0.5F + side.getStepX() * along, 0.5F + up, 0.5F + side.getStepZ() * along);
            pose.mulPose(Axis.YP.rotationDegrees(180F - side.toYRot()));
            pose.mulPose(Axis.XP.rotationDegrees(-90F));
        } else if (side == Direction.UP) {
            // Vertical arms get an upright label, on the +Z side for the arm going up.
            pose.translate(0.5F, 0.5F + along, 0.5F + up);
        } else {
            // The down arm uses the -Z side, turned half round to face that way.
            pose.translate(0.5F, 0.5F - along, 0.5F - up);
            pose.mulPose(Axis.YP.rotationDegrees(180F));
        }
    }

    @Override
    public boolean shouldRender(CableBlockEntity cable, Vec3 camera) {
        // The block entity's flag is checked before the default distance test.
        return cable.showsRule() && BlockEntityRenderer.super.shouldRender(cable, camera);
    }

    @Override
    public AABB getRenderBoundingBox(CableBlockEntity cable) {
        return cable.renderBox();
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }
}
