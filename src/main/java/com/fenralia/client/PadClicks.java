package com.fenralia.client;

import com.fenralia.content.ModAttachments;
import com.fenralia.wireless.PadClickPayload;
import com.fenralia.wireless.PadPos;
import com.fenralia.wireless.PadStore;
import com.fenralia.wireless.Pads;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Local click handling; vanilla's block {@link HitResult} can't see a pad, so attack and use on one
 * are decided and swung here and sent to the server.
 */
public final class PadClicks {

	/**
	 * Uses made within this many client ticks of the last one sent are swallowed; counted down in
	 * onClientTick, so at 20 ticks a second that is half a second.
	 */
	private static final int OPEN_WAIT = 10;

	/**
	 * Set by an attack on a pad and cleared only once the attack key is released, so it spans the
	 * whole hold.
	 */
	private static boolean holdingBreak;
	private static int openWait;

	private PadClicks() {}

	@Nullable
	public static PadPos target(Minecraft minecraft) {
		LocalPlayer player = minecraft.player;
		ClientLevel level = minecraft.level;
		if (player == null || level == null)
			return null;

		var eye = player.getEyePosition();
		var look = player.getViewVector(1f);
		var end = eye.add(look.scale(player.blockInteractionRange()));

		// a pad is only reachable when the crosshair is on it rather than on anything in front of it
		HitResult hit = minecraft.hitResult;
		// Squared distance to whatever vanilla's ray hit, nudged by 1e-4 so a pad lying flush on
		// that block's face still counts as nearer; a miss leaves every pad eligible.
		double hitDistance = hit == null || hit.getType() == HitResult.Type.MISS ? Double.MAX_VALUE : hit.getLocation().distanceToSqr(eye) + 1e-4;

		PadPos nearest = null;
		double nearestDistance = hitDistance;

		// Chunks covering the ray's horizontal extent, widened by a block each way so a pad box
		// reaching over a chunk edge is still tested.
		int minChunkX = SectionPos.blockToSectionCoord(Math.min(eye.x, end.x) - 1);
		int maxChunkX = SectionPos.blockToSectionCoord(Math.max(eye.x, end.x) + 1);
		int minChunkZ = SectionPos.blockToSectionCoord(Math.min(eye.z, end.z) - 1);
		int maxChunkZ = SectionPos.blockToSectionCoord(Math.max(eye.z, end.z) + 1);
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++)
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// Only chunks already loaded are searched; getChunkNow returns null rather than
				// loading one.
				LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
				PadStore pads = chunk == null ? null : chunk.getExistingDataOrNull(ModAttachments.PADS);
				if (pads == null) continue;
				for (PadPos pad : pads.pads().keySet()) {
					Optional<Vec3> hitPad = Pads.hitBox(level, pad).clip(eye, end);
					// Keeps the nearest pad hit, so of two pads along the ray the front one wins.
					if (hitPad.isPresent() && hitPad.get().distanceToSqr(eye) < nearestDistance) {
						nearest = pad;
						nearestDistance = hitPad.get().distanceToSqr(eye);
					}
				}
			}

		return nearest;
	}

	/**
	 * Runs before vanilla acts on the key; cancelling here stops the block behind the pad from
	 * being hit or used.
	 */
	static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		var minecraft = Minecraft.getInstance();

		// while a break that began on a pad is held, keep cancelling attacks even after looking away,
		// so the block behind is neither punched nor swung at
		if (event.isAttack() && holdingBreak) {
			event.setCanceled(true);
			event.setSwingHand(false);
			return;
		}

		var player = minecraft.player;
		if (player == null || player.isSpectator())
			return;
		if (!event.isAttack() && !event.isUseItem())
			return;
		// sneak-use is left to the block rather than the pad
		if (event.isUseItem() && player.isSecondaryUseActive())
			return;

		PadPos pad = target(minecraft);
		if (pad == null) return;

		// From here on the click belongs to the pad, so vanilla never sees it, even when it is
		// swallowed.
		event.setCanceled(true);
		// a repeated use shortly after the last one is swallowed without a swing
		if (event.isUseItem() && openWait > 0) {
			event.setSwingHand(false);
			return;
		}
		event.setSwingHand(true);

		// An attack starts the held break; a use starts the wait that swallows quick repeats.
		if (event.isAttack()) holdingBreak = true;
		else openWait = OPEN_WAIT;
		PacketDistributor.sendToServer(new PadClickPayload(pad.pos(), pad.face(), event.isAttack()));
	}

	static void onClientTick(ClientTickEvent.Post event) {
		if (holdingBreak && !Minecraft.getInstance().options.keyAttack.isDown())
			holdingBreak = false;
		// Counts down once a tick, so a use is accepted again OPEN_WAIT ticks after the last one.
		if (openWait > 0) openWait--;
	}
}
