package com.fenralia.client.ui;

import com.fenralia.FenraLia;
import com.fenralia.cable.Resource;
import com.fenralia.wireless.PadStatus;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.DyeColor;

/**
 * The palette, sprites and drawing helpers the screens share.
 */
public final class Ui {
	public static final int TEXT = 0xFFE6EAED;
	public static final int MUTED = 0xFF8C969F;

	/** Titles and section ticks. */
	public static final int ACCENT = 0xFF6FDB9B;
	/** Errors. */
	public static final int DANGER = 0xFFEF7C79;
	/** Warnings. */
	public static final int WARNING = 0xFFF2C66D;
	/** Informational text. */
	public static final int INFO = 0xFF6FC8D8;
	/** A tooltip holds this much text; longer wraps instead of running off the screen. */
	public static final int TOOLTIP_WIDTH = 200;

	/** A picked row, a selected tab and a picker dot: a filled footprint, edged bright. */
	public static final int PICKED = 0xFF263744;
	public static final int HIGHLIGHT = 0xFF4FD1E8;
	/** A row under the cursor: frosted over the panel whatever it paints on. */
	public static final int HOVER = 0x10FFFFFF;
	/** A card face and the lines around a card. */
	public static final int CARD = 0xFF262B31;
	public static final int CARD_EDGE = 0xFF30363D;
	/** A box's border and fill. */
	public static final int BOX_EDGE = 0xFF535B63;
	public static final int BOX_INSIDE = 0xFF111316;
	/** A faint guide line and section divider. */
	public static final int GUIDE = 0xFF2F353B;
	/** Dark ink on a bright fill. */
	public static final int INK = 0xFF0E1012;
	/** A tab open into its view. */
	public static final int TAB_OPEN = 0xFF2E343B;

	/** Colour coding for pads: amber sends, green receives and grey is off. */
	public static final int SEND = 0xFFF5B945;
	public static final int RECEIVE = 0xFF6FDC9A;
	public static final int SEND_FILL = 0xFFF5B945;
	public static final int RECEIVE_FILL = 0xFF6FDC9A;
	public static final int OFF_FILL = 0xFF5E6770;

	/** The floating remove control. */
	public static final ResourceLocation REMOVE = sprite("icon/remove");
	public static final ResourceLocation REMOVE_HOVER = sprite("icon/remove_hover");

	private static final ResourceLocation PANEL = sprite("panel");
	private static final ResourceLocation WELL = sprite("well");
	private static final ResourceLocation SLOT = sprite("slot");
	private static final Map<Resource, ResourceLocation> RESOURCE_ICONS = new EnumMap<>(Resource.class);

	static {
		for (Resource resource : Resource.values()) {
			// Every resource gets an icon, built once from its key, so icon never returns null for
			// a real value.
			RESOURCE_ICONS.put(resource, sprite("icon/" + resource.key()));
		}
	}

	private Ui() {
	}

	public static ResourceLocation sprite(String path) {
		return FenraLia.id(path);
	}

