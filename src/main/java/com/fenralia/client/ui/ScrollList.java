package com.fenralia.client.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A scrolling list of fixed-height rows inside a well, with a drawn track and thumb.
 *
 * <p>Each row is drawn, clicked and tooltipped by a {@link Rows} callback, at the position
 * given by {@link #rowY}. The row band is scissored so rows never paint over the border or
 * the scrollbar.
 */
public class ScrollList extends AbstractWidget implements HasTooltip {
	private static final ResourceLocation TRACK = Ui.sprite("widget/scroll_track");
	private static final ResourceLocation THUMB = Ui.sprite("widget/scroll_thumb");
	private static final ResourceLocation THUMB_HOVER = Ui.sprite("widget/scroll_thumb_hover");

	private static final int SCROLLBAR_WIDTH = 6;
	private static final int MIN_THUMB = 8;
	private static final int HOVER_ALPHA = 24;
	private static final int HOVER_EDGE = 0x4FD1E8;
	private static final int ROW_LINE = 0xFF23282D;

	private final int rowHeight;
	private final Rows rows;
	private final Supplier<Component> emptyText;
	private final Runnable onScroll;
	private final Map<Integer, Fade> fades = new HashMap<>();

	private double scroll;
	private boolean dragging;

	public ScrollList(int x, int y, int width, int height, int rowHeight, Rows rows, Supplier<Component> emptyText) {
		this(x, y, width, height, rowHeight, rows, emptyText, () -> {
		});
	}

	public ScrollList(int x, int y, int width, int height, int rowHeight, Rows rows, Supplier<Component> emptyText, Runnable onScroll) {
		super(x, y, width, height, Component.empty());
		this.rowHeight = rowHeight;
		this.rows = rows;
		this.emptyText = emptyText;
		this.onScroll = onScroll;
	}

	/**
	 * Draws single-line text that marquees back and forth when it is wider than the room left
	 * to it, instead of being cut off, inside a scissored band.
	 */
	public static void scrollingText(GuiGraphics graphics, Font font, Component text, int minX, int minY, int maxX, int maxY, int color) {
		int width = font.width(text);
		// Centres the 9-pixel line box vertically, one pixel lower. For minY 10 and maxY 30 the
		// text sits at y 11.
		int y = (minY + maxY - 9) / 2 + 1;
		int room = maxX - minX;
		if (width <= room) {
			graphics.drawString(font, text, minX, y, color, false);
			return;
		}
		int over = width - room;
		// A cosine ease to each end rests a moment at both sides before turning around.
		double seconds = Util.getMillis() / 1000.0;
		// The period grows with the overflow, half a second per hidden pixel, but it never drops
		// under three seconds. A 20-pixel overflow therefore takes ten seconds for each full
		// swing.
		double period = Math.max(over * 0.5, 3.0);
		// Maps the phase to 0..1, where 0 shows the start of the text and 1 scrolls it fully left
		// by the overflow.
		double along = Math.sin(Math.PI / 2 * Math.cos(2 * Math.PI * seconds / period)) / 2 + 0.5;
		graphics.enableScissor(minX, minY, maxX, maxY);
		graphics.drawString(font, text, minX - (int) Mth.lerp(along, 0, over), y, color, false);
		graphics.disableScissor();
	}

	/** The left edge of every row, for placing the contents the list draws. */
	public int rowX() {
		return getX() + 1;
	}

	/** The width of every row, for placing the contents the list draws. */
	public int rowWidth() {
		// Leaves one pixel of border on each side, a one-pixel gap and the scrollbar. A width of
		// 100 gives rows 91 pixels wide.
		return width - 2 - 1 - SCROLLBAR_WIDTH;
	}

	/** The top of a row at the current scroll. */
	public int rowY(int index) {
		// The scroll is truncated to whole pixels, so rows move in one-pixel steps. The thumb
		// maths still reads the fractional value.
		return top() + index * rowHeight - (int) scroll;
	}

	/** Scrolls to the bottom, for a list that grows at its end. */
	public void scrollToEnd() {
		scroll = maxScroll();
	}

	public double scroll() {
		return scroll;
	}

	public void setScroll(double scroll) {
		// Clamps against the current row count. If rows are added later, the next render clamps
		// again.
		this.scroll = Math.max(0, Math.min(scroll, maxScroll()));
	}

	private int top() {
		return getY() + 1;
	}

	private int viewHeight() {
		return height - 2;
	}

	private int maxScroll() {
		// Zero when all rows fit, which also hides the scrollbar and ignores the wheel. For 10
		// rows of 20 in a view of 150, the result is 50.
		return Math.max(0, rows.count() * rowHeight - viewHeight());
	}

	private int scrollbarX() {
		return getX() + width - 1 - SCROLLBAR_WIDTH;
	}

	private int thumbHeight() {
		// The thumb is sized to the share of the content in view, but never below MIN_THUMB. With
		// 200 pixels of rows in a 150 view, it is 112. The inner max avoids dividing by zero on an
		// empty list.
		return Math.max(MIN_THUMB, viewHeight() * viewHeight() / Math.max(1, rows.count() * rowHeight));
	}

	private int thumbY() {
		int max = maxScroll();
		// Places the thumb in proportion along the free track. The max check avoids dividing by
		// zero when nothing scrolls.
		return top() + (max == 0 ? 0 : (int) ((viewHeight() - thumbHeight()) * scroll / max));
	}

	/** The row under the pointer, or -1 when it is off the rows, on the scrollbar or past the last row. */
	private int rowAt(double mouseX, double mouseY) {
		if (mouseX < rowX() || mouseX >= rowX() + rowWidth() || mouseY < top() || mouseY >= top() + viewHeight()) {
			return -1;
		}
		// Adds the scroll back to turn a screen y into a content offset before dividing by the row
		// height.
		int index = (int) ((mouseY - top() + scroll) / rowHeight);
		return index < rows.count() ? index : -1;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Re-clamps every frame, because the row count can shrink between frames and leave the
		// scroll past the new end.
		scroll = Math.clamp(scroll, 0, maxScroll());
		Ui.inset(graphics, getX(), getY(), width, height);
		int count = rows.count();
		if (count == 0) {
			Ui.centeredText(graphics, Minecraft.getInstance().font, emptyText.get(), rowX(), top(), rowWidth(), viewHeight(), Ui.MUTED);
		}
		int hovered = rowAt(mouseX, mouseY);

		graphics.enableScissor(rowX(), top(), rowX() + rowWidth(), top() + viewHeight());
		// Draws only the rows that touch the view. An empty list gives last -1, so the loop does
		// not run.
		int last = Math.min(count - 1, (int) ((scroll + viewHeight() - 1) / rowHeight));
		for (int index = (int) (scroll / rowHeight); index <= last; index++) {
			int y = rowY(index);
			// The first row gets no separator line, so the top border is not doubled.
			if (index > 0) {
				graphics.fill(rowX(), y, rowX() + rowWidth(), y + 1, ROW_LINE);
			}
			// Keeps one fade per row index, so a fade follows the index and not the row's data
			// when rows shift.
			float glow = fades.computeIfAbsent(index, unused -> new Fade()).update(index == hovered);
			if (glow > 0) {
				int alpha = (int) (glow * HOVER_ALPHA);
				graphics.fill(rowX(), y, rowX() + rowWidth(), y + rowHeight, (alpha << 24) | 0xFFFFFF);
				graphics.fill(rowX(), y, rowX() + 1, y + rowHeight, ((int) (glow * 255) << 24) | HOVER_EDGE);
			}
			boolean under = index == hovered;
			rows.render(graphics, index, rowX(), y, rowWidth(), under ? mouseX - rowX() : -1, under ? mouseY - y : -1);
		}
		graphics.disableScissor();

		if (maxScroll() > 0) {
			// While dragging, the thumb stays lit even if the pointer leaves the bar.
			boolean overBar = dragging || mouseX >= scrollbarX() && mouseX < scrollbarX() + SCROLLBAR_WIDTH && mouseY >= top() && mouseY < top() + viewHeight();
			graphics.blitSprite(TRACK, scrollbarX(), top(), SCROLLBAR_WIDTH, viewHeight());
			graphics.blitSprite(overBar ? THUMB_HOVER : THUMB, scrollbarX(), thumbY(), SCROLLBAR_WIDTH, thumbHeight());
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (!visible || !active || !isMouseOver(mouseX, mouseY) || (button != 0 && button != 1)) {
			return false;
		}
		// Anything right of the scrollbar's left edge, inside the widget, counts as the bar. A
		// right-click there is consumed but does not drag.
		if (maxScroll() > 0 && mouseX >= scrollbarX()) {
			if (button == 0) {
				dragging = true;
				dragTo(mouseY);
			}
			return true;
		}
		int index = rowAt(mouseX, mouseY);
		if (index >= 0) {
			rows.click(index, (int) mouseX - rowX(), (int) mouseY - rowY(index), button);
		}
		// Clicks anywhere on the widget are consumed, including the gaps between rows, so widgets
		// beneath do not see them.
		return true;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (!dragging) {
			return false;
		}
		dragTo(mouseY);
		return true;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		boolean wasDragging = dragging;
		dragging = false;
		return wasDragging;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (!visible || !isMouseOver(mouseX, mouseY) || maxScroll() == 0) {
			return false;
		}
		// One wheel notch moves by one row height.
		scrollTo(scroll - scrollY * rowHeight);
		return true;
	}

	private void dragTo(double mouseY) {
		int track = viewHeight() - thumbHeight();
		// Centres the thumb on the pointer. A thumb that fills the track pins the scroll to the
		// top.
		double position = track <= 0 ? 0 : (mouseY - top() - thumbHeight() / 2.0) / track;
		scrollTo(position * maxScroll());
	}

	private void scrollTo(double target) {
		double next = Math.clamp(target, 0, maxScroll());
		// onScroll runs only when the position really changes, so a clamp at either end fires
		// nothing.
		if (next != scroll) {
			scroll = next;
			onScroll.run();
		}
	}

	@Override
	public List<Component> tooltip(double mouseX, double mouseY) {
		int index = rowAt(mouseX, mouseY);
		return index < 0 ? List.of() : rows.tooltip(index, (int) mouseX - rowX(), (int) mouseY - rowY(index));
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
	}

	/** Supplies, draws and handles the rows of a list; the list owns the scrolling. */
	public interface Rows {
		int count();

		void render(GuiGraphics graphics, int index, int x, int y, int width, int mouseX, int mouseY);

		void click(int index, int mouseX, int mouseY, int button);

		/** The row's tooltip, or an empty list. */
		List<Component> tooltip(int index, int mouseX, int mouseY);
	}
}
