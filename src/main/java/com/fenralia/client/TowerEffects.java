/*
 * Draws client-side tower effects from server payloads: beams, floor glows, particles, sounds,
 * energy arcs and area outlines. receive stores each payload's data in SHOWN under the tower's
 * position, spawns one-shot particles and plays sounds. onClientTick advances the shared tick
 * clock, resets the per-tick particle budget and drops towers not refreshed recently. Renderer
 * reads SHOWN while block entities render and queues geometry into a private buffer source, which
 * onRenderLevel flushes at the AFTER_BLOCK_ENTITIES stage. Toggled area boxes live in AREAS and
 * are outlined at the AFTER_TRANSLUCENT_BLOCKS stage.
 */
package com.fenralia.client;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.fenralia.tower.EffectLevel;
import com.fenralia.tower.InfernalPedestalBlockEntity;
import com.fenralia.tower.InfernalTowerBlockEntity;
import com.fenralia.tower.TowerBlock;
import com.fenralia.tower.TowerBlockEntity;
import com.fenralia.tower.TowerConfig;
import com.fenralia.tower.TowerEffectsPayload;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class TowerEffects {

  /**
   * A tower's entry is removed once more than this many ticks pass since its last payload, so
   * effects stop when the server stops sending.
   */
  private static final int STALE_TICKS = 60;
  /**
   * Energy arcs are drawn only during this many ticks after a payload, fading to zero.
   */
  private static final int PULSE_TICKS = 12;
  /**
   * Particles spawn only when the camera is within this many blocks of the tower centre; it also
   * pads the renderer's culling box.
   */
  private static final double PARTICLE_DISTANCE = 32;
  private static final int EFFECT_DISTANCE = 48;
  private static final double AREA_DISTANCE = 64;
  /**
   * Minimum tick gap between two sounds from the same tower.
   */
  private static final int SOUND_TICKS = 2;

  /**
   * One infernal beam, from lens number emitter to either a pedestal or the entity with this id; a
   * new round value for the same emitter marks a new shot.
   */
  private record Beam(
      int emitter,
      int entity,
      @Nullable BlockPos pedestal,
      boolean paused,
      boolean bulk,
      int round) {
    /**
     * Pedestal beams end at the fixed tray point, given in sixteenths and scaled to blocks; entity
     * beams end at mid-height of the interpolated position, or null if the client does not know
     * the entity.
     */
    @Nullable Vec3 end(ClientLevel level, float partial) {
      if (pedestal != null) {
        return Vec3.atLowerCornerOf(pedestal).add(InfernalPedestalBlockEntity.TRAY.scale(1.0 / 16));
      }
      Entity target = level.getEntity(entity);
      return target == null ? null : target.getPosition(partial).add(0, target.getBbHeight() / 2, 0);
    }

    Vec3 floor(Vec3 end) {
      // Pedestal beams use a floor 17/32 above the pedestal's base; entity beams use a point 1/8
      // below the beam end.
      return pedestal != null ? new Vec3(end.x, pedestal.getY() + 17.0 / 32, end.z) : end.add(0, -1.0 / 8, 0);
    }

    @Override
    public @Nullable BlockPos pedestal() {
      return pedestal;
    }
  }

  /**
   * Per-tower state from the latest payload; sounded starts at half of Long.MIN_VALUE so the first
   * sound passes the gap check and ticks - sounded cannot overflow.
   */
  private static final class Shown {
    final List<Beam> beams = new ArrayList<>();
    final List<BlockPos> places = new ArrayList<>();
    final List<Integer> items = new ArrayList<>();
    int[] area = new int[0];
    float efficiency;
    long received;
    boolean reduced;
    long sounded = Long.MIN_VALUE / 2;
  }

  /**
   * Keyed by immutable positions, so a later change to a caller's position cannot corrupt a key.
   */
  private static final Map<BlockPos, Shown> SHOWN = new HashMap<>();
  private static final Map<BlockPos, AABB> AREAS = new HashMap<>();
  /**
   * Client tick counter used as the clock for staleness, sound spacing and animation.
   */
  private static long ticks;
  /**
   * Particles still allowed this tick, shared by every tower.
   */
  private static int particlesLeft;

  private TowerEffects() {
  }

  /**
   * The configured level is capped by the server maximum, and a tower flagged reduced is capped
   * further at REDUCED.
   */
  private static EffectLevel level(boolean reduced) {
    EffectLevel level = TowerConfig.effects().atMost(TowerConfig.maxEffects());
    return reduced ? level.atMost(EffectLevel.REDUCED) : level;
  }

  static void receive(TowerEffectsPayload payload) {
    Minecraft minecraft = Minecraft.getInstance();
    ClientLevel level = minecraft.level;
    if (level == null) {
      return;
    }
    BlockPos pos = payload.pos().immutable();
    CompoundTag effects = payload.effects();
    Shown shown = SHOWN.computeIfAbsent(pos, p -> new Shown());
    // Refreshing received keeps the entry alive past the stale check in onClientTick.
    shown.received = ticks;
    shown.reduced = effects.getBoolean("reduced");
    EffectLevel effectLevel = level(shown.reduced);
    switch (payload.towerType()) {
      case INFERNAL -> {
        boolean started = false;
        // Area and efficiency are optional: a payload without them keeps the earlier values.
        if (effects.contains("area")) {
          shown.area = effects.getIntArray("area");
        }
        if (effects.contains("efficiency")) {
          shown.efficiency = effects.getFloat("efficiency");
        }
        // Diff against last frame: a new (emitter, round) pair is a fresh shot.
        List<Beam> before = List.copyOf(shown.beams);
        shown.beams.clear();
        for (Tag tag : effects.getList("beams", Tag.TAG_COMPOUND)) {
          CompoundTag beam = (CompoundTag) tag;
          Beam next = new Beam(
              beam.getByte("emitter"),
              beam.getInt("entity"),
              beam.contains("pedestal") ? BlockPos.of(beam.getLong("pedestal")) : null,
              beam.getBoolean("paused"),
              beam.getBoolean("bulk"),
              beam.getInt("round"));
          shown.beams.add(next);
          // A shot counts as started if any new beam has an (emitter, round) pair missing from the
          // old list, e.g. old {(0,3)} and new {(0,4)}; however many beams start, one sound plays.
          started |= before.stream().noneMatch(b -> b.emitter() == next.emitter() && b.round() == next.round());
        }
        if (started) {
          sound(shown, pos, SoundEvents.FIRECHARGE_USE, 0.25f, 1.5f);
        }
        // Flames drift from each point toward {to}, with a connection particle back.
        int[] points = effects.getIntArray("points");
        int[] to = effects.getIntArray("to");
        // Points are packed as x,y,z triples in sixteenths of a block, so 80,32,16 becomes (5.0,
        // 2.2, 1.0) with the 0.2 lift; an incomplete trailing triple is skipped, and nothing
        // spawns unless to holds exactly three values.
        for (int i = 0; to.length == 3 && i + 2 < points.length && effectLevel != EffectLevel.OFF; i += 3) {
          Vec3 into = new Vec3(to[0] / 16.0, to[1] / 16.0 + 0.2, to[2] / 16.0);
          Vec3 from = new Vec3(points[i] / 16.0, points[i + 1] / 16.0 + 0.2, points[i + 2] / 16.0);
          // Flames move 5% of the offset per tick toward the target; FULL spawns four per point,
          // lower levels one.
          for (int copy = 0; copy < (effectLevel == EffectLevel.FULL ? 4 : 1); copy++) {
            particle(level, pos, ParticleTypes.FLAME, from, into.subtract(from).scale(0.05));
          }
          particle(level, pos, ParticleTypes.VAULT_CONNECTION, into, from.subtract(into));
        }
      }
      case ENERGY -> {
        // Energy lists are replaced, not merged, on each payload.
        shown.places.clear();
        shown.items.clear();
        for (long place : effects.getLongArray("places")) {
          shown.places.add(BlockPos.of(place));
        }
        for (int item : effects.getIntArray("items")) {
          shown.items.add(item);
        }
        sound(shown, pos, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3f, 1.6f);
        if (effectLevel == EffectLevel.FULL) {
          for (BlockPos place : shown.places) {
            particle(level, pos, ParticleTypes.ELECTRIC_SPARK, Vec3.atCenterOf(place), Vec3.ZERO);
          }
        }
      }
      case COLLECTOR -> {
        int[] points = effects.getIntArray("points");
        // Collector particles start 1.85 blocks above the centre of the tower's base and move
        // toward each point.
        Vec3 mouth = Vec3.atBottomCenterOf(pos).add(0, 1.85, 0);
        for (int i = 0; i + 2 < points.length && effectLevel != EffectLevel.OFF; i += 3) {
          Vec3 from = new Vec3(points[i] / 16.0, points[i + 1] / 16.0 + 0.2, points[i + 2] / 16.0);
          for (int copy = 0; copy < (effectLevel == EffectLevel.FULL ? 3 : 1); copy++) {
            particle(level, pos, ParticleTypes.VAULT_CONNECTION, mouth, from.subtract(mouth));
          }
        }
        sound(shown, pos, SoundEvents.ITEM_PICKUP, 0.2f, 1.7f);
      }
      default -> {}
    }
  }

  /**
   * Plays only if sounds are enabled and SOUND_TICKS have passed; sounded changes only when a
   * sound plays, so skipped calls do not delay the next one.
   */
  private static void sound(Shown shown, BlockPos pos, SoundEvent sound, float volume, float pitch) {
    Minecraft minecraft = Minecraft.getInstance();
    if (TowerConfig.sounds()
        && minecraft.level != null
        && ticks - shown.sounded >= SOUND_TICKS) {
      shown.sounded = ticks;
      minecraft.level.playLocalSound(
          pos.getX() + 0.5,
          pos.getY() + 1.5,
          pos.getZ() + 0.5,
          sound,
          SoundSource.BLOCKS,
          volume,
          pitch,
          false);
    }
  }

  /**
   * Distance is measured from the camera to the tower, not to the particle; the budget drops only
   * when a particle actually spawns.
   */
  private static void particle(ClientLevel level, BlockPos tower, ParticleOptions type, Vec3 at, Vec3 motion) {
    Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    if (particlesLeft <= 0
        || camera.distanceToSqr(Vec3.atCenterOf(tower)) > PARTICLE_DISTANCE * PARTICLE_DISTANCE) {
      return;
    }
    particlesLeft--;
    level.addParticle(type, at.x, at.y, at.z, motion.x, motion.y, motion.z);
  }

  static void onClientTick(ClientTickEvent.Post event) {
    ticks++;
    // The budget resets every tick, before the level check: 48 when the configured effect level is
    // FULL, otherwise 12.
    particlesLeft = TowerConfig.effects() == EffectLevel.FULL ? 48 : 12;
    SHOWN.values().removeIf(shown -> ticks - shown.received > STALE_TICKS);
    ClientLevel level = Minecraft.getInstance().level;
    // Stale removal runs every tick; the end-of-beam flames only run on every fourth tick.
    if (level == null || ticks % 4 != 0) {
      return;
    }
    // Small flames at the end of each running beam: FULL tier only.
    for (Map.Entry<BlockPos, Shown> entry : SHOWN.entrySet()) {
      if (level(entry.getValue().reduced) != EffectLevel.FULL) {
        continue;
      }
      for (Beam beam : entry.getValue().beams) {
        // Partial tick 0 places the flame at the entity's current tick position.
        Vec3 end = beam.end(level, 0);
        if (end != null && !beam.paused()) {
          particle(level, entry.getKey(), ParticleTypes.SMALL_FLAME, end.add(0, 0.05, 0), new Vec3(0, 0.01, 0));
        }
      }
    }
  }

  static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
    SHOWN.clear();
    AREAS.clear();
  }

  static void toggleArea(BlockPos pos) {
    // A removal that returns null means the area was not shown, so the call adds it, starting with
    // the tower's own block until updateArea sets the real bounds.
    if (AREAS.remove(pos) == null) {
      AREAS.put(pos.immutable(), new AABB(pos));
    }
  }

  static boolean showsArea(BlockPos pos) {
    return AREAS.containsKey(pos);
  }

  /** Replaces the bounds of an area that is already shown. */
  static void updateArea(BlockPos pos, AABB area) {
    AREAS.computeIfPresent(pos, (p, a) -> area);
  }

  /**
   * Created lazily by effectBuffers and used only by Renderer, then flushed in onRenderLevel.
   */
  private static MultiBufferSource.@Nullable BufferSource effectBuffers;

  private static MultiBufferSource.BufferSource effectBuffers() {
    if (effectBuffers == null) {
      // GLOW, lightning and lines each get a builder sized for their type; any other type shares
      // the 256-byte fallback.
      Object2ObjectLinkedOpenHashMap<RenderType, ByteBufferBuilder> fixed = new Object2ObjectLinkedOpenHashMap<>();
      for (RenderType type : List.of(BlockHighlight.Types.GLOW, RenderType.lightning(), RenderType.lines())) {
        fixed.put(type, new ByteBufferBuilder(type.bufferSize()));
      }
      effectBuffers = MultiBufferSource.immediateWithBuffers(fixed, new ByteBufferBuilder(256));
    }
    return effectBuffers;
  }

  /** Uses lightning instead of GLOW when shader transparency is on. */
  private static RenderType glow() {
    return Minecraft.useShaderTransparency() ? RenderType.lightning() : BlockHighlight.Types.GLOW;
  }

  static void onRenderLevel(RenderLevelStageEvent event) {
    // Renderer queues into effectBuffers while block entities draw, so this stage is where that
    // geometry reaches the screen.
    if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
      if (effectBuffers != null) {
        effectBuffers.endBatch();
      }
      return;
    }
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || AREAS.isEmpty()) {
      return;
    }
    Minecraft minecraft = Minecraft.getInstance();
    Vec3 camera = event.getCamera().getPosition();
    PoseStack pose = event.getPoseStack();
    pose.pushPose();
    // Shifting by the camera lets the world-space area boxes be drawn at their real coordinates.
    pose.translate(-camera.x, -camera.y, -camera.z);
    MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
    VertexConsumer lines = buffers.getBuffer(BlockHighlight.Types.LINES_THROUGH_WALLS);
    // Drop areas whose tower is unloaded or no longer there.
    AREAS.keySet().removeIf(p -> minecraft.level == null
        || !minecraft.level.isLoaded(p)
        || !(minecraft.level.getBlockState(p).getBlock() instanceof TowerBlock));
    for (Map.Entry<BlockPos, AABB> area : AREAS.entrySet()) {
      // Outlines beyond AREA_DISTANCE stay in AREAS but are not drawn this frame.
      if (camera.distanceToSqr(Vec3.atCenterOf(area.getKey())) > AREA_DISTANCE * AREA_DISTANCE) {
        continue;
      }
      LevelRenderer.renderLineBox(pose, lines, area.getValue(), 0.96f, 0.73f, 0.27f, 0.9f);
    }
    // Ending this one batch at once makes the lines draw in this stage rather than later.
    buffers.endBatch(BlockHighlight.Types.LINES_THROUGH_WALLS);
    pose.popPose();
  }

  /**
   * Block-entity renderer for towers: the pose sits at the block origin, so every world point is
   * turned into block-local coordinates by subtracting base.
   */
  static final class Renderer implements BlockEntityRenderer<TowerBlockEntity> {

    Renderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public int getViewDistance() {
      return EFFECT_DISTANCE;
    }

    @Override
    public AABB getRenderBoundingBox(TowerBlockEntity tower) {
      // Beams can reach far from the block, so the box is padded to keep the renderer from being
      // culled while the tower block is off screen.
      return new AABB(tower.getBlockPos()).inflate(PARTICLE_DISTANCE);
    }

    @Override
    public void render(
        TowerBlockEntity tower,
        float partial,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay) {
      Shown shown = SHOWN.get(tower.getBlockPos());
      ClientLevel level = Minecraft.getInstance().level;
      if (shown == null || level == null) {
        return;
      }
      EffectLevel effectLevel = level(shown.reduced);
      if (effectLevel == EffectLevel.OFF) {
        return;
      }
      // REDUCED and lower levels shrink width and alpha to 60%.
      float scale = effectLevel == EffectLevel.FULL ? 1 : 0.6f;
      Vec3 base = Vec3.atLowerCornerOf(tower.getBlockPos());
      MultiBufferSource.BufferSource effects = effectBuffers();
      VertexConsumer glow = effects.getBuffer(glow());
      Matrix4f matrix = pose.last().pose();
      if (tower instanceof InfernalTowerBlockEntity infernal) {
        boolean working = false;
        for (Beam beam : shown.beams) {
          Vec3 end = beam.end(level, partial);
          // Only lens numbers 0 to 7 are drawn; other beams and beams with no known end are
          // skipped.
          if (end == null || beam.emitter() < 0 || beam.emitter() >= 8) {
            continue;
          }
          Vec3 from = infernal.lens(beam.emitter()).subtract(base);
          Vec3 to = end.subtract(base);
          float warmth = shown.efficiency;
          // Efficiency of 0.98 or more switches the beam from orange to blue.
          boolean blue = warmth >= 0.98f;
          // Width and brightness grow with warmth; bulk beams are wider.
          float width = (0.012f + 0.045f * warmth) * scale * (beam.bulk() ? 1.6f : 1);
          // With warmth 0.5 at FULL, an unpaused, non-bulk beam gets width 0.012 + 0.0225 = 0.0345
          // and alpha 0.25 + 0.35 = 0.6; bulk makes the width 0.0552.
          float alpha = (beam.paused() ? 0.15f : 0.25f + 0.7f * warmth) * scale;
          if (effectLevel == EffectLevel.FULL) {
            // At FULL a wider halo at 35% alpha is drawn first, under the core beam.
            beam(glow, matrix, from, to, width * 2.2f, blue ? 32 : 232, blue ? 96 : 80, blue ? 232 : 32, alpha * 0.35f);
          }
          beam(glow, matrix, from, to, width, blue ? 96 : 255, blue ? 200 : 176, blue ? 255 : 64, alpha);
          // A pulsing glow patch on the floor under the beam's end.
          if (effectLevel == EffectLevel.FULL) {
            Vec3 ground = beam.floor(end).subtract(base);
            // The patch alpha swings between 0.04 and 0.16 with the tick clock and is halved for
            // paused beams.
            float patchAlpha =
                (0.10f + 0.06f * Mth.sin((ticks + partial) * 0.2f)) * (beam.paused() ? 0.5f : 1);
            floor(
                glow,
                matrix,
                new AABB(
                    ground.x - 0.4, ground.y + 0.03, ground.z - 0.4, ground.x + 0.4, ground.y + 0.03, ground.z + 0.4),
                blue ? 48 : 255,
                blue ? 144 : 144,
                blue ? 255 : 48,
                patchAlpha);
          }
          working = true;
        }
        // The area box is drawn only when a beam was drawn and area has three values; area[1] is
        // not used. For example area {3, _, 2} spans x from -3 to 4 and z from -2 to 3, a 7 by 5
        // block flat box.
        if (working && shown.area.length == 3) {
          AABB area = new AABB(-shown.area[0], 0.02, -shown.area[2],
              1 + shown.area[0], 0.02, 1 + shown.area[2]);
          if (effectLevel == EffectLevel.FULL) {
            floor(glow, matrix, area, 255, 112, 32,
                0.05f + 0.02f * Mth.sin((ticks + partial) * 0.15f));
          }
          // The outline goes into effectBuffers too, so it is flushed with the beams.
          LevelRenderer.renderLineBox(pose, effects.getBuffer(RenderType.lines()), area, 1, 0.6f, 0.2f, 0.9f * scale);
        }
        // Infernal towers never reach the energy pulse below.
        return;
      }
      // Received at tick 100 and drawn at tick 106 with partial 0.5, age is 6.5, so at FULL alpha
      // is (1 - 6.5/12) * 0.8, about 0.37.
      float age = ticks - shown.received + partial;
      if (age > PULSE_TICKS) {
        return;
      }
      // Energy pulse: arcs from the antenna to each place and item, fading out.
      float alpha = (1 - age / PULSE_TICKS) * 0.8f * scale;
      Vec3 antenna = new Vec3(0.5, 1.95, 0.5);
      for (BlockPos place : shown.places) {
        // Seeding with the received tick gives each pulse a new arc shape; item arcs are seeded by
        // entity id.
        zigzag(glow, matrix, antenna, Vec3.atCenterOf(place).subtract(base), alpha, tower.getBlockPos().hashCode() + (int) shown.received);
      }
      for (int item : shown.items) {
        Entity object = level.getEntity(item);
        if (object != null) {
          zigzag(glow, matrix, antenna, object.getPosition(partial).add(0, 0.2, 0).subtract(base), alpha, item);
        }
      }
    }

    /** Flat patch at the box's bottom, drawn as two quads facing both ways. */
    private static void floor(VertexConsumer consumer, Matrix4f matrix, AABB area, int red, int green, int blue, float alpha) {
      // Alpha is clamped to the 0..255 colour range.
      int a = Mth.clamp(Math.round(alpha * 255), 0, 255);
      Vec3 a0 = new Vec3(area.minX, area.minY, area.minZ);
      Vec3 a1 = new Vec3(area.minX, area.minY, area.maxZ);
      Vec3 a2 = new Vec3(area.maxX, area.minY, area.maxZ);
      Vec3 a3 = new Vec3(area.maxX, area.minY, area.minZ);
      quad(consumer, matrix, a0, a1, a2, a3, red, green, blue, a);
      quad(consumer, matrix, a3, a2, a1, a0, red, green, blue, a);
    }

    /** Jagged lightning line whose bends change every three ticks. */
    private static void zigzag(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 to, float alpha, int seed) {
      // Four segments; the three inner bend points shift by up to 0.15 on each axis, taken from
      // three bytes of a hash, while the ends stay exact.
      final int steps = 4;
      Vec3 last = from;
      for (int step = 1; step <= steps; step++) {
        Vec3 next = from.lerp(to, (double) step / steps);
        if (step < steps) {
          // ticks / 3 only changes every third tick, so the bends hold still in between.
          long hash = (seed * 31L + step) * 0x9E3779B97F4A7C15L + (ticks / 3) * 0xC2B2AE3D27D4EB4FL;
          hash ^= hash >>> 29;
          next = next.add(
              ((hash & 0xFF) / 255.0 - 0.5) * 0.30,
              (((hash >> 8) & 0xFF) / 255.0 - 0.5) * 0.30,
              (((hash >> 16) & 0xFF) / 255.0 - 0.5) * 0.30);
        }
        beam(consumer, matrix, last, next, 0.018f, 79, 209, 232, alpha);
        last = next;
      }
    }

    /** A stem of crossed quads from one point to another. */
    private static void beam(
        VertexConsumer consumer,
        Matrix4f matrix,
        Vec3 from,
        Vec3 to,
        float width,
        int red,
        int green,
        int blue,
        float alpha) {
      Vec3 direction = to.subtract(from);
      // A near-zero length would give no usable direction to normalize, so nothing is drawn.
      if (direction.lengthSqr() < 1.0e-6) {
        return;
      }
      direction = direction.normalize();
      // A nearly vertical beam uses the x axis, because its cross product with up would be close
      // to zero.
      Vec3 side = direction.cross(
              Math.abs(direction.y) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0))
          .normalize()
          .scale(width);
      // The second offset is perpendicular to both the beam and the first, so the two quad planes
      // cross at right angles.
      Vec3 other = direction.cross(side).normalize().scale(width);
      int a = Mth.clamp(Math.round(alpha * 255), 0, 255);
      for (Vec3 offset : new Vec3[] {side, other}) {
        // Two quads, facing both ways: the stem stays visible from any angle.
        quad(consumer, matrix, from.add(offset), from.subtract(offset),
            to.subtract(offset), to.add(offset), red, green, blue, a);
        quad(consumer, matrix, to.add(offset), to.subtract(offset),
            from.subtract(offset), from.add(offset), red, green, blue, a);
      }
    }

    private static void quad(
        VertexConsumer consumer,
        Matrix4f matrix,
        Vec3 a,
        Vec3 b,
        Vec3 c,
        Vec3 d,
        int red,
        int green,
        int blue,
        int alpha) {
      // Each corner goes through the pose matrix and gets only a position and a colour.
      for (Vec3 corner : new Vec3[] {a, b, c, d}) {
        consumer
            .addVertex(matrix, (float) corner.x, (float) corner.y, (float) corner.z)
            .setColor(red, green, blue, alpha);
      }
    }
  }
}
