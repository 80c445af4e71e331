// Stand-in for Minecraft's Component: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.jetbrains.annotations.Nullable;

/** Chat text: contents, a style and sibling components that follow it. */
public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The whole text: these contents, then each sibling's text. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default String getString(int maxLength) {
        String text = getString();
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    /** The text as characters in display order, each with its style. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        java.util.List<net.minecraft.util.FormattedCharSequence> parts = new java.util.ArrayList<>();
        visitStyled(this, Style.EMPTY, parts);
        return net.minecraft.util.FormattedCharSequence.composite(parts);
    }

    private static void visitStyled(Component component, Style parent, java.util.List<net.minecraft.util.FormattedCharSequence> parts) {
        Style style = component.getStyle().applyTo(parent);
        parts.add(net.minecraft.util.FormattedCharSequence.forward(component.getContents().text(), style));
        for (Component sibling : component.getSiblings()) visitStyled(sibling, style, parts);
    }

    /**
     * Each sibling is copied recursively, so the result shares no sibling objects with the
     * original; Minecraft's copy puts the same sibling instances into a new list.
     */
    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

}
