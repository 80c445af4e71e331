// Stand-in for Minecraft's Options: only the members this mod calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

/** The client options: the key bindings the mod reads. */
public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
}
