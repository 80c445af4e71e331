// Stand-in for Minecraft's TagParser: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Reads SNBT text (the form Tag.toString writes) back into tags. */
public class TagParser {
    private static final Pattern DOUBLE_NOSUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    /** The whole text as one compound; anything but whitespace after it is an error. */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        return new TagParser(new StringReader(text)).readSingleStruct();
    }

    CompoundTag readSingleStruct() throws CommandSyntaxException {
        CompoundTag tag = readStruct();
        reader.skipWhitespace();
        if (reader.canRead()) throw error("Unexpected trailing data");
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw error("Expected value");
        char c = reader.peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        return readTypedValue();
    }

    protected Tag readTypedValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        int start = reader.getCursor();
        if (StringReader.isQuotedStringStart(reader.peek())) return StringTag.valueOf(reader.readQuotedString());
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw error("Expected value");
        }
        return type(text);
    }

    /** An unquoted word: a number when it has a number's form and fits, a boolean, else a string. */
    private static Tag type(String text) {
        try {
            if (FLOAT.matcher(text).matches()) return FloatTag.valueOf(Float.parseFloat(text.substring(0, text.length() - 1)));
            if (BYTE.matcher(text).matches()) return ByteTag.valueOf(Byte.parseByte(text.substring(0, text.length() - 1)));
            if (LONG.matcher(text).matches()) return LongTag.valueOf(Long.parseLong(text.substring(0, text.length() - 1)));
            if (SHORT.matcher(text).matches()) return ShortTag.valueOf(Short.parseShort(text.substring(0, text.length() - 1)));
            if (INT.matcher(text).matches()) return IntTag.valueOf(Integer.parseInt(text));
            if (DOUBLE.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(text.substring(0, text.length() - 1)));
            if (DOUBLE_NOSUFFIX.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(text));
            if ("true".equalsIgnoreCase(text)) return ByteTag.ONE;
            if ("false".equalsIgnoreCase(text)) return ByteTag.ZERO;
        } catch (NumberFormatException e) {
            // out of range: kept as text
        }
        return StringTag.valueOf(text);
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = readKey();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw error("Expected key");
            }
            expect(':');
            tag.put(key, readValue());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw error("Expected key");
        }
        expect('}');
        return tag;
    }

    private String readKey() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw error("Expected key");
        return reader.readString();
    }

    private Tag readList() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') return readArray();
        expect('[');
        reader.skipWhitespace();
        if (!reader.canRead()) throw error("Expected value");
        ListTag list = new ListTag();
        while (reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = readValue();
            if (!list.addTag(list.size(), value)) {
                reader.setCursor(start);
                throw error("Can't insert " + value.getId() + " into list of " + list.getElementType());
            }
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw error("Expected value");
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        int start = reader.getCursor();
        char kind = reader.read();
        reader.read();
        reader.skipWhitespace();
        if (!reader.canRead()) throw error("Expected value");
        byte element = switch (kind) {
            case 'B' -> Tag.TAG_BYTE;
            case 'L' -> Tag.TAG_LONG;
            case 'I' -> Tag.TAG_INT;
            default -> {
                reader.setCursor(start);
                throw error("Invalid array type '" + kind + "'");
            }
        };
        List<Number> values = new ArrayList<>();
        while (reader.peek() != ']') {
            int at = reader.getCursor();
            Tag value = readValue();
            if (value.getId() != element) {
                reader.setCursor(at);
                throw error("Can't insert " + value.getId() + " into array of " + element);
            }
            values.add(((NumericTag) value).getAsNumber());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw error("Expected value");
        }
        expect(']');
        return switch (element) {
            case Tag.TAG_BYTE -> new ByteArrayTag(values.stream().map(Number::byteValue).toList());
            case Tag.TAG_LONG -> new LongArrayTag(values.stream().map(Number::longValue).toList());
            default -> new IntArrayTag(values.stream().map(Number::intValue).toList());
        };
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }

    private CommandSyntaxException error(String message) {
        // Minecraft raises these errors through its own exception types with translated messages,
        // and this stub puts plain English text in their place.
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }
}
