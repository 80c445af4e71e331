package com.fenralia.client.ui;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A hand-drawn tab. An open tab is filled and carries an accent line along its bottom edge; a closed
 * one is only highlighted while hovered.
 *
 * <p>A vanilla button, so it handles its own clicks, takes focus, and narrates.
 */
public class UiTab extends AbstractButton implements HasTooltip {

	private final Supplier<Component> name;
	private final BooleanSupplier open;
	/** Colour of the accent line under an open tab. */
	private final IntSupplier line;
	private final Supplier<List<Component>> tooltip;
	private final Runnable onOpen;

	public UiTab(int x, int y, int width, int height, Supplier<Component> name, BooleanSupplier open,
			IntSupplier line, Supplier<List<Component>> tooltip, Runnable onOpen) {
		super(x, y, width, height, Component.empty());
		this.name = name;
		this.open = open;
		this.line = line;
		this.tooltip = tooltip;
		this.onOpen = onOpen;
	}

	@Override
	public void onPress() {
		// Pressing an already open tab does nothing, so onOpen runs only on a change of tab.
		if (!open.getAsBoolean()) {
			onOpen.run();
		}
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		boolean on = open.getAsBoolean();

		// The open fill is drawn first and the accent line last, so the line sits on top of the
		// fill.
		if (on) {
			graphics.fill(getX(), getY(), getX() + width, getY() + height, Ui.TAB_OPEN);
		} else if (isHovered()) {
			graphics.fill(getX(), getY(), getX() + width, getY() + height, Ui.HOVER);
		}

		Font font = Minecraft.getInstance().font;
		Component text = name.get();
		// The +1 rounds the centring offset up for an odd leftover width, so the text shifts right
		// by one pixel rather than left.
		graphics.drawString(font, text, getX() + (width - font.width(text) + 1) / 2, getY() + 3,
				on ? Ui.TEXT : Ui.MUTED, false);

		if (on) {
			// A one-pixel strip along the bottom edge, inside the tab's own bounds.
			graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, line.getAsInt());
		}
	}

	@Override
	public List<Component> tooltip(double mouseX, double mouseY) {
		return tooltip.get();
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput narration) {
		// The message is built with an empty component, so it is refreshed from the name before
		// narrating; a name that changes is narrated as it currently reads.
		setMessage(name.get());
		defaultButtonNarrationText(narration);
	}
}
