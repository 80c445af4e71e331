// Stand-in for Minecraft's NarrationElementOutput: only the members this mod calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Where a widget says what it is, for the narrator. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
