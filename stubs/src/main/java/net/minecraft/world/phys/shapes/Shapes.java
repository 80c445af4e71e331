// Stand-in for Minecraft's Shapes: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    /**
     * This stub's union just lists the boxes of both shapes, so they may overlap and are never
     * merged; Minecraft's Shapes.or instead joins the two shapes with OR and returns an optimized
     * shape.
     */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        List<AABB> all = new ArrayList<>(a.toAabbs());
        all.addAll(b.toAabbs());
        return new VoxelShape(all);
    }

    /**
     * Combines two shapes cell by cell: the space is cut at every box edge of either shape, each
     * cell is kept when op holds for (in a, in b), and kept cells are merged back into boxes.
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) {
            throw new IllegalArgumentException("A shape join must not fill the space outside both shapes");
        }
        double[] xs = cuts(a, b, 0), ys = cuts(a, b, 1), zs = cuts(a, b, 2);
        int nx = xs.length - 1, ny = ys.length - 1, nz = zs.length - 1;
        if (nx <= 0 || ny <= 0 || nz <= 0) {
            return EMPTY;
        }
        boolean[][][] full = new boolean[nx][ny][nz];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    double cx = (xs[i] + xs[i + 1]) / 2, cy = (ys[j] + ys[j + 1]) / 2, cz = (zs[k] + zs[k + 1]) / 2;
                    full[i][j][k] = op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
                }
            }
        }
        // Greedy merge: grow each free cell along x, then y, then z.
        boolean[][][] used = new boolean[nx][ny][nz];
        List<AABB> boxes = new ArrayList<>();
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    if (!full[i][j][k] || used[i][j][k]) continue;
                    int i2 = i;
                    while (i2 + 1 < nx && full[i2 + 1][j][k] && !used[i2 + 1][j][k]) i2++;
                    int j2 = j;
                    while (j2 + 1 < ny && free(full, used, i, i2, j2 + 1, j2 + 1, k, k)) j2++;
                    int k2 = k;
                    while (k2 + 1 < nz && free(full, used, i, i2, j, j2, k2 + 1, k2 + 1)) k2++;
                    for (int x = i; x <= i2; x++) for (int y = j; y <= j2; y++) for (int z = k; z <= k2; z++) used[x][y][z] = true;
                    boxes.add(new AABB(xs[i], ys[j], zs[k], xs[i2 + 1], ys[j2 + 1], zs[k2 + 1]));
                }
            }
        }
        return new VoxelShape(boxes);
    }

    private static boolean free(boolean[][][] full, boolean[][][] used, int i1, int i2, int j1, int j2, int k1, int k2) {
        for (int x = i1; x <= i2; x++) for (int y = j1; y <= j2; y++) for (int z = k1; z <= k2; z++) {
            if (!full[x][y][z] || used[x][y][z]) return false;
        }
        return true;
    }

    private static boolean inside(VoxelShape shape, double x, double y, double z) {
        for (AABB box : shape.toAabbs()) {
            if (box.contains(x, y, z)) return true;
        }
        return false;
    }

    private static double[] cuts(VoxelShape a, VoxelShape b, int axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (VoxelShape shape : new VoxelShape[]{a, b}) {
            for (AABB box : shape.toAabbs()) {
                set.add(axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ);
                set.add(axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ);
            }
        }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
