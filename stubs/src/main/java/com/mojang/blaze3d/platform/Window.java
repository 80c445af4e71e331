// Stand-in for Mojang's Window: only the members this mod calls.
package com.mojang.blaze3d.platform;

/** The game window: a fixed size in GUI pixels (GUI scale 1); nothing is shown. */
public final class Window {
    private int width;
    private int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the raw width, unlike Minecraft, which divides by the GUI scale.
     */
    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }
}
