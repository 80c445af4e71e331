// Stand-in for Minecraft's ComponentSerialization: only the members this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.jetbrains.annotations.Nullable;

/**
 * Components as JSON text, the game's chat format: {"text"|"translate","with","fallback",
 * "color","bold","italic","underlined","strikethrough","obfuscated","extra"}.
 */
public class ComponentSerialization {
    /**
     * The codec turns a component into one string of JSON text, so any format it writes into, NBT
     * or JSON, gets a string; Minecraft's component codec writes the component as structured data
     * instead, an object or compound with these keys.
     */
    public static final Codec<Component> CODEC = Codec.STRING.comapFlatMap(ComponentSerialization::read, ComponentSerialization::toJson);
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = streamCodec();
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = ByteBufCodecs.optional(STREAM_CODEC);

    /**
     * This codec sends the component as a length-prefixed JSON string; Minecraft's stream codec
     * sends the component's NBT form through the registry-aware buffer, so the bytes written here
     * are not the ones the game puts on the wire.
     */
    private static <B extends ByteBuf> StreamCodec<B, Component> streamCodec() {
        return new StreamCodec<>() {
            @Override
            public Component decode(B buf) {
                String json = ByteBufCodecs.STRING_UTF8.decode(buf);
                return read(json).getOrThrow(io.netty.handler.codec.DecoderException::new);
            }

            @Override
            public void encode(B buf, Component component) { ByteBufCodecs.STRING_UTF8.encode(buf, toJson(component)); }
        };
    }

    private static DataResult<Component> read(String json) {
        try {
            return DataResult.success(fromJson(json));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Not a component: " + json + " (" + e.getMessage() + ")");
        }
    }

    static String toJson(Component component) { return toTree(component).toString(); }

    static MutableComponent fromJson(String json) { return fromTree(JsonParser.parseString(json)); }

    private static JsonElement toTree(Component component) {
        JsonObject out = new JsonObject();
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents t) {
            out.addProperty("translate", t.getKey());
            if (t.getFallback() != null) out.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : t.getArgs()) with.add(argTree(arg));
                out.add("with", with);
            }
        } else {
            out.addProperty("text", contents.text());
        }
        Style style = component.getStyle();
        if (style.getColor() != null) out.addProperty("color", style.getColor().serialize());
        addFlag(out, "bold", style.boldRaw());
        addFlag(out, "italic", style.italicRaw());
        addFlag(out, "underlined", style.underlinedRaw());
        addFlag(out, "strikethrough", style.strikethroughRaw());
        addFlag(out, "obfuscated", style.obfuscatedRaw());
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sibling : component.getSiblings()) extra.add(toTree(sibling));
            out.add("extra", extra);
        }
        return out;
    }

    private static JsonElement argTree(@Nullable Object arg) {
        if (arg instanceof Component c) return toTree(c);
        if (arg instanceof Number n) return new JsonPrimitive(n);
        if (arg instanceof Boolean b) return new JsonPrimitive(b);
        return new JsonPrimitive(String.valueOf(arg));
    }

    private static void addFlag(JsonObject out, String name, @Nullable Boolean value) {
        if (value != null) out.addProperty(name, value);
    }

    private static MutableComponent fromTree(JsonElement tree) {
        if (tree.isJsonPrimitive()) return Component.literal(tree.getAsString());
        if (tree.isJsonArray()) {
            MutableComponent out = null;
            for (JsonElement e : tree.getAsJsonArray()) {
                if (out == null) out = fromTree(e);
                else out.append(fromTree(e));
            }
            if (out == null) throw new JsonParseException("Empty component list");
            return out;
        }
        JsonObject obj = tree.getAsJsonObject();
        MutableComponent out;
        if (obj.has("translate")) {
            Object[] args = TranslatableContents.NO_ARGS;
            if (obj.has("with")) {
                JsonArray with = obj.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) args[i] = argFromTree(with.get(i));
            }
            String fallback = obj.has("fallback") ? obj.get("fallback").getAsString() : null;
            out = MutableComponent.create(new TranslatableContents(obj.get("translate").getAsString(), fallback, args));
        } else if (obj.has("text")) {
            out = MutableComponent.create(PlainTextContents.create(obj.get("text").getAsString()));
        } else {
            // Minecraft also reads components whose contents are a keybind, score, selector or NBT
            // path; in this stub any object without text or translate throws.
            throw new JsonParseException("Component has neither text nor translate: " + obj);
        }
        Style style = Style.EMPTY;
        if (obj.has("color")) {
            TextColor color = TextColor.parseColor(obj.get("color").getAsString());
            if (color == null) throw new JsonParseException("Bad colour: " + obj.get("color"));
            style = style.withColor(color);
        }
        if (obj.has("bold")) style = style.withBold(obj.get("bold").getAsBoolean());
        if (obj.has("italic")) style = style.withItalic(obj.get("italic").getAsBoolean());
        if (obj.has("underlined")) style = style.withUnderlined(obj.get("underlined").getAsBoolean());
        if (obj.has("strikethrough")) style = style.withStrikethrough(obj.get("strikethrough").getAsBoolean());
        if (obj.has("obfuscated")) style = style.withObfuscated(obj.get("obfuscated").getAsBoolean());
        out.setStyle(style);
        if (obj.has("extra")) for (JsonElement e : obj.getAsJsonArray("extra")) out.append(fromTree(e));
        return out;
    }

    private static Object argFromTree(JsonElement tree) {
        if (tree.isJsonPrimitive()) {
            JsonPrimitive p = tree.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) {
                String text = p.getAsString();
                try {
                    long value = Long.parseLong(text);
                    return value == (int) value ? (Object) (int) value : (Object) value;
                } catch (NumberFormatException e) {
                    return p.getAsDouble();
                }
            }
            return p.getAsString();
        }
        return fromTree(tree);
    }
}
