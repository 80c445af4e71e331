// Stand-in for Minecraft's NarratedElementType: only the members this mod calls.
package net.minecraft.client.gui.narration;

/** What a piece of narration describes. */
public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
