// Stand-in for Minecraft's Containers: only the members this mod calls.
package net.minecraft.world;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** Spawns the stack as item entities of 10 to 30 items each inside the block at x, y, z. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        while (!stack.isEmpty()) {
            ItemEntity entity = new ItemEntity(level, x + 0.125 + random.nextDouble() * 0.75,
                    y + 0.125 + random.nextDouble() * 0.75, z + 0.125 + random.nextDouble() * 0.75,
                    stack.split(random.nextInt(21) + 10));
            // No throw velocity, unlike Minecraft's randomly pushed drops.
            level.addFreshEntity(entity);
        }
    }
}
