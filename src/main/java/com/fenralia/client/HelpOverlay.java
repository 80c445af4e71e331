/*
 * Draws a dimmed, paged help manual over a screen and turns clicks and scrolling into page
 * changes. Each render call lays the sections out again for the current screen size, then clamps
 * the page. It then sizes and centres the panel and stores the page count and panel bounds in
 * fields. click, scroll and isOverClose compute their hit areas from those fields. They therefore
 * act on the layout of the last rendered frame and give meaningful hits only after render has run.
 */
package com.fenralia.client;

import com.fenralia.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The paged help manual drawn over a screen.
 */
final class HelpOverlay {

    /**
     * The panel is at most 300 pixels wide and leaves a 12-pixel margin. Its body is at most 200
     * pixels tall.
     */
    private static final int MARGIN = 12;
    private static final int PADDING = 10;
    private static final int MAX_WIDTH = 300;
    private static final int MAX_BODY = 200;
    private static final int SECTION_GAP = 6;
    private static final int HEADER = 18;
    private static final int FOOTER = 16;
    private static final int ARROW = 9;

    private final Font font;
    private final Component title;
    private final List<Section> sections;

    /**
     * Zero-based current page. pages starts at 1 so that paging before the first render stays in
     * bounds.
     */
    private int page;
    private int pages = 1;

    /**
     * Panel bounds are recomputed on every render call.
     */
    private int panelX, panelY, panelWidth, panelHeight;

    HelpOverlay(Font font, Component title, List<Section> sections) {
        this.font = font;
        this.title = title;
        this.sections = sections;
    }

    private int closeX() {
        // The close icon is 10 pixels wide and sits just inside the right padding.
        return panelX + panelWidth - PADDING - 10;
    }

    boolean isOverClose(double mouseX, double mouseY, int screenWidth) {
        int x = closeX();
        int y = panelY + PADDING - 1;
        // The hit box reaches 2 pixels beyond each side of the 10 × 10 icon.
        return mouseX >= x - 2 && mouseX < x + 10 + 2 && mouseY >= y - 2 && mouseY < y + 10 + 2;
    }

    private int footerY() {
        return panelY + panelHeight - PADDING - 8;
    }

    private boolean isOverArrow(double mouseX, double mouseY, int x) {
        // Horizontally 2 pixels of slack on each side. Vertically from 2 pixels above the footer
        // text to 10 pixels below its top.
        return mouseX >= x - 2 && mouseX < x + ARROW + 2 && mouseY >= footerY() - 2 && mouseY < footerY() + 10;
    }

    private int previousX() {
        return panelX + PADDING;
    }

    private int nextX() {
        // Past the previous arrow's 9-pixel slot, a 4-pixel gap, the page text and another 4-pixel
        // gap, so the arrow moves as the page text widens.
        return panelX + PADDING + ARROW + 4 + font.width(pageText()) + 4;
    }

    private String pageText() {
        // Shown one-based. For example, page 0 of 3 reads "1/3".
        return (page + 1) + "/" + pages;
    }

    /** @return true when a page arrow took the click */
    boolean click(double mouseX, double mouseY) {
        // Arrow clicks count only with more than one page and room to move. A click on a disabled
        // arrow returns false.
        if (pages > 1 && isOverArrow(mouseX, mouseY, previousX()) && page > 0) {
            page--;
            Ui.click();
            return true;
        }
        if (pages > 1 && isOverArrow(mouseX, mouseY, nextX()) && page < pages - 1) {
            page++;
            Ui.click();
            return true;
        }
        return false;
    }

    void scroll(double amount) {
        // A negative amount, the wheel turned down, moves forward. Both directions stop at the
        // first and last page.
        if (amount < 0 && page < pages - 1) page++;
        else if (amount > 0 && page > 0) page--;
    }

    /** One laid out line. {@code null} text is a blank spacer. */
    private record Line(FormattedCharSequence text, boolean heading, int height) {
    }

    /**
     * Lays the sections out into pages. A section that fits on a page is moved whole to the next page rather
     * than split; a section taller than a page is broken line by line.
     */
    private List<List<Line>> paginate(int width, int height) {
        List<List<Line>> pages = new ArrayList<>();
        List<Line> current = new ArrayList<>();
        int used = 0;
        for (Section section : sections) {
            List<Line> block = new ArrayList<>();
            // Headings are drawn 5px right of their bullet, so they wrap narrower.
            font.split(section.heading(), width - 5).forEach(line ->
                    block.add(new Line(line, true, font.lineHeight + 2)));
            font.split(section.body(), width).forEach(line ->
                    block.add(new Line(line, false, font.lineHeight)));
            // Heading lines count lineHeight + 2 and body lines count lineHeight.
            int blockHeight = block.stream().mapToInt(Line::height).sum();
            int gap = current.isEmpty() ? 0 : SECTION_GAP;
            // The gap counts in the fit test, so a block kept on this page never overruns it.
            if (!current.isEmpty() && used + gap + blockHeight > height && blockHeight <= height) {
                pages.add(current);
                current = new ArrayList<>();
                used = 0;
                gap = 0;
            }
            if (gap > 0) {
                // A null-text line carries the gap, so it takes space but draws nothing.
                current.add(new Line(null, false, gap));
                used += gap;
            }
            for (Line line : block) {
                // The non-empty check places a line taller than the page alone on its own page, so
                // no empty pages are added.
                if (used + line.height() > height && !current.isEmpty()) {
                    pages.add(current);
                    current = new ArrayList<>();
                    used = 0;
                }
                current.add(line);
                used += line.height();
            }
        }
        // At least one page always exists, even with no sections, so render can index it.
        if (!current.isEmpty() || pages.isEmpty()) pages.add(current);
        return pages;
    }

