// Stand-in for NeoForge's ConfigurationScreen: only the members this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import java.util.List;

/** The generic config screen of a mod: one entry per registered config (no widgets are built here). */
public class ConfigurationScreen extends Screen {
    protected final ModContainer mod;
    protected final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("fml.configuration.title", mod.getModId()));
        this.mod = mod;
        this.parent = parent;
    }

    /** The configs this screen offers. */
    public List<ModConfig> configs() {
        return mod.getConfigs();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
