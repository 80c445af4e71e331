package com.fenralia.wireless;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The status of a pad's resource, with the colour it is shown in.
 */
public enum PadStatus {
    /**
     * The order of constants may matter wherever statuses are written by ordinal.
     */
    IDLE(ChatFormatting.GRAY),
    SENDING(ChatFormatting.GREEN),
    RECEIVING(ChatFormatting.GREEN),
    WAITING(ChatFormatting.YELLOW),
    NO_DESTINATION(ChatFormatting.YELLOW),
    NO_CHANNEL(ChatFormatting.RED),
    NO_PERMISSION(ChatFormatting.RED),
    UNAVAILABLE(ChatFormatting.RED),
    UNLOADED(ChatFormatting.GRAY),
    OFF_SCHEDULE(ChatFormatting.GRAY),
    HIDDEN(ChatFormatting.DARK_GRAY);

    private final ChatFormatting color;

    PadStatus(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting color() {
        return color;
    }

    /** The language key this status reads off, {@code gui.fenralia.pad.status.*}. */
    public String translationKey() {
        // Lowercased with the root locale so the key is the same whatever the system language.
        return "gui.fenralia.pad.status." + name().toLowerCase(Locale.ROOT);
    }

    public MutableComponent text() {
        return Component.translatable(translationKey()).withStyle(color);
    }

    /** The short, unstyled form of the status text. */
    public MutableComponent shortText() {
        // Same naming as the long key with a short segment; unlike text, no colour is added.
        return Component.translatable("gui.fenralia.pad.status.short." + name().toLowerCase(Locale.ROOT));
    }
}