    void render(GuiGraphics graphics, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        graphics.pose().pushPose();
        // Moved forward in depth so the overlay covers the screen's widgets and item icons.
        graphics.pose().translate(0, 0, 450);
        graphics.fill(0, 0, screenWidth, screenHeight, 0xA0080A0C);

        panelWidth = Math.min(MAX_WIDTH, screenWidth - MARGIN * 2);
        int textWidth = panelWidth - PADDING * 2;
        // At least three text lines tall, and otherwise the smaller of 200 and the space left
        // after margins, padding, header and footer.
        int bodyHeight = Math.max(font.lineHeight * 3, Math.min(MAX_BODY, screenHeight - MARGIN * 2
                - PADDING * 2 - HEADER - FOOTER));
        List<List<Line>> laid = paginate(textWidth, bodyHeight);
        pages = laid.size();
        // Pulls the page back in range when a resize leaves fewer pages.
        page = Math.min(page, pages - 1);
        // Sized to the tallest page, so the panel keeps one height while paging.
        int body = laid.stream().mapToInt(lines -> lines.stream().mapToInt(Line::height).sum()).max().orElse(0);
        panelHeight = PADDING * 2 + HEADER + body + FOOTER;

        panelX = (screenWidth - panelWidth) / 2;
        // Never starts above the margin. A panel taller than the screen extends off the bottom.
        panelY = Math.max(MARGIN, (screenHeight - panelHeight) / 2);
        Ui.panel(graphics, panelX, panelY, panelWidth, panelHeight);
        Ui.header(graphics, font, title, panelX + PADDING, panelY + PADDING);
        graphics.blitSprite(isOverClose(mouseX, mouseY, screenWidth) ? Ui.REMOVE_HOVER : Ui.REMOVE,
                closeX(), panelY + PADDING - 1, 10, 10);
        Ui.divider(graphics, panelX + PADDING, panelY + PADDING + 12, panelWidth - PADDING * 2);

        int y = panelY + PADDING + HEADER;
        for (Line line : laid.get(page)) {
            if (line.text() != null) {
                if (line.heading()) {
                    // A 2 × 7 accent bullet. The heading text starts 5 pixels right of it, which
                    // matches the narrower wrap in paginate.
                    graphics.fill(panelX + PADDING, y, panelX + PADDING + 2, y + 7, Ui.ACCENT);
                    graphics.drawString(font, line.text(), panelX + PADDING + 5, y, Ui.ACCENT, false);
                } else {
                    graphics.drawString(font, line.text(), panelX + PADDING, y, Ui.TEXT, false);
                }
            }
            // Spacer lines advance y as well, which keeps the gaps between sections.
            y += line.height();
        }

        if (pages > 1) {
            arrow(graphics, "<", previousX(), page > 0, mouseX, mouseY);
            graphics.drawString(font, pageText(), previousX() + ARROW + 4, footerY(), Ui.TEXT, false);
            arrow(graphics, ">", nextX(), page < pages - 1, mouseX, mouseY);
        }
        // Closing hint, right-aligned in the footer.
        Component close = Ui.text("help.close");
        graphics.drawString(font, close, panelX + panelWidth - PADDING - font.width(close), footerY(),
                Ui.MUTED, false);
        graphics.pose().popPose();
    }

    private void arrow(GuiGraphics graphics, String text, int x, boolean enabled, int mouseX, int mouseY) {
        // Disabled arrows draw in dark grey. Enabled arrows draw in the accent colour on hover.
        int color = !enabled ? 0xFF2F353B
                : isOverArrow(mouseX, mouseY, x) ? Ui.ACCENT : Ui.TEXT;
        // Centred within the 9-pixel arrow slot.
        graphics.drawString(font, text, x + (ARROW - font.width(text)) / 2, footerY(), color, false);
    }

    /**
     * Each section's heading and body are wrapped separately, and a heading always starts its own
     * block.
     */
    record Section(Component heading, Component body) {
    }
}
