// Stand-in for NeoForge's IAbstractWidgetExtension: only the members this mod calls.
package net.neoforged.neoforge.client.extensions;

import net.minecraft.client.gui.components.AbstractWidget;

/** NeoForge's additions to widgets: a click handler that knows the mouse button. */
public interface IAbstractWidgetExtension {
    private AbstractWidget self() {
        return (AbstractWidget) this;
    }

    /** Called for an accepted click; by default the button-less onClick. */
    default void onClick(double mouseX, double mouseY, int button) {
        self().onClick(mouseX, mouseY);
    }
}
