// Stand-in for Minecraft's Rect2i: only the members this mod calls.
package net.minecraft.client.renderer;

/** A screen rectangle: corner, width and height. */
public class Rect2i {
    private int xPos;
    private int yPos;
    private int width;
    private int height;

    public Rect2i(int x, int y, int width, int height) {
        this.xPos = x;
        this.yPos = y;
        this.width = width;
        this.height = height;
    }

    /** The overlap of the two rectangles (empty: zero width or height). */
    public Rect2i intersect(Rect2i other) {
        int x1 = Math.max(xPos, other.xPos);
        int y1 = Math.max(yPos, other.yPos);
        int x2 = Math.min(xPos + width, other.xPos + other.width);
        int y2 = Math.min(yPos + height, other.yPos + other.height);
        xPos = x1;
        yPos = y1;
        width = Math.max(0, x2 - x1);
        height = Math.max(0, y2 - y1);
        return this;
    }

    public int getX() { return xPos; }

    public int getY() { return yPos; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override
    public String toString() { return "Rect2i{" + xPos + "," + yPos + " " + width + "x" + height + "}"; }
}
