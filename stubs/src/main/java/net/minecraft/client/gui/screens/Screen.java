// Stand-in for Minecraft's Screen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/**
 * A full-window GUI: its widgets (children take input, renderables are drawn), a title and a size.
 * init(Minecraft, width, height) sets it up and runs init(); rebuildWidgets() clears the widgets and runs init() again.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    /** The keys held down right now: the stand-in's keyboard, which the host sets as a window would report them. */
    private static final Set<Integer> HELD_KEYS = ConcurrentHashMap.newKeySet();

    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    @Nullable protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Set up for a window of this size: the first time runs init(), later times rebuild the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (initialized) rebuildWidgets();
        else init();
        initialized = true;
    }

    protected void init() {}

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    public void tick() {}

    public void removed() {}

    @Override
    public List<? extends GuiEventListener> children() { return children; }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(listener);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    /** Draws the background, then every renderable in the order added. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing, unlike Minecraft, which darkens or blurs what lies behind the screen.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /** Escape closes the screen; other keys go to the focused widget. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // No Tab or arrow focus moves happen here, unlike Minecraft's Screen.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /**
     * Checks only the control keys, unlike Minecraft, which checks the command keys instead on
     * macOS.
     */
    public static boolean hasControlDown() { return HELD_KEYS.contains(341) || HELD_KEYS.contains(345); }

    public static boolean hasShiftDown() { return HELD_KEYS.contains(340) || HELD_KEYS.contains(344); }

    public static boolean hasAltDown() { return HELD_KEYS.contains(342) || HELD_KEYS.contains(346); }

    public static boolean isCut(int keyCode) { return keyCode == 88 && hasControlDown() && !hasShiftDown() && !hasAltDown(); }

    public static boolean isPaste(int keyCode) { return keyCode == 86 && hasControlDown() && !hasShiftDown() && !hasAltDown(); }

    public static boolean isCopy(int keyCode) { return keyCode == 67 && hasControlDown() && !hasShiftDown() && !hasAltDown(); }

    public static boolean isSelectAll(int keyCode) { return keyCode == 65 && hasControlDown() && !hasShiftDown() && !hasAltDown(); }
}
