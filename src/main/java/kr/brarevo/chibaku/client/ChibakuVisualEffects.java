/*
 * Animates payload fragments flying from their start positions to points around a core, in one of
 * two modes chosen by visual style. Lower styles add block display entities to the client level
 * and move them each tick. Higher styles keep only block model render states and draw them every
 * frame through collectSubmits, with a shared cap on how many are live. start records an effect
 * with back-dated start times, tick advances every effect and drops finished ones, and rendering
 * reads the same lists. Block positions are recomputed from elapsed time, so both modes share the
 * progress, easing and swirl helpers.
 */
package kr.brarevo.chibaku.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kr.brarevo.chibaku.ChibakuFragment;
import kr.brarevo.chibaku.ChibakuStartPayload;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class ChibakuVisualEffects {
	/**
	 * Visual styles at or above this value take the batched path in start, which creates no
	 * entities.
	 */
	private static final int BATCHED_VISUAL_STYLE_MIN = 4;
	/**
	 * Only this many fragments are read from one batched payload, and any later ones are ignored.
	 */
	private static final int BATCHED_PACKET_LIMIT = 4096;
	/**
	 * Upper bound on batched blocks summed over all live batched effects. New payloads are thinned
	 * to fit whatever room is left.
	 */
	private static final int MAX_ACTIVE_BATCHED_BLOCKS = 14_000;
	/**
	 * Ticks a batched block stays drawn after its arrival tick before it is pruned.
	 */
	private static final int ARRIVED_VISUAL_HOLD_TICKS = 4;
	/**
	 * Ticks an effect lives past its duration, so core particles can linger.
	 */
	private static final int VISUAL_HOLD_TICKS = 20;
	/**
	 * One game tick is 50 ms. This converts wall-clock nanoseconds into fractional ticks for
	 * smooth per-frame motion.
	 */
	private static final double NANOS_PER_TICK = 50_000_000D;
	private static final BlockDisplayContext BLOCK_DISPLAY_CONTEXT = BlockDisplayContext.create();

	/**
	 * Entity-mode effects. Each owns display entities that must be removed from the level when it
	 * ends.
	 */
	private final List<ActiveEffect> effects = new ArrayList<>();
	private final List<BatchedEffect> batchedEffects = new ArrayList<>();
	/**
	 * Keyed by block state id. Only states that resolved to a non-empty model are stored, so
	 * states that fail are checked again on every call.
	 */
	private final Map<Integer, BlockModelRenderState> modelCache = new HashMap<>();
	private BlockModelResolver blockModelResolver;

	/**
	 * A positive sound cue clears every running effect first and later enables the sound and core
	 * particles. A zero or negative cue adds blocks alongside what is already running.
	 */
	public void start(Minecraft client, ChibakuStartPayload payload) {
		ClientLevel level = client.level;
		if (level == null) {
			return;
		}

		if (payload.soundCue() > 0) {
			clear();
		}

		Vec3 core = new Vec3(payload.coreX(), payload.coreY(), payload.coreZ());
		if (payload.visualStyle() >= BATCHED_VISUAL_STYLE_MIN) {
			startBatched(client, level, payload, core);
			return;
		}

		// Caps the entity count per style: style 2 with 5,000 fragments spawns only the first
		// 3,200.
		int localDisplayLimit = localDisplayLimit(payload.visualStyle());
		int limit = Math.min(payload.fragments().size(), localDisplayLimit);
		List<AnimatedBlock> blocks = new ArrayList<>(limit);
		for (int i = 0; i < limit; i++) {
			ChibakuFragment fragment = payload.fragments().get(i);
			BlockState state = Block.stateById(fragment.blockStateId());
			Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
			// A null display skips its fragment, so blocks can end up with fewer than limit
			// entries.
			if (display == null) {
				continue;
			}

			Vec3 start = new Vec3(fragment.startX(), fragment.startY(), fragment.startZ());
			Vec3 target = core.add(fragment.targetOffsetX(), fragment.targetOffsetY(), fragment.targetOffsetZ());
			display.setBlockState(state);
			display.setNoGravity(true);
			display.setPos(start.x, start.y, start.z);
			// Initial yaw comes from pathSeed. floorMod keeps it in 0..359 even for negative
			// seeds, so -30 gives 330.
			display.setYRot(Math.floorMod(fragment.pathSeed(), 360));
			level.addEntity(display);
			blocks.add(
					new AnimatedBlock(display, start, target, fragment.pathSeed(), fragment.delayTicks(), fragment.arrivalTicks()));
		}

		// If no display was created, no effect is recorded and no sound plays.
		if (!blocks.isEmpty()) {
			boolean showCoreEffects = payload.soundCue() > 0;
			if (showCoreEffects) {
				level.playLocalSound(
						core.x,
						core.y,
						core.z,
						SoundEvents.BEACON_ACTIVATE,
						SoundSource.PLAYERS,
						1.6F,
						0.55F,
						false);
			}
			// Start times are back-dated by ageOffsetTicks, so an effect reported as already N
			// ticks old resumes at age N.
			effects.add(new ActiveEffect(
					core,
					payload.durationTicks(),
					payload.seed(),
					payload.visualStyle(),
					showCoreEffects,
					blocks,
					effectStartGameTime(level, payload.ageOffsetTicks()),
					effectStartNanoTime(payload.ageOffsetTicks())));
		}
	}

	/**
	 * Keeps the batched block count under MAX_ACTIVE_BATCHED_BLOCKS by sampling evenly across the
	 * payload instead of taking only its first fragments.
	 */
	private void startBatched(Minecraft client, ClientLevel level, ChibakuStartPayload payload, Vec3 core) {
		BlockModelResolver resolver = blockModelResolver(client);
		int limit = Math.min(payload.fragments().size(), BATCHED_PACKET_LIMIT);
		int acceptLimit = visualAcceptLimit(activeBatchedBlockCount(), limit);
		if (acceptLimit <= 0) {
			return;
		}

		// Example: 4,096 fragments with 12,000 already active gives acceptLimit 2,000 and stride
		// (4096 + 1999) / 2000 = 3. The start index is floorMod(seed, 3), so about 1,365 fragments
		// are taken.
		int stride = Math.max(1, (limit + acceptLimit - 1) / acceptLimit);
		int startIndex = stride == 1 ? 0 : Math.floorMod(payload.seed(), stride);
		List<BatchedBlock> blocks = new ArrayList<>(Math.min(limit, acceptLimit));
		for (int i = startIndex; i < limit && blocks.size() < acceptLimit; i += stride) {
			ChibakuFragment fragment = payload.fragments().get(i);
			// Fragments whose state has no drawable model are skipped.
			BlockModelRenderState model = modelForFragment(resolver, fragment.blockStateId());
			if (model == null) {
				continue;
			}

			Vec3 start = new Vec3(fragment.startX(), fragment.startY(), fragment.startZ());
			Vec3 target = core.add(fragment.targetOffsetX(), fragment.targetOffsetY(), fragment.targetOffsetZ());
			// Light is sampled once here at both endpoints and later serves as a floor while the
			// block is drawn.
			int light = initialLight(level, start, target);
			blocks.add(
					new BatchedBlock(model, start, target, fragment.pathSeed(), light, fragment.delayTicks(), fragment.arrivalTicks()));
		}

		if (!blocks.isEmpty()) {
			boolean showCoreEffects = payload.soundCue() > 0;
			if (showCoreEffects) {
				level.playLocalSound(
						core.x,
						core.y,
						core.z,
						SoundEvents.BEACON_ACTIVATE,
						SoundSource.PLAYERS,
						1.6F,
						0.55F,
						false);
			}
			// Dust spawns for every accepted payload. The cloud ring and explosion appear only
			// when showCoreEffects is set.
			spawnGroundDebris(level, blocks, core, payload.seed(), payload.visualStyle(), showCoreEffects);
			batchedEffects.add(new BatchedEffect(
					core,
					payload.durationTicks(),
					payload.seed(),
					payload.visualStyle(),
					showCoreEffects,
					blocks,
					effectStartGameTime(level, payload.ageOffsetTicks()),
					effectStartNanoTime(payload.ageOffsetTicks())));
		}
	}

	/**
	 * Returns the cached render state for a state id, or null for states not rendered as a model
	 * or that resolve to an empty model. Every block of the same state shares one instance.
	 */
	private BlockModelRenderState modelForFragment(BlockModelResolver resolver, int blockStateId) {
		BlockModelRenderState cached = modelCache.get(blockStateId);
		if (cached != null) {
			return cached;
		}

		BlockState state = Block.stateById(blockStateId);
		if (state.getRenderShape() != RenderShape.MODEL) {
			return null;
		}

		BlockModelRenderState model = new BlockModelRenderState();
		resolver.update(model, state, BLOCK_DISPLAY_CONTEXT);
		if (model.isEmpty()) {
			return null;
		}

		modelCache.put(blockStateId, model);
		return model;
	}

	/**
	 * Summed over live batched effects. This total drops as BatchedEffect.tick prunes arrived
	 * blocks.
	 */
	private int activeBatchedBlockCount() {
		int count = 0;
		for (BatchedEffect effect : batchedEffects) {
			count += effect.blocks.size();
		}
		return count;
	}

	/**
	 * Example: 13,500 active blocks and a 4,096-fragment packet leave room for 500. At or above
	 * 14,000 active, or with an empty packet, nothing is accepted.
	 */
	private static int visualAcceptLimit(int activeBlockCount, int packetLimit) {
		if (packetLimit <= 0) {
			return 0;
		}
		if (activeBlockCount >= MAX_ACTIVE_BATCHED_BLOCKS) {
			return 0;
		}
		int remaining = MAX_ACTIVE_BATCHED_BLOCKS - activeBlockCount;
		return Math.min(packetLimit, remaining);
	}

	/**
	 * Created once on first use and reused for every later batched payload.
	 */
	private BlockModelResolver blockModelResolver(Minecraft client) {
		if (blockModelResolver == null) {
			blockModelResolver = new BlockModelResolver(client.getModelManager());
		}
		return blockModelResolver;
	}

	/**
	 * Entity caps per non-batched style. Style 3 is the tightest at 900, and any unlisted value
	 * falls back to 1,600.
	 */
	private static int localDisplayLimit(int visualStyle) {
		return switch (visualStyle) {
			case 1 -> 2_200;
			case 2 -> 3_200;
			case 3 -> 900;
			default -> 1_600;
		};
	}

	/**
	 * Runs at the end of each client tick. With no level loaded, all effects are cleared so their
	 * display entities are released.
	 */
	public void tick(Minecraft client) {
		ClientLevel level = client.level;
		if (level == null) {
			clear();
			return;
		}

		Iterator<ActiveEffect> iterator = effects.iterator();
		while (iterator.hasNext()) {
			ActiveEffect effect = iterator.next();
			// tick returns true when an effect is finished. Removal goes through the iterator so
			// the list can change during the loop.
			if (effect.tick(level)) {
				iterator.remove();
			}
		}

		Iterator<BatchedEffect> batchedIterator = batchedEffects.iterator();
		while (batchedIterator.hasNext()) {
			BatchedEffect effect = batchedIterator.next();
			if (effect.tick(level)) {
				batchedIterator.remove();
			}
		}
	}

	/**
	 * Only batched effects need drawing here, because entity-mode displays render as ordinary
	 * entities. Stride 1 and phase 0 draw every live block.
	 */
	public void collectSubmits(LevelRenderContext context) {
		if (batchedEffects.isEmpty()) {
			return;
		}

		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client.level;
		PoseStack poseStack = context.poseStack();
		CameraRenderState camera = context.levelState().cameraRenderState;
		if (level == null || poseStack == null || camera == null || camera.pos == null) {
			return;
		}

		for (BatchedEffect effect : batchedEffects) {
			effect.submit(level, context, poseStack, camera, 1, 0);
		}
	}

	/**
	 * Entity displays are removed from the level explicitly. Batched effects hold only cached
	 * models, so clearing their list is enough.
	 */
	private void clear() {
		for (ActiveEffect effect : effects) {
			effect.discard();
		}
		effects.clear();
		batchedEffects.clear();
	}

	/**
	 * Entity-mode effect for one payload, moving its displays each tick until it ends.
	 */
	private static final class ActiveEffect {
		private final Vec3 core;
		private final int durationTicks;
		private final int seed;
		private final int visualStyle;
		private final boolean showCoreEffects;
		private final List<AnimatedBlock> blocks;
		private final long startGameTime;
		private final long startNanoTime;
		/**
		 * High-water marks, so the ages used never decrease between calls.
		 */
		private int lastAge;
		private double lastFrameAge;

		private ActiveEffect(
				Vec3 core,
				int durationTicks,
				int seed,
				int visualStyle,
				boolean showCoreEffects,
				List<AnimatedBlock> blocks,
				long startGameTime,
				long startNanoTime) {
			this.core = core;
			// Durations below 1 become 1, so age / durationTicks never divides by zero.
			this.durationTicks = Math.max(1, durationTicks);
			this.seed = seed;
			this.visualStyle = visualStyle;
			this.showCoreEffects = showCoreEffects;
			this.blocks = blocks;
			this.startGameTime = startGameTime;
			this.startNanoTime = startNanoTime;
		}

		private boolean tick(ClientLevel level) {
			int age = monotonicAge(level);
			double t = Math.min(1.0, age / (double) durationTicks);
			// Block positions use fractional wall-clock age for smoothness, while lifetime and
			// particles use the game-tick age.
			double frameAge = smoothMonotonicAge();

			for (AnimatedBlock block : blocks) {
				updateBlock(block, frameAge);
			}

			if (showCoreEffects) {
				spawnCoreParticles(level, core, seed, age, visualStyle, t);
			}

			// Example: a duration of 60 ends at game-tick age 80, and its displays are removed
			// then.
			if (age >= durationTicks + VISUAL_HOLD_TICKS) {
				discard();
				return true;
			}
			return false;
		}

		private int monotonicAge(ClientLevel level) {
			lastAge = Math.max(lastAge, effectAge(level, startGameTime));
			return lastAge;
		}

		private double smoothMonotonicAge() {
			lastFrameAge = Math.max(lastFrameAge, smoothEffectAgeTicks(startNanoTime));
			return lastFrameAge;
		}

		private void updateBlock(AnimatedBlock block, double age) {
			double localT = blockProgress(block.delayTicks, block.arrivalTicks, age);
			double eased = easeOut(localT);
			double angle = pathAngle(block.pathSeed, visualStyle, localT);
			Vec3 pos = animatedPosition(block.start, block.target, block.pathSeed, visualStyle, eased, localT);
			block.display.setPos(pos.x, pos.y, pos.z);
			// Converts radians to degrees (about 57.3 per radian) and wraps with %, which keeps
			// the sign of negative angles.
			block.display.setYRot((float) ((angle * 57.295779513D) % 360.0D));
			block.display.setXRot(0.0F);
		}

		/**
		 * Displays already removed are skipped, so calling discard a second time does nothing.
		 */
		private void discard() {
			for (AnimatedBlock block : blocks) {
				if (!block.display.isRemoved()) {
					block.display.remove(Entity.RemovalReason.DISCARDED);
				}
			}
		}
	}

	/**
	 * Batched-mode effect that holds model render states and draws them itself, without creating
	 * entities.
	 */
	private static final class BatchedEffect {
		private final Vec3 core;
		private final int durationTicks;
		private final int seed;
		private final int visualStyle;
		private final boolean showCoreEffects;
		private final List<BatchedBlock> blocks;
		private final long startGameTime;
		private final long startNanoTime;
		private int lastAge;
		private double lastFrameAge;

		private BatchedEffect(
				Vec3 core,
				int durationTicks,
				int seed,
				int visualStyle,
				boolean showCoreEffects,
				List<BatchedBlock> blocks,
				long startGameTime,
				long startNanoTime) {
			this.core = core;
			this.durationTicks = Math.max(1, durationTicks);
			this.seed = seed;
			this.visualStyle = visualStyle;
			this.showCoreEffects = showCoreEffects;
			this.blocks = blocks;
			this.startGameTime = startGameTime;
			this.startNanoTime = startNanoTime;
		}

		private boolean tick(ClientLevel level) {
			int age = monotonicAge(level);
			double t = Math.min(1.0, age / (double) durationTicks);
			// Prunes blocks once age passes arrivalTicks + 4, which also frees room under
			// MAX_ACTIVE_BATCHED_BLOCKS for later payloads.
			blocks.removeIf(block -> age > block.arrivalTicks + ARRIVED_VISUAL_HOLD_TICKS);
			if (showCoreEffects) {
				spawnCoreParticles(level, core, seed, age, visualStyle, t);
			}
			// With core effects, the effect lives until duration + 20 for its particles. Without
			// them, it ends as soon as every block has been pruned.
			return age >= durationTicks + VISUAL_HOLD_TICKS || !showCoreEffects && blocks.isEmpty();
		}

		/**
		 * Recomputes each block's position from smooth age every frame. stride and phase select
		 * every stride-th block from a phase offset: stride 2 with phase 1 draws indices 1, 3, 5
		 * and so on.
		 */
		private void submit(
				ClientLevel level,
				LevelRenderContext context,
				PoseStack poseStack,
				CameraRenderState camera,
				int stride,
				int phase) {
			double age = smoothMonotonicAge();
			// Stops drawing at the same age at which tick ends the effect.
			if (age >= durationTicks + VISUAL_HOLD_TICKS) {
				return;
			}

			Quaternionf rotation = new Quaternionf();
			int startIndex = stride <= 1 ? 0 : Math.floorMod(phase, stride);
			for (int i = startIndex; i < blocks.size(); i += stride) {
				BatchedBlock block = blocks.get(i);
				// Skips blocks not yet launched and blocks past their post-arrival hold.
				if (age < block.delayTicks || age > block.arrivalTicks + ARRIVED_VISUAL_HOLD_TICKS) {
					continue;
				}

				double localT = blockProgress(block.delayTicks, block.arrivalTicks, age);
				double eased = easeOut(localT);
				double angle = pathAngle(block.pathSeed, visualStyle, localT);
				Vec3 pos = animatedPosition(block.start, block.target, block.pathSeed, visualStyle, eased, localT);
				// Size varies with the low three bits of pathSeed, from 0.92 to 0.976. Bits equal
				// to 5 give 0.96.
				float scale = 0.92F + (block.pathSeed & 7) * 0.008F;
				// Uses the launch-time light as a floor, raised by the light at the block's
				// current cell.
				int light = visualLight(level, block.light, pos);

				poseStack.pushPose();
				// The translation is relative to the camera and offset by 0.5 to the block centre.
				// The later -0.5 undoes that offset, so rotation and scale pivot about the centre.
				poseStack.translate(
						pos.x - camera.pos.x + 0.5D,
						pos.y - camera.pos.y + 0.5D,
						pos.z - camera.pos.z + 0.5D);
				// Yaw follows the path angle, with a small sine pitch and cosine roll wobble.
				rotation.rotationYXZ(
						(float) (angle * 0.34D),
						(float) (Math.sin(angle * 0.7D) * 0.1D),
						(float) (Math.cos(angle * 0.5D) * 0.04D));
				poseStack.mulPose(rotation);
				poseStack.scale(scale, scale, scale);
				poseStack.translate(-0.5D, -0.5D, -0.5D);
				block.model.submit(poseStack, context.submitNodeCollector(), light, OverlayTexture.NO_OVERLAY, 0);
				poseStack.popPose();
			}
		}

		private int monotonicAge(ClientLevel level) {
			lastAge = Math.max(lastAge, effectAge(level, startGameTime));
			return lastAge;
		}

		private double smoothMonotonicAge() {
			lastFrameAge = Math.max(lastFrameAge, smoothEffectAgeTicks(startNanoTime));
			return lastFrameAge;
		}
	}

	private record AnimatedBlock(Display.BlockDisplay display, Vec3 start, Vec3 target, int pathSeed, int delayTicks, int arrivalTicks) {
	}

	private record BatchedBlock(
			BlockModelRenderState model,
			Vec3 start,
			Vec3 target,
			int pathSeed,
			int light,
			int delayTicks,
			int arrivalTicks) {
	}

	/**
	 * Combines the light at start and at target, so a block leaving a dark cell for a lit one is
	 * not drawn black.
	 */
	private static int initialLight(ClientLevel level, Vec3 start, Vec3 target) {
		int sourceLight = LevelRenderer.getLightCoords(level, BlockPos.containing(start.x, start.y, start.z));
		int targetLight = LevelRenderer.getLightCoords(level, BlockPos.containing(target.x, target.y, target.z));
		return LightCoordsUtil.max(sourceLight, targetLight);
	}

	private static int visualLight(ClientLevel level, int fallbackLight, Vec3 pos) {
		int currentLight = LevelRenderer.getLightCoords(level, BlockPos.containing(pos.x, pos.y, pos.z));
		return LightCoordsUtil.max(fallbackLight, currentLight);
	}

	/**
	 * Seeded from seed and age, so the same effect at the same tick always gives the same layout.
	 * Count example: style 3 at t 0.5 gives 14 + 24 = 38, and style 9 is capped at 6 × 8, giving
	 * 14 + 48 = 62.
	 */
	private static void spawnCoreParticles(ClientLevel level, Vec3 core, int seed, int age, int visualStyle, double t) {
		Random random = new Random(seed + age * 31L);
		int count = (t < 0.85D ? 14 : 5) + Math.min(visualStyle, 6) * 8;
		for (int i = 0; i < count; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			// The spawn radius shrinks toward 2 as t nears 1, drawing the cloud in to the core.
			double radius = 2.0D + random.nextDouble() * (5.0D + visualStyle * 5.0D) * (1.0D - t);
			double x = core.x + Math.cos(angle) * radius;
			double y = core.y + (random.nextDouble() - 0.5D) * 3.0D;
			double z = core.z + Math.sin(angle) * radius;
			// Each particle starts with 4% of its offset as velocity toward the core.
			double vx = (core.x - x) * 0.04D;
			double vy = (core.y - y) * 0.04D;
			double vz = (core.z - z) * 0.04D;
			level.addParticle(ParticleTypes.REVERSE_PORTAL, x, y, z, vx, vy, vz);
		}
	}

	/**
	 * Clamped to 0 when game time is before the start, and to Integer.MAX_VALUE for very long
	 * gaps.
	 */
	private static int effectAge(ClientLevel level, long startGameTime) {
		long elapsed = Math.max(0L, level.getGameTime() - startGameTime);
		return elapsed > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) elapsed;
	}

	private static long effectStartGameTime(ClientLevel level, int ageOffsetTicks) {
		return level.getGameTime() - Math.max(0, ageOffsetTicks);
	}

	private static long effectStartNanoTime(int ageOffsetTicks) {
		// Example: an offset of 10 back-dates by 500,000,000 ns, matching the 10 ticks used by
		// effectStartGameTime.
		return System.nanoTime() - Math.round(Math.max(0, ageOffsetTicks) * NANOS_PER_TICK);
	}

	/**
	 * Fractional ticks: 75 ms after the start gives 1.5.
	 */
	private static double smoothEffectAgeTicks(long startNanoTime) {
		return Math.max(0.0D, (System.nanoTime() - startNanoTime) / NANOS_PER_TICK);
	}

	private static void spawnGroundDebris(
			ClientLevel level,
			List<BatchedBlock> blocks,
			Vec3 core,
			int seed,
			int visualStyle,
			boolean firstPacket) {
		// Deterministic for a given seed and block count.
		Random random = new Random(seed * 31L + blocks.size());
		// Dust picks blocks at random, with repeats allowed: 48 picks when core effects are on, 18
		// otherwise, and never more than the block count.
		int dustCount = Math.min(blocks.size(), firstPacket ? 48 : 18);
		for (int i = 0; i < dustCount; i++) {
			BatchedBlock block = blocks.get(random.nextInt(blocks.size()));
			Vec3 start = block.start;
			double x = start.x + 0.5D + (random.nextDouble() - 0.5D) * 0.45D;
			double y = start.y + 0.18D;
			double z = start.z + 0.5D + (random.nextDouble() - 0.5D) * 0.45D;
			double vx = (core.x - x) * 0.006D + (random.nextDouble() - 0.5D) * 0.025D;
			double vy = 0.04D + random.nextDouble() * 0.08D;
			double vz = (core.z - z) * 0.006D + (random.nextDouble() - 0.5D) * 0.025D;
			level.addParticle(ParticleTypes.DUST_PLUME, x, y, z, vx, vy, vz);
			// Style 6 and above adds a poof on every third dust particle (i = 0, 3, 6 and so on).
			if (visualStyle >= 6 && i % 3 == 0) {
				level.addParticle(ParticleTypes.POOF, x, y + 0.12D, z, vx * 0.6D, vy * 0.7D, vz * 0.6D);
			}
		}

		if (firstPacket) {
			double groundY = averageStartY(blocks) + 0.16D;
			int ringCount = visualStyle >= 8 ? 88 : 64;
			for (int i = 0; i < ringCount; i++) {
				// Angles are evenly spaced, the radius is random from 2.4 to 7.9, and each cloud
				// moves outward along its angle.
				double angle = i / (double) ringCount * Math.PI * 2.0D;
				double radius = 2.4D + random.nextDouble() * 5.5D;
				double x = core.x + Math.cos(angle) * radius;
				double z = core.z + Math.sin(angle) * radius;
				double speed = 0.18D + random.nextDouble() * 0.12D;
				level.addParticle(ParticleTypes.CLOUD, x, groundY, z, Math.cos(angle) * speed, 0.035D, Math.sin(angle) * speed);
			}
			if (visualStyle >= 6) {
				level.addParticle(ParticleTypes.EXPLOSION, core.x, groundY + 0.8D, core.z, 0.0D, 0.0D, 0.0D);
			}
		}
	}

	/**
	 * Averages only the first 64 blocks. The max(1, …) guard returns 0 for an empty list instead
	 * of dividing by zero.
	 */
	private static double averageStartY(List<BatchedBlock> blocks) {
		double sum = 0.0D;
		int count = Math.min(blocks.size(), 64);
		for (int i = 0; i < count; i++) {
			sum += blocks.get(i).start.y;
		}
		return sum / Math.max(1, count);
	}

	/**
	 * In radians: the seed gives a fixed offset, and the angle grows linearly with progress,
	 * faster at higher styles.
	 */
	private static double pathAngle(int pathSeed, int visualStyle, double t) {
		return pathSeed * 0.0137D + t * Math.PI * (1.1D + visualStyle * 0.16D);
	}

	/**
	 * Example: delay 10, arrival 30 and age 20 give 0.5, with 0 before the delay and 1 after
	 * arrival. The denominator is at least 1, so an arrival at or before the delay ramps from 0 to
	 * 1 within one tick.
	 */
	private static double blockProgress(int delayTicks, int arrivalTicks, double ageTicks) {
		double local = (ageTicks - delayTicks) / Math.max(1.0D, arrivalTicks - delayTicks);
		return Math.max(0.0D, Math.min(1.0D, local));
	}

	/**
	 * Fast start and slow finish: 0.5 maps to about 0.79, while 0 and 1 map to themselves.
	 */
	private static double easeOut(double t) {
		return 1.0D - Math.pow(1.0D - t, 2.25D);
	}

	/**
	 * Adds a swirl to the eased straight-line position, perpendicular to the travel direction.
	 */
	private static Vec3 animatedPosition(
			Vec3 start,
			Vec3 target,
			int pathSeed,
			int visualStyle,
			double eased,
			double t) {
		Vec3 base = lerp(start, target, eased);
		Vec3 path = target.subtract(start);
		double distance = path.length();
		// Paths shorter than 0.001 skip the swirl, since the direction of a near-zero vector
		// cannot be normalised.
		if (distance < 0.001D) {
			return base;
		}

		Vec3 forward = path.scale(1.0D / distance);
		// Near-vertical paths use the x axis as the reference, so the cross product does not
		// collapse to zero.
		Vec3 up = Math.abs(forward.y) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
		Vec3 side = forward.cross(up).normalize();
		Vec3 lift = side.cross(forward).normalize();
		// sin(πt) is 0 at t 0 and t 1, so the swirl vanishes at both ends and the block leaves its
		// start and lands exactly on its target.
		double envelope = Math.sin(Math.PI * Math.max(0.0D, Math.min(1.0D, t)));
		// Example: a distance of 40 at style 2 gives min(10.6, 4.4) = 4.4 at mid-flight.
		double amplitude = Math.min(9.0D + visualStyle * 0.8D, distance * 0.11D) * envelope;
		double angle = pathSeed * 0.021D + t * Math.PI * (1.55D + visualStyle * 0.18D);
		double wobble = Math.sin(angle * 0.63D + pathSeed * 0.003D) * 0.38D;
		// Traces an ellipse whose lift axis is 0.58 of the side axis, plus a small wobble along
		// lift that also fades at both ends.
		Vec3 swirl = side.scale(Math.cos(angle) * amplitude)
				.add(lift.scale(Math.sin(angle) * amplitude * 0.58D + wobble * envelope));
		return base.add(swirl);
	}

	private static Vec3 lerp(Vec3 start, Vec3 end, double t) {
		return new Vec3(
				start.x + (end.x - start.x) * t,
				start.y + (end.y - start.y) * t,
				start.z + (end.z - start.z) * t);
	}
}
