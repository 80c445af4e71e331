// Stand-in for Minecraft's GuiGraphics: only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/** The GUI drawing surface. Draws nothing; keeps the pose stack, the scissor stack and the shader colour. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final Deque<Rect2i> scissors = new ArrayDeque<>();
    private final float[] color = {1, 1, 1, 1};

    public GuiGraphics() {}

    public PoseStack pose() { return pose; }

    /**
     * Every drawing call here has an empty body and puts nothing on screen, unlike Minecraft,
     * which draws the shape, sprite, item or tooltip.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {}

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite, float red, float green, float blue, float alpha) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String countText) {}

    /** Each drawString gives the x just past the drawn text. */
    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {}

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {}

    /**
     * Only stores the colour, unlike Minecraft, which also flushes pending drawing and sets the
     * render system's shader colour.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    /** Clips drawing to the rectangle (inside any clip already on). */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        // Only the stack is kept, for containsPointInScissor; Minecraft also applies the clip to
        // the render system in window pixels.
        Rect2i area = new Rect2i(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
        if (!scissors.isEmpty()) area.intersect(scissors.peek());
        scissors.push(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        Rect2i area = scissors.peek();
        return area == null || x >= area.getX() && x < area.getX() + area.getWidth() && y >= area.getY() && y < area.getY() + area.getHeight();
    }

}
