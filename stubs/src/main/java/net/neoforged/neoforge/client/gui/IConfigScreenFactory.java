// Stand-in for NeoForge's IConfigScreenFactory: only the members this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Makes a mod's config screen, opened from the mod list. */
@FunctionalInterface
public interface IConfigScreenFactory extends net.neoforged.fml.IExtensionPoint {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
