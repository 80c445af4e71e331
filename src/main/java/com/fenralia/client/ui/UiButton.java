package com.fenralia.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's button: a sprite face for normal, held and disabled states, with a fading hover
 * overlay.
 *
 * <p>A button draws a label or an {@link Icon}, never both. An icon button says what it does
 * on its tooltip.
 */
public class UiButton extends AbstractButton implements HasTooltip {
	static final ResourceLocation BUTTON = Ui.sprite("widget/button");
	static final ResourceLocation HOVER = Ui.sprite("widget/button_hover");
	private static final ResourceLocation ACTIVE = Ui.sprite("widget/button_active");
	private static final ResourceLocation DISABLED = Ui.sprite("widget/button_disabled");

	@Nullable
	private final Supplier<Icon> icon;
	private final Supplier<Component> label;
	private final Supplier<List<Component>> tooltip;
	private final Runnable action;
	private final Fade hover = new Fade();
	/** Whether the control shows its held face, for a toggle. */
	private BooleanSupplier on = () -> false;

	private UiButton(int x, int y, int width, int height, Supplier<Component> label, @Nullable Supplier<Icon> icon, Supplier<List<Component>> tooltip, Runnable action) {
		super(x, y, width, height, Component.empty());
		this.label = label;
		this.icon = icon;
		this.tooltip = tooltip;
		this.action = action;
	}

	/** A labelled button: the label is re-read each frame, centred, and dims when inactive. */
	public static UiButton text(int x, int y, int width, int height, Supplier<Component> label, Supplier<List<Component>> tooltip, Runnable action) {
		return new UiButton(x, y, width, height, label, null, tooltip, action);
	}

	/** An icon button: what it does is said on its tooltip. */
	public static UiButton icon(int x, int y, int width, int height, Supplier<Icon> icon, Supplier<List<Component>> tooltip, Runnable action) {
		return new UiButton(x, y, width, height, Component::empty, icon, tooltip, action);
	}

	/** Shows the held face while {@code on} is true. */
	public UiButton on(BooleanSupplier on) {
		this.on = on;
		return this;
	}

	/** The tooltip is re-read every time it shows. */
	@Override
	public List<Component> tooltip(double mouseX, double mouseY) {
		return tooltip.get();
	}

	@Override
	public void onPress() {
		action.run();
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		int x = getX();
		int y = getY();
		// The hover fade runs only while the button is active, so a disabled button fades out.
		float glow = hover.update(active && isHovered());
		// Blending must be on for the hover overlay's alpha to show through.
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		graphics.blitSprite(!active ? DISABLED : on.getAsBoolean() ? ACTIVE : BUTTON, x, y, width, height);
		if (glow > 0) {
			graphics.setColor(1, 1, 1, glow);
			graphics.blitSprite(HOVER, x, y, width, height);
			// The colour is restored to opaque white so later draws are not tinted.
			graphics.setColor(1, 1, 1, 1);
		}
		if (icon != null) {
			// Icons are 16x16 and centred in the button.
			icon.get().draw(graphics, x + (width - 16) / 2, y + (height - 16) / 2);
		} else {
			Component text = label.get();
			Font font = Minecraft.getInstance().font;
			// The extra pixel rounds odd leftover space to the right, and 7 is the glyph height
			// used for vertical centring.
			graphics.drawString(font, text, x + (width - font.width(text) + 1) / 2, y + (height - 7) / 2, active ? Ui.TEXT : Ui.MUTED, false);
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		// The message is otherwise empty, so narration takes the current label. Icon buttons
		// narrate nothing.
		setMessage(label.get());
		defaultButtonNarrationText(output);
	}
}
