// Stand-in for Minecraft's Language: only the members this mod calls.
package net.minecraft.locale;

import java.util.Map;

/** The current translations; the default has none, so a key stands for itself. */
public abstract class Language {
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** Stand-in helper: a language over a plain key to text map (the host fills it from lang files). */
    public static Language fromMap(Map<String, String> translations) {
        Map<String, String> copy = Map.copyOf(translations);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }

            @Override
            public boolean has(String key) { return copy.containsKey(key); }
        };
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);
}
