// Stand-in for Minecraft's MinecraftServer: only the members this mod calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The server: the overworld, the nether and the end, the players, and the task queue. The host
 * creates it and calls {@link #tickServer()} once per tick; the creating thread is the server thread.
 */
public class MinecraftServer implements Executor {
    private final RegistryAccess registries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RecipeManager recipeManager;
    private final ConcurrentLinkedQueue<TickTask> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private BiConsumer<ServerLevel, BlockPos> blockUpdateListener = (level, pos) -> {
    };

    public MinecraftServer(RegistryAccess registries) {
        this.registries = registries;
        this.recipeManager = new RecipeManager(registries);
        this.playerList = new PlayerList(this);
        // Always exactly these three; Minecraft also creates a level for each dimension a datapack
        // adds.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    @Nullable
    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    private final Map<ResourceKey<Level>, long[]> tickTimes = new java.util.HashMap<>();

    /** NeoForge: nanoseconds each of the level's last 100 ticks took, indexed by tick count modulo 100. */
    public long[] getTickTime(ResourceKey<Level> dimension) {
        return tickTimes.computeIfAbsent(dimension, key -> new long[100]);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Integrated-server rule: no spawn protection. */
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }

    // ---- the server thread and its tasks

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues a task; queued tasks run after the current (or next) tick. */
    public void tell(TickTask task) {
        tasks.add(task);
    }

    /** Runs at once on the server thread, else queues it. */
    @Override
    public void execute(Runnable runnable) {
        if (isSameThread()) {
            runnable.run();
        } else {
            tell(new TickTask(tickCount, runnable));
        }
    }

    /** Runs the tasks queued so far; tasks they queue wait for the next tick. */
    public void runAllTasks() {
        List<TickTask> now = new ArrayList<>();
        for (int n = tasks.size(); n > 0; n--) {
            TickTask task = tasks.poll();
            if (task == null) break;
            now.add(task);
        }
        now.forEach(TickTask::run);
    }

    // ---- ticking

    public void tickServer() {
        tickServer(() -> true);
    }

    /** One tick: ServerTickEvent.Pre, each level, ServerTickEvent.Post, then the queued tasks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // The server thread becomes whichever thread ticks last; in Minecraft it is one fixed
        // thread for the server's life.
        serverThread = Thread.currentThread();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            long started = System.nanoTime();
            level.tick(hasTimeLeft);
            tickTimes.computeIfAbsent(level.dimension(), key -> new long[100])[tickCount % 100] = System.nanoTime() - started;
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        runAllTasks();
    }

    /** Where changed blocks go at the end of each level tick (the host's client sync). */
    public BiConsumer<ServerLevel, BlockPos> blockUpdateListener() {
        return blockUpdateListener;
    }

    public void setBlockUpdateListener(BiConsumer<ServerLevel, BlockPos> listener) {
        this.blockUpdateListener = listener;
    }
}
