package com.fenralia.client.ui;

import java.util.List;

import net.minecraft.network.chat.Component;

/** A widget with its own tooltip, resolved only when it is actually hovered. */
public interface HasTooltip {
    /** The lines for the given mouse position. */
    List<Component> tooltip(double mouseX, double mouseY);
}
