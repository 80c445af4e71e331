package com.fenralia.client.ui;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A framework text field. Instead of {@link EditBox}'s own border it draws one of the frame sprites,
 * and leaves the editing - typing, caret, selection, clipboard - to {@code EditBox} itself.
 *
 * <p>The {@code EditBox} bounds cover only the text line inside the frame; the frame adds padding
 * around it, and the text colour changes with validity.
 */
public class UiField extends EditBox implements HasTooltip {

	public static final ResourceLocation FIELD = Ui.sprite("widget/field");
	public static final ResourceLocation HOVER = Ui.sprite("widget/field_hover");
	public static final ResourceLocation FOCUSED = Ui.sprite("widget/field_focused");
	public static final ResourceLocation INVALID = Ui.sprite("widget/field_invalid");

	private static final int PADDING = 4;

	private final int frameWidth;
	private final int frameHeight;

	private final Supplier<List<Component>> tooltip;
	/**
	 * Defaults to always valid, so a field never given a check keeps the normal frame and text
	 * colour.
	 */
	private BooleanSupplier valid = () -> true;

	public UiField(Font font, int x, int y, int width, int height, Supplier<List<Component>> tooltip) {
		// The text line is fixed at 8 pixels high and centred in the frame, and the side padding
		// comes off both edges. For example, a 100x20 frame at (10,10) gives an EditBox at (14,16)
		// that is 92 wide.
		super(font, x + PADDING, y + (height - 8) / 2, width - PADDING * 2, 8, Component.empty());
		this.frameWidth = width;
		this.frameHeight = height;
		this.tooltip = tooltip;
		setBordered(false);
		// Same colour as the valid case in renderWidget, so the first frame drawn before any
		// validity check matches later ones.
		setTextColor(Ui.TEXT);
		setTextShadow(false);
	}

	/**
	 * Checked on every render, so the supplier can read live state and the frame follows it
	 * without extra calls.
	 */
	public UiField valid(BooleanSupplier valid) {
		this.valid = valid;
		return this;
	}

	/** The frame is {@link #PADDING} wider on each side of the field's own bounds. */
	private int frameX() {
		return getX() - PADDING;
	}

	/** The 8-pixel text line sits vertically centred in the frame. */
	private int frameY() {
		// Reverses the constructor's centring using the stored frame height, so the frame stays
		// put if only the field position is moved.
		return getY() - (frameHeight - 8) / 2;
	}

	private boolean inFrame(double mouseX, double mouseY) {
		return mouseX >= frameX() && mouseX < frameX() + frameWidth
				&& mouseY >= frameY() && mouseY < frameY() + frameHeight;
	}

	/**
	 * Clicks count anywhere in the frame, not only in the text interior; {@code isMouseOver} uses the
	 * same area.
	 */
	@Override
	protected boolean clicked(double mouseX, double mouseY) {
		// Uses the whole frame, padding included; the EditBox bounds alone would ignore clicks on
		// the padding.
		return active && visible && inFrame(mouseX, mouseY);
	}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return active && visible && inFrame(mouseX, mouseY);
	}

	@Override
	public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (!isVisible()) {
			return;
		}

		boolean ok = valid.getAsBoolean();
		// Invalid wins over focus, and focus wins over hover, so an invalid field stays red even
		// while being edited.
		ResourceLocation frame = !ok ? INVALID : isFocused() ? FOCUSED : inFrame(mouseX, mouseY) ? HOVER : FIELD;
		graphics.blitSprite(frame, frameX(), frameY(), frameWidth, frameHeight);

		// Set before super draws the text, because the base widget reads the text colour while
		// drawing.
		setTextColor(ok ? Ui.TEXT : Ui.DANGER);
		super.renderWidget(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public List<Component> tooltip(double mouseX, double mouseY) {
		return tooltip.get();
	}
}