	public static ResourceLocation icon(Resource resource) {
		return RESOURCE_ICONS.get(resource);
	}

	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("gui.fenralia." + key, args);
	}

	/** A plain UI click: the same sound as vanilla's buttons. */
	public static void click() {
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
	}

	public static boolean within(double mouseX, double mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	/** A pixel arrow: a shaft with an open head, pointing down or up. */
	public static void arrow(GuiGraphics graphics, int x, int y, boolean down, int color) {
		graphics.fill(x + 2, y, x + 3, y + 7, color);
		if (down) {
			graphics.fill(x, y + 4, x + 5, y + 5, color);
			graphics.fill(x + 1, y + 5, x + 4, y + 6, color);
		} else {
			graphics.fill(x + 1, y + 1, x + 4, y + 2, color);
			graphics.fill(x, y + 2, x + 5, y + 3, color);
		}
	}

	/** A small pixel chevron for collapse toggles: open points down, closed right. */
	public static void chevron(GuiGraphics graphics, int x, int y, boolean open) {
		if (open) {
			graphics.fill(x, y + 1, x + 5, y + 2, MUTED);
			graphics.fill(x + 1, y + 2, x + 4, y + 3, MUTED);
			graphics.fill(x + 2, y + 3, x + 3, y + 4, MUTED);
		} else {
			graphics.fill(x + 1, y, x + 2, y + 5, MUTED);
			graphics.fill(x + 2, y + 1, x + 3, y + 4, MUTED);
			graphics.fill(x + 3, y + 2, x + 4, y + 3, MUTED);
		}
	}

	/** The shared picked-state wash: a filled footprint with a bright left edge. */
	public static void picked(GuiGraphics graphics, int x, int y, int width, int height) {
		graphics.fill(x, y, x + width, y + height, PICKED);
		graphics.fill(x, y, x + 1, y + height, HIGHLIGHT);
	}

	/** A card: a one-pixel frame in the given edge colour with cut corners, filled with the card face. */
	public static void card(GuiGraphics graphics, int x, int y, int width, int height, int edge) {
		// The two overlapping fills leave the four corner pixels unpainted, which gives the cut
		// corners.
		graphics.fill(x + 1, y, x + width - 1, y + height, edge);
		graphics.fill(x, y + 1, x + width, y + height - 1, edge);
		graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, CARD);
	}

	/** Mixes two packed colours channel by channel, {@code amount} parts toward {@code to}. */
	public static int mix(int from, int to, float amount) {
		int mixed = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = from >>> shift & 0xFF;
			int b = to >>> shift & 0xFF;
			// Each channel is rounded separately, and alpha is mixed too. Mixing 0x00 toward 0xFF
			// at 0.5 gives 0x80.
			mixed |= Math.round(a + (b - a) * amount) << shift;
		}
		return mixed;
	}

	/** A dye colour as an opaque GUI colour. */
	public static int color(DyeColor dye) {
		// Forces full alpha whatever the dye's upper byte holds.
		return 0xFF000000 | dye.getTextureDiffuseColor() & 0xFFFFFF;
	}

	/** A dye colour square inside a frame of the given edge colour and thickness. */
	public static void swatch(GuiGraphics graphics, int x, int y, int size, DyeColor dye, int edge, int frame) {
		graphics.fill(x, y, x + size, y + size, edge);
		graphics.fill(x + frame, y + frame, x + size - frame, y + size - frame, color(dye));
	}

	/** The fill colour for a pad status, picked from the status's chat colour; anything else is grey. */
	public static int color(PadStatus status) {
		return switch (status.color()) {
			case GREEN, DARK_GREEN -> RECEIVE;
			case YELLOW, GOLD -> SEND;
			case RED, DARK_RED -> DANGER;
			default -> OFF_FILL;
		};
	}

	/** The panel the screens sit in. */
	public static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
		graphics.blitSprite(PANEL, x, y, width, height);
	}

	/** A recessed well for grouped controls and lists. */
	public static void inset(GuiGraphics graphics, int x, int y, int width, int height) {
		graphics.blitSprite(WELL, x, y, width, height);
	}

	/** One 18x18 item slot; the caller draws the item. */
	public static void slot(GuiGraphics graphics, int x, int y) {
		graphics.blitSprite(SLOT, x, y, 18, 18);
	}

	/** A faint one-pixel guide line between sections. */
	public static void divider(GuiGraphics graphics, int x, int y, int width) {
		graphics.fill(x, y, x + width, y + 1, GUIDE);
	}

	/** A section title with a small accent bar in front of it. */
	public static void header(GuiGraphics graphics, Font font, Component text, int x, int y) {
		graphics.fill(x, y, x + 2, y + 7, ACCENT);
		graphics.drawString(font, text, x + 5, y, TEXT, false);
	}

	/**
	 * Draws {@code text} wrapped and centred inside a box, such as the message an empty list
	 * shows. Wrapping keeps the message inside the box instead of running off its edge.
	 */
	public static void centeredText(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int height, int color) {
		// Leaves 4 pixels of margin on each side before wrapping.
		List<FormattedCharSequence> lines = font.split(text, width - 8);
		// Centres the whole block of lines. If the text runs taller than the box, it spills above
		// and below equally.
		int lineY = y + (height - lines.size() * font.lineHeight) / 2;
		for (FormattedCharSequence line : lines) {
			// Each line is centred on its own width.
			graphics.drawString(font, line, x + (width - font.width(line)) / 2, lineY, color, false);
			lineY += font.lineHeight;
		}
	}

	/** Renders a tooltip with each line wrapped at {@link #TOOLTIP_WIDTH}. */
	public static void tooltip(GuiGraphics graphics, Font font, List<Component> lines, int mouseX, int mouseY) {
		List<FormattedCharSequence> wrapped = new ArrayList<>();
		for (Component line : lines) {
			wrapped.addAll(font.split(line, TOOLTIP_WIDTH));
		}
		graphics.renderTooltip(font, wrapped, mouseX, mouseY);
	}

	/** Secondary grey tooltip lines. */
	public static Component hint(Component text) {
		return text.copy().withStyle(ChatFormatting.GRAY);
	}

	/** Dark grey lines naming what an input does. */
	public static Component action(Component text) {
		return text.copy().withStyle(ChatFormatting.DARK_GRAY);
	}

	/** Text in palette colours. */
	public static MutableComponent muted(Component text) {
		// These colours match MUTED, ACCENT, DANGER, WARNING and INFO without the alpha byte, as
		// text colours take plain RGB. Change both places together.
		return text.copy().withColor(0x8C969F);
	}

	public static MutableComponent good(Component text) {
		return text.copy().withColor(0x6FDB9B);
	}

	public static MutableComponent bad(Component text) {
		return text.copy().withColor(0xEF7C79);
	}

	public static MutableComponent warn(Component text) {
		return text.copy().withColor(0xF2C66D);
	}

	public static MutableComponent info(Component text) {
		return text.copy().withColor(0x6FC8D8);
	}
}
