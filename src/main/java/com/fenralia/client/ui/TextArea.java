/*
 * Picks the border sprite each frame from a replaceable validity check and the focus state, and
 * answers tooltip requests from a supplier read fresh on each call; until valid is called the
 * check always passes.
 */
package com.fenralia.client.ui;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;

/**
 * A {@link MultiLineEditBox} with the same valid/invalid border a {@link UiField} draws and a
 * tooltip of its own.
 */
public class TextArea extends MultiLineEditBox implements HasTooltip {
	private final Supplier<List<Component>> tooltip;
	private BooleanSupplier valid = () -> true;

	public TextArea(Font font, int x, int y, int width, int height, Component placeholder, Supplier<List<Component>> tooltip) {
		super(font, x, y, width, height, placeholder, Component.empty());
		this.tooltip = tooltip;
	}

	/**
	 * Returns this so it can be chained onto construction.
	 */
	public TextArea valid(BooleanSupplier valid) {
		this.valid = valid;
		return this;
	}

	@Override
	protected void renderBorder(GuiGraphics graphics, int x, int y, int width, int height) {
		// The validity check outranks focus, so a failing box shows INVALID even while being
		// edited.
		graphics.blitSprite(!valid.getAsBoolean() ? UiField.INVALID : isFocused() ? UiField.FOCUSED : UiField.FIELD, x, y, width, height);
	}

	@Override
	public List<Component> tooltip(double mouseX, double mouseY) {
		return tooltip.get();
	}
}
