// Stand-in host: runs the mod's GameTests as the game's test runner does, one at a time.
package standin;

import com.fenralia.gametest.CableGameTests;
import com.fenralia.gametest.InfrastructureGameTests;
import com.fenralia.gametest.WirelessGameTests;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;

/**
 * Finds the @GameTest methods of the mod's @GameTestHolder classes and runs each on a fresh area
 * of the overworld: the area's chunks are forced and cleared, the template is not built, and the
 * server ticks until the test succeeds, fails or runs out of its timeout ticks. The chunks are
 * let go afterwards, so what a test left behind unloads.
 */
public final class GameTestRunner {
    /** The classes holding the mod's tests (NeoForge finds them by their annotation). */
    private static final List<Class<?>> HOLDERS = List.of(CableGameTests.class, InfrastructureGameTests.class,
            WirelessGameTests.class);
    /** Areas lie in a row along x, four chunks apart, away from the world's origin. */
    private static final int FIRST_X = 4096;
    private static final int AREA_Z = 4096;
    private static final int SPACING = 64;
    /** The part of an area that is cleared: 16 by 16 blocks, from just below the corner up past 200. */
    private static final int CLEARED_HEIGHT = 210;

    private static int areas;

    public record Test(String name, Method method, GameTest annotation) {
    }

    public record Result(String name, boolean passed, int ticks, String message) {
    }

    private GameTestRunner() {
    }

    /** Every game test of the holders, by class and then by method name. */
    public static List<Test> tests() {
        List<Test> tests = new ArrayList<>();
        for (Class<?> holder : HOLDERS) {
            if (!holder.isAnnotationPresent(GameTestHolder.class)) {
                continue;
            }
            List<Method> methods = new ArrayList<>(List.of(holder.getDeclaredMethods()));
            methods.sort(Comparator.comparing(Method::getName));
            for (Method method : methods) {
                GameTest annotation = method.getAnnotation(GameTest.class);
                if (annotation != null && Modifier.isStatic(method.getModifiers())) {
                    tests.add(new Test(holder.getSimpleName() + "." + method.getName(), method, annotation));
                }
            }
        }
        return tests;
    }

    /** Runs one test on a fresh area and ticks the server until it is decided. */
    public static Result run(Test test) {
        MinecraftServer server = Host.get().server;
        ServerLevel level = server.overworld();
        BlockPos origin = new BlockPos(FIRST_X + SPACING * areas++, 0, AREA_Z);
        int chunkX = origin.getX() >> 4;
        int chunkZ = origin.getZ() >> 4;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.setChunkForced(chunkX + x, chunkZ + z, true);
            }
        }
        clear(level, origin);
        // Only the timeout is read from the annotation. The game also applies setupTicks,
        // rotationSteps and batch, and there a failing test marked required = false does not count
        // as a failure, unlike here.
        GameTestInfo info = new GameTestInfo(test.name(), level, origin, test.annotation().timeoutTicks());
        GameTestHelper helper = new GameTestHelper(info);
        info.start(() -> invoke(test.method(), helper));
        while (!info.isDone()) {
            server.tickServer();
            info.tick();
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.setChunkForced(chunkX + x, chunkZ + z, false);
            }
        }
        Throwable error = info.getError();
        String message = error == null ? "" : error.getMessage() != null ? error.getMessage() : error.toString();
        return new Result(test.name(), info.hasSucceeded(), info.getTick(), message);
    }

    /** Runs every test, printing one line each and a closing count; returns the number that failed. */
    public static int runAll(PrintStream out) {
        int passed = 0;
        int failed = 0;
        for (Test test : tests()) {
            Result result = run(test);
            if (result.passed()) {
                passed++;
                out.println("PASS " + result.name() + " (" + result.ticks() + " ticks)");
            } else {
                failed++;
                out.println("FAIL " + result.name() + " (" + result.ticks() + " ticks): " + result.message());
            }
        }
        out.println(passed + " passed, " + failed + " failed");
        return failed;
    }

    /** Air in the area and no entities in it, so no earlier test shows through. */
    private static void clear(ServerLevel level, BlockPos origin) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = -1; y < CLEARED_HEIGHT; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    pos.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (!level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        AABB box = new AABB(origin.getX(), origin.getY() - 1, origin.getZ(), origin.getX() + 16,
                origin.getY() + CLEARED_HEIGHT, origin.getZ() + 16);
        level.getEntities(null, box).forEach(Entity::discard);
    }

    private static void invoke(Method method, GameTestHelper helper) {
        try {
            method.invoke(null, helper);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw GameTestRunner.<RuntimeException>rethrow(e.getCause());
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable cause) throws E {
        throw (E) cause;
    }
}
