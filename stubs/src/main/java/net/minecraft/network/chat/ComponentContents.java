// Stand-in for Minecraft's ComponentContents: only the members this mod calls.
package net.minecraft.network.chat;

/** What a component says before its siblings: literal text or a translation. */
public interface ComponentContents {
    /** The plain text of these contents alone. */
    String text();
}
