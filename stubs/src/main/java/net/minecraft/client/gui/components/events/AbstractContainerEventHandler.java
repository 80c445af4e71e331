// Stand-in for Minecraft's AbstractContainerEventHandler: only the members this mod calls.
package net.minecraft.client.gui.components.events;

import org.jetbrains.annotations.Nullable;

/** Keeps the focused child and the dragging flag; moving the focus unfocuses the old child and focuses the new one. */
public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    @Nullable private GuiEventListener focused;
    private boolean isDragging;

    @Override
    public final boolean isDragging() { return isDragging; }

    @Override
    public final void setDragging(boolean dragging) { this.isDragging = dragging; }

    @Override
    public @Nullable GuiEventListener getFocused() { return focused; }

    @Override
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }
}
