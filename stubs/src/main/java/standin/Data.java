// Stand-in host part: loads the data files on the class path (tags, recipes, loot tables, lang) as the game does.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.common.CuriosStandIn;

/**
 * Reads {@code data/<namespace>/...} and {@code assets/<namespace>/lang/en_us.json} from every class path
 * root (the mod's resources and the stand-in's vanilla ones): tags into the registries, recipes into the
 * server's recipe manager, block loot tables for {@link Block#getDrops}, the lang into {@link Language}, and
 * Curios' slot types into its stand-in.
 */
public final class Data {
    /** Block loot tables by table id (namespace:blocks/path). */
    private static final Map<ResourceLocation, LootTable> LOOT = new HashMap<>();

    private Data() {
    }

    /** Loads everything; the registries must be filled, and the server made (its recipe manager is filled). */
    public static void load(MinecraftServer server) {
        loadTags();
        LOOT.clear();
        files("data", "loot_table/").forEach((id, urls) -> LOOT.put(id, LootTable.parse(read(urls.getLast()).getAsJsonObject())));
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        files("data", "recipe/").forEach((id, urls) -> {
            Recipe<?> recipe = recipe(read(urls.getLast()).getAsJsonObject());
            if (recipe != null) recipes.add(new RecipeHolder<>(id, recipe));
        });
        server.getRecipeManager().replaceRecipes(recipes);
        Map<String, String> lang = new HashMap<>();
        files("assets", "lang/").forEach((id, urls) -> {
            if (id.getPath().equals("en_us")) {
                urls.forEach(url -> read(url).getAsJsonObject().entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString())));
            }
        });
        Language.inject(Language.fromMap(lang));
        // Curios' slot types: data/<ns>/curios/slots/<id>.json, each with its size.
        Map<String, Integer> slotTypes = new HashMap<>();
        files("data", "curios/slots/").forEach((id, urls) -> slotTypes.put(id.getPath(), read(urls.getLast()).getAsJsonObject().get("size").getAsInt()));
        CuriosStandIn.slotTypes(slotTypes);
    }

    /** What the block drops by its loot table; a block without one drops nothing. */
    public static List<ItemStack> drops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable Entity breaker, ItemStack tool) {
        // The level, pos, breaker and tool arguments are ignored here, so drops never depend on
        // the tool or on the breaking entity. In the game the loot context carries them, and
        // conditions such as a tool match can use them.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        LootTable table = id == null ? null : LOOT.get(id.withPrefix("blocks/"));
        List<ItemStack> drops = new ArrayList<>();
        if (table != null) table.roll(state, blockEntity, drops);
        return drops;
    }

    // --- Tags: data/<ns>/tags/<registry>/<path>.json, merged over every root, "#" entries name other tags

    private static void loadTags() {
        Map<ResourceLocation, Map<ResourceLocation, List<URL>>> byRegistry = new LinkedHashMap<>();
        files("data", "tags/").forEach((id, urls) -> {
            // The registry folder is one word (item, block, fluid, ...); the rest is the tag's path.
            int slash = id.getPath().indexOf('/');
            ResourceLocation registry = ResourceLocation.withDefaultNamespace(id.getPath().substring(0, slash));
            // A mod's registry is two words, its namespace and its name (mekanism/chemical).
            if (!BuiltInRegistries.REGISTRY.containsKey(registry)) {
                int second = id.getPath().indexOf('/', slash + 1);
                registry = ResourceLocation.fromNamespaceAndPath(id.getPath().substring(0, slash), id.getPath().substring(slash + 1, second));
                slash = second;
            }
            byRegistry.computeIfAbsent(registry, r -> new LinkedHashMap<>())
                    .put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring(slash + 1)), urls);
        });
        byRegistry.forEach((registryId, tags) -> {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(registryId);
            if (registry == null) throw new IllegalStateException("Tags for an unknown registry " + registryId);
            bindTags(registry, tags);
        });
    }

    private static <T> void bindTags(Registry<T> registry, Map<ResourceLocation, List<URL>> files) {
        Map<ResourceLocation, List<JsonElement>> entries = new HashMap<>();
        files.forEach((tag, urls) -> {
            List<JsonElement> values = new ArrayList<>();
            for (URL url : urls) {
                JsonObject json = read(url).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                json.getAsJsonArray("values").forEach(values::add);
            }
            entries.put(tag, values);
        });
        for (ResourceLocation tag : entries.keySet()) {
            Set<Holder<T>> holders = new LinkedHashSet<>();
            resolve(registry, tag, entries, holders, new LinkedHashSet<>());
            registry.bindTag(TagKey.create(registry.key(), tag), List.copyOf(holders));
        }
    }

    private static <T> void resolve(Registry<T> registry, ResourceLocation tag, Map<ResourceLocation, List<JsonElement>> entries,
            Set<Holder<T>> into, Set<ResourceLocation> visiting) {
        if (!visiting.add(tag)) throw new IllegalStateException("Tag " + tag + " includes itself");
        for (JsonElement element : entries.getOrDefault(tag, List.of())) {
            String name = element.isJsonObject() ? element.getAsJsonObject().get("id").getAsString() : element.getAsString();
            boolean required = !element.isJsonObject() || !element.getAsJsonObject().has("required")
                    || element.getAsJsonObject().get("required").getAsBoolean();
            if (name.startsWith("#")) {
                ResourceLocation inner = ResourceLocation.parse(name.substring(1));
                if (entries.containsKey(inner)) resolve(registry, inner, entries, into, visiting);
                else if (required) throw new IllegalStateException("Tag " + tag + " names a missing tag " + name);
            } else {
                var holder = registry.getHolder(ResourceKey.create(registry.key(), ResourceLocation.parse(name)));
                if (holder.isPresent()) into.add(holder.get());
                else if (required) throw new IllegalStateException("Tag " + tag + " names a missing entry " + name);
            }
        }
        visiting.remove(tag);
    }

    // --- Recipes: crafting_shaped, smelting and blasting; other kinds are not used here

    private static @Nullable Recipe<?> recipe(JsonObject json) {
        String type = json.get("type").getAsString();
        String group = json.has("group") ? json.get("group").getAsString() : "";
        switch (type) {
            case "minecraft:crafting_shaped" -> {
                List<String> pattern = new ArrayList<>();
                json.getAsJsonArray("pattern").forEach(row -> pattern.add(row.getAsString()));
                JsonObject key = json.getAsJsonObject("key");
                int width = pattern.getFirst().length();
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * pattern.size(), Ingredient.EMPTY);
                for (int y = 0; y < pattern.size(); y++) {
                    for (int x = 0; x < width; x++) {
                        String symbol = String.valueOf(pattern.get(y).charAt(x));
                        if (!symbol.equals(" ")) {
                            if (!key.has(symbol)) throw new IllegalStateException("Pattern symbol '" + symbol + "' is not in the key");
                            ingredients.set(x + y * width, ingredient(key.get(symbol)));
                        }
                    }
                }
                return new ShapedRecipe(group, width, pattern.size(), ingredients, stack(json.getAsJsonObject("result")));
            }
            case "minecraft:smelting", "minecraft:blasting" -> {
                CookingBookCategory category = CookingBookCategory.valueOf(
                        (json.has("category") ? json.get("category").getAsString() : "misc").toUpperCase(java.util.Locale.ROOT));
                Ingredient ingredient = ingredient(json.get("ingredient"));
                ItemStack result = stack(json.getAsJsonObject("result"));
                float experience = json.has("experience") ? json.get("experience").getAsFloat() : 0F;
                boolean smelting = type.equals("minecraft:smelting");
                int time = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : smelting ? 200 : 100;
                return smelting ? new SmeltingRecipe(group, category, ingredient, result, experience, time)
                        : new BlastingRecipe(group, category, ingredient, result, experience, time);
            }
            default -> {
                // Every other recipe type, including shapeless crafting and the other cooking
                // kinds the game knows, gives null here. The caller then leaves it out of the
                // recipe manager, whereas the game loads those types.
                return null;
            }
        }
    }

    /** {"item": id}, {"tag": id}, or a list of items. */
    private static Ingredient ingredient(JsonElement json) {
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            Item[] items = new Item[array.size()];
            // Each element of a list ingredient must be an {"item": id} object in this stub. An
            // element given as {"tag": id} fails here, because its missing "item" field gives
            // null, while the game accepts tag elements inside a list.
            for (int i = 0; i < items.length; i++) items[i] = item(array.get(i).getAsJsonObject().get("item").getAsString());
            return Ingredient.of(items);
        }
        JsonObject object = json.getAsJsonObject();
        if (object.has("tag")) return Ingredient.of(TagKey.create(Registries.ITEM, ResourceLocation.parse(object.get("tag").getAsString())));
        return Ingredient.of(item(object.get("item").getAsString()));
    }

    private static ItemStack stack(JsonObject json) {
        return new ItemStack(item(json.get("id").getAsString()), json.has("count") ? json.get("count").getAsInt() : 1);
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null || item == Items.AIR) throw new IllegalStateException("Unknown item " + id);
        return item;
    }

    // --- Block loot tables: pools of item entries, survives_explosion and block_state_property conditions,
    // and copy_components from the block entity

    private record Condition(@Nullable Map<String, String> stateProperties) {
        static Condition parse(JsonObject json) {
            return switch (json.get("condition").getAsString()) {
                // Nothing explodes here, so every drop survives.
                case "minecraft:survives_explosion" -> new Condition(null);
                case "minecraft:block_state_property" -> {
                    Map<String, String> properties = new TreeMap<>();
                    json.getAsJsonObject("properties").entrySet().forEach(e -> properties.put(e.getKey(), e.getValue().getAsString()));
                    yield new Condition(properties);
                }
                default -> throw new IllegalStateException("Unsupported loot condition " + json.get("condition"));
            };
        }

        boolean test(BlockState state) {
            if (stateProperties == null) return true;
            for (Map.Entry<String, String> wanted : stateProperties.entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
                if (property == null || !valueName(state, property).equals(wanted.getValue())) return false;
            }
            return true;
        }

        private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
            return property.getName(state.getValue(property));
        }

        static boolean all(List<Condition> conditions, BlockState state) {
            return conditions.stream().allMatch(condition -> condition.test(state));
        }
    }

    /** An item entry; copied names the data components taken from the block entity (empty: none, null: all). */
    private record Entry(Item item, List<Condition> conditions, boolean copy, @Nullable Set<ResourceLocation> copied) {
        static Entry parse(JsonObject json) {
            if (!json.get("type").getAsString().equals("minecraft:item")) {
                throw new IllegalStateException("Unsupported loot entry " + json.get("type"));
            }
            boolean copy = false;
            Set<ResourceLocation> copied = null;
            for (JsonElement function : array(json, "functions")) {
                JsonObject object = function.getAsJsonObject();
                if (!object.get("function").getAsString().equals("minecraft:copy_components")
                        || !object.get("source").getAsString().equals("block_entity")) {
                    throw new IllegalStateException("Unsupported loot function " + object);
                }
                copy = true;
                // Only "include" is read here. An "exclude" list is ignored, so with no "include"
                // every component of the block entity is copied, even those the game would leave
                // out by "exclude".
                if (object.has("include")) {
                    copied = new LinkedHashSet<>();
                    for (JsonElement id : object.getAsJsonArray("include")) copied.add(ResourceLocation.parse(id.getAsString()));
                }
            }
            return new Entry(Data.item(json.get("name").getAsString()), Data.conditions(json), copy, copied);
        }

        ItemStack create(@Nullable BlockEntity blockEntity) {
            ItemStack stack = new ItemStack(item);
            if (copy && blockEntity != null) {
                for (TypedDataComponent<?> component : blockEntity.collectComponents()) {
                    ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type());
                    if (copied == null || copied.contains(id)) set(stack, component);
                }
            }
            return stack;
        }

        private static <T> void set(ItemStack stack, TypedDataComponent<T> component) {
            stack.set(component.type(), component.value());
        }
    }

    private record Pool(int rolls, List<Entry> entries, List<Condition> conditions) {
    }

    private record LootTable(List<Pool> pools) {
        static LootTable parse(JsonObject json) {
            List<Pool> pools = new ArrayList<>();
            for (JsonElement element : array(json, "pools")) {
                JsonObject pool = element.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement entry : array(pool, "entries")) entries.add(Entry.parse(entry.getAsJsonObject()));
                // The rolls value is read as a plain integer here. The game also accepts a number
                // provider object there (a uniform or binomial range, for example), and such a
                // table fails to parse in this stub.
                pools.add(new Pool(pool.get("rolls").getAsInt(), entries, conditions(pool)));
            }
            return new LootTable(pools);
        }

        /** Each pool whose conditions hold gives, per roll, every entry whose conditions hold. */
        void roll(BlockState state, @Nullable BlockEntity blockEntity, List<ItemStack> into) {
            for (Pool pool : pools) {
                if (!Condition.all(pool.conditions(), state)) continue;
                for (int roll = 0; roll < pool.rolls(); roll++) {
                    // Each roll adds every entry whose conditions hold, so a pool with 2 entries
                    // and 1 roll yields 2 stacks. In the game each roll picks one entry from those
                    // whose conditions hold, weighted by the entry's weight, and entry weight and
                    // quality are not read at all in this stub.
                    for (Entry entry : pool.entries()) {
                        if (Condition.all(entry.conditions(), state)) into.add(entry.create(blockEntity));
                    }
                }
            }
        }
    }

    private static List<Condition> conditions(JsonObject json) {
        List<Condition> conditions = new ArrayList<>();
        for (JsonElement condition : array(json, "conditions")) conditions.add(Condition.parse(condition.getAsJsonObject()));
        return conditions;
    }

    private static JsonArray array(JsonObject json, String name) {
        return json.has(name) ? json.getAsJsonArray(name) : new JsonArray();
    }

    // --- Files on the class path

    /**
     * Every {@code <root>/<namespace>/<folder><path>.json} on the class path, by namespace:path, each with
     * the copies of every class path root in class path order.
     */
    private static Map<ResourceLocation, List<URL>> files(String root, String folder) {
        Map<ResourceLocation, List<URL>> found = new TreeMap<>();
        try {
            for (URL base : java.util.Collections.list(Data.class.getClassLoader().getResources(root))) {
                for (Map.Entry<String, URL> file : list(base).entrySet()) {
                    // file: <namespace>/<folder><path>.json
                    String name = file.getKey();
                    int slash = name.indexOf('/');
                    if (slash < 0 || !name.endsWith(".json") || !name.startsWith(folder, slash + 1)) continue;
                    String path = name.substring(slash + 1 + folder.length(), name.length() - ".json".length());
                    found.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(name.substring(0, slash), path), id -> new ArrayList<>())
                            .add(file.getValue());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** The files under a class path folder (a directory or a folder inside a jar), by path relative to it. */
    private static Map<String, URL> list(URL base) throws IOException {
        Map<String, URL> files = new TreeMap<>();
        if (base.getProtocol().equals("file")) {
            Path dir = Path.of(URI.create(base.toString()));
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path file : walk.filter(Files::isRegularFile).toList()) {
                    files.put(dir.relativize(file).toString().replace('\\', '/'), file.toUri().toURL());
                }
            }
        } else if (base.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) base.openConnection();
            connection.setUseCaches(false);
            String prefix = connection.getEntryName() + "/";
            try (JarFile jar = connection.getJarFile()) {
                for (var entry : java.util.Collections.list(jar.entries())) {
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                        files.put(entry.getName().substring(prefix.length()), URI.create("jar:" + connection.getJarFileURL() + "!/" + entry.getName()).toURL());
                    }
                }
            }
        }
        return files;
    }

    private static JsonElement read(URL url) {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
