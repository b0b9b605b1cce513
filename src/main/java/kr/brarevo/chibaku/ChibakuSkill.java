/*
 * Lifts terrain blocks around the point a player looks at, sends each fragment's flight path to
 * nearby clients, removes the source blocks, and can rebuild them as a sphere around a core point
 * above the scan centre. cast picks candidate positions, checks them again, gives each a release
 * delay and arrival time, and pairs them with sphere offsets. Staged profiles queue an
 * ExtractionJob that releases fragments over later ticks; other profiles remove every block at
 * once. PlacementJobs then write the sphere under a per-tick budget shared by all jobs. Both
 * static job lists advance only after registerServerTick has hooked the server tick, and every
 * edit goes into the player's UndoSnapshot for undoLast.
 */
package kr.brarevo.chibaku;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ChibakuSkill {
	/**
	 * Caps the fragments sampled for the one-shot preview; it is also the chunk size for every
	 * payload sent by sendVisualFragments.
	 */
	private static final int MAX_INITIAL_VISUAL_FRAGMENTS = 4096;
	/**
	 * Caps the fragments sampled from each streamed wave during staged extraction, so per-tick
	 * packets stay small.
	 */
	private static final int MAX_STREAM_VISUAL_FRAGMENTS = 64;
	/**
	 * Shared by every placement job in a tick; jobs earlier in PLACEMENT_JOBS use it first.
	 */
	private static final int FINAL_PLACEMENTS_PER_TICK = 896;
	/**
	 * Added to the elapsed ticks when ExtractionJob decides which fragments are due; at 0 a
	 * fragment is released on the tick its delay is reached.
	 */
	private static final int REMOVAL_LEAD_TICKS = 0;
	/**
	 * Only the client-sync flag is set, so removals and placements are sent to clients without the
	 * neighbour-update flag.
	 */
	private static final int WORLD_UPDATE_FLAGS = Block.UPDATE_CLIENTS;

	/**
	 * Staged extractions in progress; each is dropped once its pending queue is empty.
	 */
	private static final List<ExtractionJob> EXTRACTION_JOBS = new ArrayList<>();
	/**
	 * Pending sphere writes; list order decides which job gets the placement budget first.
	 */
	private static final List<PlacementJob> PLACEMENT_JOBS = new ArrayList<>();
	/**
	 * One snapshot per player UUID; each new cast replaces it, so only the latest cast can be
	 * undone.
	 */
	private static final Map<UUID, UndoSnapshot> LAST_UNDOS = new HashMap<>();

	private ChibakuSkill() {
	}

	/**
	 * Extraction runs before placement within the same tick, so a PlacementJob that an extraction
	 * batch adds is ticked that tick too and starts its delay countdown at once.
	 */
	public static void registerServerTick() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			if (!EXTRACTION_JOBS.isEmpty()) {
				EXTRACTION_JOBS.removeIf(ExtractionJob::tick);
			}
			if (!PLACEMENT_JOBS.isEmpty()) {
				tickPlacementJobs();
			}
		});
	}

	/**
	 * Example: two jobs with 600 and 500 queued placements: the first places 600, leaving 296; the
	 * second places 296 and keeps 204 for the next tick. Once the budget hits zero the loop stops,
	 * so later jobs are not ticked and do not count down their delays that tick.
	 */
	private static void tickPlacementJobs() {
		int remainingBudget = FINAL_PLACEMENTS_PER_TICK;
		Iterator<PlacementJob> iterator = PLACEMENT_JOBS.iterator();

		while (iterator.hasNext()) {
			PlacementJob job = iterator.next();
			PlacementTick tick = job.tick(remainingBudget);
			remainingBudget -= tick.placed();

			if (tick.done()) {
				iterator.remove();
			}

			if (remainingBudget <= 0) {
				break;
			}
		}
	}

	/**
	 * Uses the SURFACE_FIELD profile and its default sphere scale.
	 */
	public static Result cast(
			ServerPlayer player,
			int radius,
			int maxBlocks,
			int durationTicks,
			boolean placeFinalSphere
	) {
		return cast(player, ChibakuProfile.SURFACE_FIELD, radius, maxBlocks, durationTicks, placeFinalSphere,
				ChibakuProfile.SURFACE_FIELD.defaultFinalSphereScalePercent());
	}

	/**
	 * Uses the given profile's default sphere scale.
	 */
	public static Result cast(
			ServerPlayer player,
			ChibakuProfile profile,
			int radius,
			int maxBlocks,
			int durationTicks,
			boolean placeFinalSphere
	) {
		return cast(player, profile, radius, maxBlocks, durationTicks, placeFinalSphere,
				profile.defaultFinalSphereScalePercent());
	}

	/**
	 * Runs the whole pipeline: cancel the owner's running jobs, find candidates, check each block
	 * again, schedule timing, assign sphere offsets, then either queue a staged ExtractionJob or
	 * remove everything now and queue one PlacementJob.
	 */
	public static Result cast(
			ServerPlayer player,
			ChibakuProfile profile,
			int radius,
			int maxBlocks,
			int durationTicks,
			boolean placeFinalSphere,
			int finalSphereScalePercent
	) {
		ServerLevel level = player.level();
		UUID owner = player.getUUID();
		// Cancelled jobs leave whatever blocks they already moved as they are, and the put below
		// drops their snapshot, so those edits cannot be undone later.
		EXTRACTION_JOBS.removeIf(job -> job.owner.equals(owner));
		PLACEMENT_JOBS.removeIf(job -> job.owner.equals(owner));

		// The snapshot is stored before any world edit, so a cast that returns early with no
		// blocks still replaces the player's previous undo with an empty one.
		UndoSnapshot undoSnapshot = new UndoSnapshot(level);
		LAST_UNDOS.put(owner, undoSnapshot);

		// The world seed, the high UUID bits and the player's tick count are mixed so repeated
		// casts by the same player shuffle and ripple differently.
		long shuffleSeed = level.getSeed() ^ player.getUUID().getMostSignificantBits() ^ player.tickCount;
		BlockPos scanCenter = resolveSurfaceScanCenter(player, level, profile, radius);
		// The core is centred in the scan column at coreHeight blocks above the scan centre's Y.
		Vec3 core = new Vec3(
				scanCenter.getX() + 0.5,
				scanCenter.getY() + profile.coreHeight(),
				scanCenter.getZ() + 0.5
		);

		// Candidates come in priority order and can outnumber maxBlocks; only the first count
		// entries are used.
		List<BlockPos> candidates = collectCandidates(level, scanCenter, radius, profile, shuffleSeed, maxBlocks);
		if (candidates.isEmpty()) {
			return new Result(0, profile.command() + ": no movable terrain blocks found.");
		}

		int count = Math.min(maxBlocks, candidates.size());
		List<PreparedFragment> unscheduled = new ArrayList<>(count);
		int effectSeed = (int) shuffleSeed;

		for (int i = 0; i < count; i++) {
			BlockPos pos = candidates.get(i);
			BlockState state = level.getBlockState(pos);

			// The block is checked again against the live world, because only positions were
			// collected; skipped blocks keep their index, so path seeds stay spaced by i.
			if (!isMovableTerrain(level, pos, state)) {
				continue;
			}

			// Example: i = 2 gives effectSeed + 14698; int overflow simply wraps.
			int pathSeed = effectSeed + i * 7349;
			// Offset, delay and arrival are placeholders here; schedulePreparedFragments and
			// assignTargetOffsets fill them in.
			unscheduled.add(new PreparedFragment(pos, state, BlockPos.ZERO, pathSeed, 0, 0, sourceDepth(level, pos)));
		}

		if (unscheduled.isEmpty()) {
			return new Result(0, profile.command() + ": selected blocks became invalid before casting.");
		}

		// Scheduling comes first because assignTargetOffsets hands the i-th sphere offset to the
		// i-th fragment in delay order, so the earliest-released fragments take the offsets
		// buildTargetOffsets lists first.
		List<PreparedFragment> scheduled = schedulePreparedFragments(unscheduled, core, durationTicks, profile.visualStyle());
		List<PreparedFragment> prepared = assignTargetOffsets(scheduled, profile, effectSeed, finalSphereScalePercent);
		playCastSounds(level, player, core, profile);

		if (profile.stagedExtraction()) {
			EXTRACTION_JOBS.add(new ExtractionJob(
					owner,
					level,
					core,
					prepared,
					profile,
					durationTicks,
					effectSeed,
					placeFinalSphere,
					undoSnapshot
			));
			// The staged path reports the queued count; blocks are removed later by ExtractionJob
			// ticks, and some may then fail the movability check.
			player.sendOverlayMessage(Component.literal(profile.command() + " queued " + prepared.size() + " blocks."));
			return new Result(prepared.size(), profile.command() + " (" + profile.label() + "): queued " + prepared.size()
					+ " terrain blocks, sphere scale " + finalSphereScalePercent + "%.");
		}

		// The preview goes out before removal with age offset 0 and sound cue 1, so clients start
		// the whole animation at once.
		sendVisualPreview(level, core, prepared, profile, durationTicks, effectSeed, 1);
		List<PlacedFragment> finalFragments = new ArrayList<>(prepared.size());
		int emitted = emitBatch(level, prepared, finalFragments, undoSnapshot);
		if (emitted == 0) {
			return new Result(0, profile.command() + ": selected blocks were no longer movable.");
		}

		// One job covers the whole cast; its delay waits until the earliest fragment is due to
		// arrive.
		if (placeFinalSphere) {
			PLACEMENT_JOBS.add(new PlacementJob(
					owner,
					level,
					core,
					finalFragments,
					finalPlacementDelay(finalFragments, 0, durationTicks),
					undoSnapshot,
					effectSeed
			));
		}

		player.sendOverlayMessage(Component.literal(profile.command() + " pulled " + emitted + " blocks."));

		return new Result(emitted, profile.command() + " (" + profile.label() + "): pulled " + emitted
				+ " terrain blocks, sphere scale " + finalSphereScalePercent + "%.");
	}

	/**
	 * Jobs are cancelled before restoring so none can write blocks back afterwards; the snapshot
	 * is removed, so a second call reports nothing to undo.
	 */
	public static Result undoLast(ServerPlayer player) {
		UUID owner = player.getUUID();
		EXTRACTION_JOBS.removeIf(job -> job.owner.equals(owner));
		PLACEMENT_JOBS.removeIf(job -> job.owner.equals(owner));

		UndoSnapshot snapshot = LAST_UNDOS.remove(owner);
		if (snapshot == null) {
			return new Result(0, "gravitycore2: no recent Gravity Core cast to undo.");
		}

		int restored = snapshot.restore();
		player.sendOverlayMessage(Component.literal("gravitycore2 restored " + restored + " blocks."));
		return new Result(restored, "gravitycore2: restored " + restored + " changed blocks from the last cast.");
	}

	private static void playCastSounds(ServerLevel level, ServerPlayer player, Vec3 core, ChibakuProfile profile) {
		// Example: visualStyle 2 gives weight 1.44, so the beacon plays at volume 1.728 and the
		// sonic boom at 0.936.
		float weight = 1.0F + profile.visualStyle() * 0.22F;
		level.playSound(null, core.x, core.y, core.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F * weight, 0.55F);
		level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.65F * weight, 0.75F);
	}

	/**
	 * Initial preview with the large fragment cap and no age offset.
	 */
	private static void sendVisualPreview(
			ServerLevel level,
			Vec3 core,
			List<PreparedFragment> prepared,
			ChibakuProfile profile,
			int durationTicks,
			int effectSeed,
			int soundCue
	) {
		sendVisualFragments(level, core, prepared, profile, durationTicks, effectSeed, 0, soundCue, MAX_INITIAL_VISUAL_FRAGMENTS);
	}

	/**
	 * Streamed batch with the small cap; ageOffsetTicks tells clients how far into the effect this
	 * batch starts.
	 */
	private static void sendVisualWave(
			ServerLevel level,
			Vec3 core,
			List<PreparedFragment> prepared,
			ChibakuProfile profile,
			int durationTicks,
			int effectSeed,
			int ageOffsetTicks,
			int soundCue
	) {
		sendVisualFragments(level, core, prepared, profile, durationTicks, effectSeed, ageOffsetTicks, soundCue, MAX_STREAM_VISUAL_FRAGMENTS);
	}

	private static void sendVisualFragments(
			ServerLevel level,
			Vec3 core,
			List<PreparedFragment> prepared,
			ChibakuProfile profile,
			int durationTicks,
			int effectSeed,
			int ageOffsetTicks,
			int soundCue,
			int maxFragments
	) {
		// Sample an evenly strided subset so large casts stay within the visual fragment limit.
		int visualLimit = Math.min(prepared.size(), maxFragments);
		// Example: 10000 fragments with a cap of 4096 give stride ceil(10000/4096) = 3, so up to
		// 3334 are sent; a 200-fragment wave with cap 64 gives stride 4 and 50 fragments.
		int visualStride = visualLimit <= 0 ? 1 : Math.max(1, (prepared.size() + visualLimit - 1) / visualLimit);
		// The seed picks the start offset within the stride, so successive batches sample
		// different fragments.
		int visualStart = visualStride == 1 ? 0 : Math.floorMod(effectSeed, visualStride);
		List<ChibakuFragment> fragments = new ArrayList<>(visualLimit);

		for (int i = visualStart; i < prepared.size() && fragments.size() < visualLimit; i += visualStride) {
			PreparedFragment fragment = prepared.get(i);
			BlockPos pos = fragment.source();
			BlockPos targetOffset = fragment.targetOffset();
			fragments.add(new ChibakuFragment(
					Block.getId(fragment.state()),
					pos.getX(),
					pos.getY(),
					pos.getZ(),
					targetOffset.getX(),
					targetOffset.getY(),
					targetOffset.getZ(),
					fragment.pathSeed(),
					fragment.delayTicks(),
					fragment.arrivalTicks()
			));
		}

		// Nothing is sent when prepared is empty.
		if (fragments.isEmpty()) {
			return;
		}

		// Each payload holds at most 4096 fragments; only the first chunk carries the sound cue,
		// and each chunk's seed is offset by its start index.
		for (int start = 0; start < fragments.size(); start += MAX_INITIAL_VISUAL_FRAGMENTS) {
			int end = Math.min(fragments.size(), start + MAX_INITIAL_VISUAL_FRAGMENTS);
			int chunkSoundCue = start == 0 ? soundCue : 0;
			ChibakuStartPayload payload = new ChibakuStartPayload(
					core.x,
					core.y,
					core.z,
					durationTicks,
					ageOffsetTicks,
					effectSeed + start,
					profile.visualStyle(),
					chunkSoundCue,
					new ArrayList<>(fragments.subList(start, end))
			);

			// Every player near the core within effectViewDistance gets the payload.
			for (ServerPlayer watcher : PlayerLookup.around(level, core, effectViewDistance(profile))) {
				ServerPlayNetworking.send(watcher, payload);
			}
		}
	}

	/**
	 * Each block is checked against the live world; the current state, not the one stored at
	 * preparation, becomes both the sphere block and the undo record before the position is set to
	 * air. Blocks that fail the check get no sphere placement, and the return value counts only
	 * real removals.
	 */
	private static int emitBatch(
			ServerLevel level,
			List<PreparedFragment> prepared,
			List<PlacedFragment> finalFragments,
			UndoSnapshot undoSnapshot
	) {
		int removed = 0;

		for (int i = 0; i < prepared.size(); i++) {
			PreparedFragment fragment = prepared.get(i);
			BlockPos pos = fragment.source();
			BlockState state = level.getBlockState(pos);

			if (!isMovableTerrain(level, pos, state)) {
				continue;
			}

			BlockPos targetOffset = fragment.targetOffset();
			finalFragments.add(new PlacedFragment(state, targetOffset, fragment.arrivalTicks()));
			undoSnapshot.recordSource(pos, state);
			level.setBlock(pos, Blocks.AIR.defaultBlockState(), WORLD_UPDATE_FLAGS);
			removed++;
		}

		return removed;
	}

	/**
	 * At least 128 blocks; e.g. maxRadius 64 and coreHeight 20 give 180.
	 */
	private static double effectViewDistance(ChibakuProfile profile) {
		return Math.max(128.0, profile.maxRadius() + profile.coreHeight() + 96.0);
	}

	/**
	 * Raw delays come from visualDelayTicks, are shifted so the earliest is 0, and are capped so
	 * the last arrival still lands about four ticks before durationTicks ends. Example with
	 * duration 200: travel is 60 and the cap is 136, so raw delays 30..150 become 0..120 and
	 * arrivals 60..180.
	 */
	private static List<PreparedFragment> schedulePreparedFragments(
			List<PreparedFragment> unscheduled,
			Vec3 core,
			int durationTicks,
			int visualStyle
	) {
		// The floors of 1.0 and 1 keep the normalising divisors in visualDelayTicks above zero.
		double maxHorizontalDistance = 1.0;
		int maxSourceDepth = 1;
		for (PreparedFragment fragment : unscheduled) {
			maxHorizontalDistance = Math.max(maxHorizontalDistance, sourceHorizontalDistance(fragment.source(), core));
			maxSourceDepth = Math.max(maxSourceDepth, fragment.sourceDepth());
		}

		int travelTicks = visualTravelTicks(durationTicks);
		// With short durations the cap collapses; e.g. 20 ticks gives travel 18 and a cap of
		// max(0, -2) = 0, so every delay becomes 0.
		int maxDelayTicks = Math.max(0, durationTicks - travelTicks - 4);
		int[] rawDelays = new int[unscheduled.size()];
		int minDelayTicks = Integer.MAX_VALUE;

		for (int i = 0; i < unscheduled.size(); i++) {
			rawDelays[i] = visualDelayTicks(
					unscheduled.get(i),
					core,
					durationTicks,
					visualStyle,
					maxHorizontalDistance,
					maxSourceDepth
			);
			minDelayTicks = Math.min(minDelayTicks, rawDelays[i]);
		}

		List<PreparedFragment> scheduled = new ArrayList<>(unscheduled.size());
		for (int i = 0; i < unscheduled.size(); i++) {
			PreparedFragment fragment = unscheduled.get(i);
			int delayTicks = Math.min(maxDelayTicks, Math.max(0, rawDelays[i] - minDelayTicks));
			// Travel is never below 18, so arrival is always delay plus travel; the +1 floor only
			// guards a non-positive travel.
			int arrivalTicks = Math.max(delayTicks + 1, delayTicks + travelTicks);
			scheduled.add(new PreparedFragment(
					fragment.source(),
					fragment.state(),
					fragment.targetOffset(),
					fragment.pathSeed(),
					delayTicks,
					arrivalTicks,
					fragment.sourceDepth()
			));
		}

		// Ordered by release time because the ExtractionJob queue and the offset assignment both
		// rely on it; List.sort is stable, so full ties keep candidate order.
		scheduled.sort((a, b) -> {
			int byDelay = Integer.compare(a.delayTicks(), b.delayTicks());
			if (byDelay != 0) {
				return byDelay;
			}

			return Integer.compare(targetDistanceSquared(a.targetOffset()), targetDistanceSquared(b.targetOffset()));
		});

		return scheduled;
	}

	/**
	 * buildTargetOffsets returns exactly scheduled.size() offsets in every mode, so each index
	 * gets one.
	 */
	private static List<PreparedFragment> assignTargetOffsets(
			List<PreparedFragment> scheduled,
			ChibakuProfile profile,
			int seed,
			int finalSphereScalePercent
	) {
		List<BlockPos> targetOffsets = buildTargetOffsets(scheduled.size(), profile, seed, finalSphereScalePercent);
		List<PreparedFragment> prepared = new ArrayList<>(scheduled.size());

		for (int i = 0; i < scheduled.size(); i++) {
			PreparedFragment fragment = scheduled.get(i);
			prepared.add(new PreparedFragment(
					fragment.source(),
					fragment.state(),
					targetOffsets.get(i),
					fragment.pathSeed(),
					fragment.delayTicks(),
					fragment.arrivalTicks(),
					fragment.sourceDepth()
			));
		}

		return prepared;
	}

	private static double sourceHorizontalDistance(BlockPos pos, Vec3 core) {
		double dx = pos.getX() + 0.5 - core.x;
		double dz = pos.getZ() + 0.5 - core.z;
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Blends normalised horizontal distance, source depth, broad noise and an angular ripple into
	 * a sheet value, scales it by 0.56 for style 4 and up or 0.32 otherwise, clamps it to 0.62 and
	 * converts it to ticks. Example, style 0 with duration 200 and noise ignored: an edge surface
	 * block gives 0.72 × 0.32 × 200 ≈ 46 ticks, and a deepest edge block gives 1.93 × 0.32 =
	 * 0.618, or about 124 ticks.
	 */
	private static int visualDelayTicks(
			PreparedFragment fragment,
			Vec3 core,
			int durationTicks,
			int visualStyle,
			double maxHorizontalDistance,
			int maxSourceDepth
	) {
		BlockPos source = fragment.source();
		double dx = source.getX() + 0.5 - core.x;
		double dz = source.getZ() + 0.5 - core.z;
		double horizontal = Math.sqrt(dx * dx + dz * dz) / maxHorizontalDistance;
		double depth = (double) fragment.sourceDepth() / Math.max(1, maxSourceDepth);
		double angle = Math.atan2(dz, dx);
		double broadNoise = valueNoise2D(fragment.pathSeed() ^ 0x5F3759DF, source.getX(), source.getZ(), 48.0);
		double peelRipple = Math.sin(angle * 5.0 + horizontal * 6.2 + fragment.pathSeed() * 0.00013) * 0.035;
		double surfaceWave = Math.pow(horizontal, 0.94) * 0.72;
		double craterDrop = depth * (0.16 + Math.pow(horizontal, 1.35) * 1.05);
		double sheetWave = surfaceWave + craterDrop + broadNoise * 0.046 + peelRipple;
		double maxDelay = visualStyle >= 4 ? 0.56 : 0.32;
		double delay = sheetWave * maxDelay;
		int delayTicks = (int) Math.round(clamp(delay, 0.0, 0.62) * durationTicks);
		// Final clamp to [0, durationTicks - 1].
		return Math.max(0, Math.min(Math.max(0, durationTicks - 1), delayTicks));
	}

	private static int visualTravelTicks(int durationTicks) {
		// 30% of the duration with a floor of 18; e.g. 40 ticks gives 18, and 200 gives 60.
		return Math.max(18, (int) Math.round(durationTicks * 0.30));
	}

	private static int sourceDepth(ServerLevel level, BlockPos pos) {
		// getHeight returns the first free Y above the column, so -1 is its top blocking block;
		// depth is 0 at or above that block.
		int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) - 1;
		return Math.max(0, surfaceY - pos.getY());
	}

	/**
	 * Delays are pushed up to the release tick so clients never start a path in the past, and
	 * arrival gets a full travel time from there. Example: release 50, planned delay 40, travel 60
	 * gives delay 50 and arrival 110.
	 */
	private static List<PreparedFragment> alignReleasedFragments(List<PreparedFragment> fragments, int releaseTick, int durationTicks) {
		int travelTicks = visualTravelTicks(durationTicks);
		List<PreparedFragment> aligned = new ArrayList<>(fragments.size());

		for (PreparedFragment fragment : fragments) {
			int delayTicks = Math.max(releaseTick, fragment.delayTicks());
			int arrivalTicks = Math.max(delayTicks + 1, delayTicks + travelTicks);
			aligned.add(new PreparedFragment(
					fragment.source(),
					fragment.state(),
					fragment.targetOffset(),
					fragment.pathSeed(),
					delayTicks,
					arrivalTicks,
					fragment.sourceDepth()
			));
		}

		return aligned;
	}

	/**
	 * Squared length, used only as the secondary sort key.
	 */
	private static int targetDistanceSquared(BlockPos offset) {
		return offset.getX() * offset.getX() + offset.getY() * offset.getY() + offset.getZ() * offset.getZ();
	}

	/**
	 * Casts a ray of max(lookDistance + radius, 24) blocks against outline shapes, ignoring
	 * fluids. A movable hit is refined with surfaceAt within 8 blocks above and below it.
	 * Otherwise the point lookDistance along the view is used with its heightmap top, falling back
	 * to one block below the player's feet when the heightmap is at or below the world floor.
	 */
	private static BlockPos resolveSurfaceScanCenter(ServerPlayer player, ServerLevel level, ChibakuProfile profile, int radius) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		double reach = Math.max(profile.lookDistance() + radius, 24);
		Vec3 end = eye.add(look.scale(reach));

		BlockHitResult hit = level.clip(new ClipContext(
				eye,
				end,
				ClipContext.Block.OUTLINE,
				ClipContext.Fluid.NONE,
				player
		));

		if (hit.getType() == HitResult.Type.BLOCK && isMovableTerrain(level, hit.getBlockPos(), level.getBlockState(hit.getBlockPos()))) {
			return surfaceAt(level, hit.getBlockPos().getX(), hit.getBlockPos().getZ(),
					hit.getBlockPos().getY() + 8, hit.getBlockPos().getY() - 8);
		}

		Vec3 fallback = eye.add(look.scale(profile.lookDistance()));
		int x = (int) Math.floor(fallback.x);
		int z = (int) Math.floor(fallback.z);
		int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
		if (surfaceY <= level.getMinY()) {
			surfaceY = (int) Math.floor(player.getY()) - 1;
		}

		return new BlockPos(x, surfaceY, z);
	}

	/**
	 * Scans down from the clamped top for the first movable block with air or a replaceable block
	 * above it. If none is found, it returns the leaf-ignoring heightmap top, which may not be
	 * movable, so callers check positions again.
	 */
	private static BlockPos surfaceAt(ServerLevel level, int x, int z, int topY, int bottomY) {
		int clampedTop = Math.min(topY, level.getMaxY() - 1);
		int clampedBottom = Math.max(bottomY, level.getMinY());

		for (int y = clampedTop; y >= clampedBottom; y--) {
			BlockPos pos = new BlockPos(x, y, z);
			BlockState above = level.getBlockState(pos.above());
			if (isMovableTerrain(level, pos, level.getBlockState(pos)) && (above.isAir() || above.canBeReplaced())) {
				return pos;
			}
		}

		int heightY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		return new BlockPos(x, Math.max(level.getMinY(), heightY), z);
	}

	/**
	 * Non-surface modes fill one list per depth below each column's surface across the disk,
	 * shuffle each list with its own seed and join them shallowest first, so truncation to
	 * maxBlocks in cast keeps upper layers.
	 */
	private static List<BlockPos> collectCandidates(
			ServerLevel level,
			BlockPos center,
			int radius,
			ChibakuProfile profile,
			long shuffleSeed,
			int maxBlocks
	) {
		if (profile.sourceMode() == ChibakuProfile.SourceMode.SURFACE_ONLY) {
			return collectSurfaceCandidates(level, center, radius, profile, shuffleSeed, maxBlocks);
		}

		// Example: DEFAULT with style 2 and radius 40 gives max(8, 20) = 20, so 21 layers, 0 to
		// 20.
		int maxDepth = surfaceDepth(profile, radius);
		List<List<BlockPos>> layers = new ArrayList<>(maxDepth + 1);
		for (int i = 0; i <= maxDepth; i++) {
			layers.add(new ArrayList<>());
		}

		int radiusSquared = radius * radius;
		// Example: radius 20 with verticalScale 0.5 gives ceil(10) + 6 = 16; the floor is 10.
		int verticalSearch = Math.max(10, (int) Math.ceil(radius * profile.verticalScale()) + 6);

		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++) {
				if (x * x + z * z > radiusSquared) {
					continue;
				}

				BlockPos surface = surfaceAt(level, center.getX() + x, center.getZ() + z, center.getY() + verticalSearch, center.getY() - verticalSearch);
				// Unloaded columns and columns whose surface lies outside the vertical window
				// around the centre are skipped.
				if (!level.isLoaded(surface) || Math.abs(surface.getY() - center.getY()) > verticalSearch) {
					continue;
				}

				for (int depth = 0; depth <= maxDepth; depth++) {
					BlockPos pos = surface.below(depth);
					if (isMovableTerrain(level, pos, level.getBlockState(pos))) {
						layers.get(depth).add(pos.immutable());
					}
				}
			}
		}

		List<BlockPos> ordered = new ArrayList<>();
		for (int depth = 0; depth < layers.size(); depth++) {
			List<BlockPos> layer = layers.get(depth);
			// Seeding per depth keeps each layer's shuffle reproducible for a given cast seed.
			Collections.shuffle(layer, new Random(shuffleSeed + depth * 92821L));
			ordered.addAll(layer);
		}
		return ordered;
	}

	/**
	 * Reads each disk column's top from the heightmap, ranks columns by a centre-favouring score,
	 * keeps the best desiredColumns, gives each a depth limit, then collects blocks down to that
	 * limit and orders them by peel score. Example: radius 40 and maxBlocks 5000 give about 5025
	 * columns and 14 layers; the column target ceil(5000 / 7.88 × 1.18) = 750 is outweighed by the
	 * minimum ceil(5025 × 0.25) = 1257.
	 */
	private static List<BlockPos> collectSurfaceCandidates(
			ServerLevel level,
			BlockPos center,
			int radius,
			ChibakuProfile profile,
			long shuffleSeed,
			int maxBlocks
	) {
		int radiusSquared = radius * radius;
		int verticalSearch = Math.max(48, (int) Math.ceil(radius * profile.verticalScale()) + 24);
		// Only a capacity hint for the column list.
		int estimated = Math.min(profile.maxBlocksLimit(), Math.max(256, radiusSquared * 3));
		int layerCount = surfaceLayerCount(radius, maxBlocks);
		List<SurfaceColumn> columns = new ArrayList<>(estimated);
		List<BlockPos> candidates = new ArrayList<>(Math.min(profile.maxBlocksLimit(), maxBlocks + maxBlocks / 5));
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

		for (int x = -radius; x <= radius; x++) {
			int xSquared = x * x;

			for (int z = -radius; z <= radius; z++) {
				if (xSquared + z * z > radiusSquared) {
					continue;
				}

				int worldX = center.getX() + x;
				int worldZ = center.getZ() + z;
				int surfaceY = fastSurfaceYAt(level, mutable, worldX, worldZ, center.getY(), verticalSearch);
				// Integer.MIN_VALUE marks a column that fastSurfaceYAt rejected.
				if (surfaceY == Integer.MIN_VALUE) {
					continue;
				}

				// Scored with offsets relative to the centre, so the same cast seed gives the same
				// pattern anywhere.
				double score = surfacePeelSelectionScore((int) shuffleSeed, x, z, radius);
				columns.add(new SurfaceColumn(worldX, worldZ, surfaceY, score, 1));
			}
		}

		if (columns.isEmpty()) {
			return candidates;
		}

		// Descending score puts centre columns first, since the score is roughly 1 - radial plus
		// small edge noise.
		columns.sort((a, b) -> Double.compare(b.selectionScore(), a.selectionScore()));
		double averageColumnDepth = Math.max(1.0, Math.min(layerCount * 0.72, 3.2 + Math.sqrt(layerCount) * 1.25));
		double minimumRadiusFraction = radius >= 260 ? 0.32 : radius >= 150 ? 0.36 : radius >= 80 ? 0.42 : 0.50;
		int minimumColumns = (int) Math.ceil(columns.size() * minimumRadiusFraction * minimumRadiusFraction);
		int desiredColumns = Math.min(columns.size(), Math.max(minimumColumns, (int) Math.ceil(maxBlocks / averageColumnDepth * 1.18)));
		List<SurfaceColumn> selectedColumns = planSurfaceColumns(columns.subList(0, desiredColumns), layerCount, (int) shuffleSeed, center, radius);
		List<SurfaceCandidate> orderedCandidates = new ArrayList<>(Math.min(profile.maxBlocksLimit(), maxBlocks + maxBlocks / 5));

		for (SurfaceColumn column : selectedColumns) {
			for (int depth = 0; depth < column.depthLimit(); depth++) {
				BlockPos candidate = layerCandidateAt(level, mutable, column, depth);
				if (candidate != null) {
					orderedCandidates.add(new SurfaceCandidate(candidate, surfacePeelOrderScore(column, depth, (int) shuffleSeed, center, radius, layerCount)));
				}
			}
		}

		// Ascending peel score releases shallow centre blocks first and deep edge blocks last.
		orderedCandidates.sort((a, b) -> Double.compare(a.orderScore(), b.orderScore()));
		for (SurfaceCandidate candidate : orderedCandidates) {
			candidates.add(candidate.pos);
		}

		return candidates;
	}

	/**
	 * Checks the chunk is loaded at the centre height, then takes the heightmap top; tops at or
	 * below the world floor or outside the vertical window return Integer.MIN_VALUE.
	 */
	private static int fastSurfaceYAt(ServerLevel level, BlockPos.MutableBlockPos mutable, int x, int z, int centerY, int verticalSearch) {
		mutable.set(x, centerY, z);
		if (!level.isLoaded(mutable)) {
			return Integer.MIN_VALUE;
		}

		int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
		if (surfaceY <= level.getMinY() || Math.abs(surfaceY - centerY) > verticalSearch) {
			return Integer.MIN_VALUE;
		}

		return surfaceY;
	}

	private static BlockPos layerCandidateAt(ServerLevel level, BlockPos.MutableBlockPos mutable, SurfaceColumn column, int depth) {
		int y = column.surfaceY() - depth;
		// Depths that run below the world floor yield no candidate.
		if (y < level.getMinY()) {
			return null;
		}

		mutable.set(column.x(), y, column.z());
		BlockState state = level.getBlockState(mutable);
		// Below the surface, skip anything that is or sits under a falling block so the column doesn't collapse.
		if (depth > 0 && (isGravityAffectedBlock(state) || hasGravityAffectedBlockAbove(level, mutable, column, depth))) {
			return null;
		}

		// hasGravityAffectedBlockAbove moves the shared mutable position, so it is set back before
		// the movability check.
		mutable.set(column.x(), y, column.z());
		if (isMovableTerrain(level, mutable, state)) {
			// An immutable copy is needed because the mutable position is reused for every later
			// lookup.
			return mutable.immutable();
		}

		return null;
	}

	/**
	 * Checks every block from the surface down to just above the given depth.
	 */
	private static boolean hasGravityAffectedBlockAbove(ServerLevel level, BlockPos.MutableBlockPos mutable, SurfaceColumn column, int depth) {
		for (int aboveDepth = 0; aboveDepth < depth; aboveDepth++) {
			int y = column.surfaceY() - aboveDepth;
			mutable.set(column.x(), y, column.z());
			if (isGravityAffectedBlock(level.getBlockState(mutable))) {
				return true;
			}
		}

		return false;
	}

	private static boolean isGravityAffectedBlock(BlockState state) {
		return state.getBlock() instanceof FallingBlock;
	}

	/**
	 * Picks layer depth from block budget, radius or blocks-per-area pressure, checked from the
	 * largest tier down. Example: radius 30 has area ≈ 2827; maxBlocks 1500 gives pressure 0.53
	 * and 14 layers, while 800 gives 0.28 and 3 layers.
	 */
	private static int surfaceLayerCount(int radius, int maxBlocks) {
		double area = Math.max(1.0, Math.PI * radius * radius);
		double pressure = maxBlocks / area;
		if (maxBlocks >= 220000 || radius >= 260) {
			return 56;
		}
		if (maxBlocks >= 120000 || radius >= 210) {
			return 48;
		}
		if (maxBlocks >= 50000 || radius >= 150) {
			return 38;
		}
		if (maxBlocks >= 14000 || radius >= 80 || pressure >= 0.72) {
			return 24;
		}
		if (maxBlocks >= 2500 || radius >= 36 || pressure >= 0.38) {
			return 14;
		}
		return 3;
	}

	/**
	 * Rank runs from 1 for the best column to 0 for the last; depth comes mostly from nearness to
	 * the centre, with floors inside radial 0.40 and for the top-ranked tenth, and anything beyond
	 * radial 0.68 is scaled by 0.34 even after a floor. Example with 14 layers: radial 0.1 gives
	 * depthLimit 14, while radial 0.8 with rank 0.2 gives about 0.06 and depthLimit 1.
	 */
	private static List<SurfaceColumn> planSurfaceColumns(List<SurfaceColumn> sortedColumns, int layerCount, int seed, BlockPos center, int radius) {
		if (sortedColumns.isEmpty()) {
			return List.of();
		}

		List<SurfaceColumn> planned = new ArrayList<>(sortedColumns.size());
		// The denominator is at least 1, so a single column gets rank 1.0.
		int denominator = Math.max(1, sortedColumns.size() - 1);

		for (int i = 0; i < sortedColumns.size(); i++) {
			SurfaceColumn column = sortedColumns.get(i);
			double rank = 1.0 - (double) i / denominator;
			int dx = column.x() - center.getX();
			int dz = column.z() - center.getZ();
			double radial = Math.sqrt(dx * dx + dz * dz) / Math.max(1.0, radius);
			double centerDepth = Math.pow(1.0 - clamp(radial, 0.0, 1.0), 1.38);
			double grain = hashUnit(seed + 173, column.x(), column.surfaceY(), column.z());
			double depthShape = centerDepth * 1.22 + Math.pow(rank, 0.58) * 0.10 + (grain - 0.5) * 0.05;
			if (radial < 0.14) {
				depthShape = Math.max(depthShape, 1.0);
			}
			if (radial < 0.26) {
				depthShape = Math.max(depthShape, 0.92);
			}
			if (radial < 0.40) {
				depthShape = Math.max(depthShape, 0.66);
			}
			if (rank > 0.90) {
				depthShape = Math.max(depthShape, 0.62);
			}
			if (radial > 0.68) {
				depthShape *= 0.34;
			}
			int depthLimit = 1 + (int) Math.floor((layerCount - 1) * clamp(depthShape, 0.0, 1.0));

			planned.add(new SurfaceColumn(column.x(), column.z(), column.surfaceY(), column.selectionScore(), depthLimit));
		}

		return planned;
	}

	/**
	 * The base is 1 - radial; noise is weighted by smoothstep(radial), so it is zero at the centre
	 * and full at the rim. The total perturbation stays within about -0.018 to 0.062, which makes
	 * the rim ragged while inner columns still follow distance.
	 */
	private static double surfacePeelSelectionScore(int seed, int x, int z, int radius) {
		double radial = Math.sqrt(x * x + z * z) / Math.max(1.0, radius);
		double boundaryWeight = smoothstep(clamp(radial, 0.0, 1.0));
		double broad = valueNoise2D(seed * 17 + 5, x, z, 42.0);
		double fine = valueNoise2D(seed * 31 + 17, x, z, 17.0);
		double angle = Math.atan2(z, x);
		double edgeRipple = Math.sin(angle * 5.0 + broad * 2.7 + seed * 0.00017) * 0.018;
		return 1.0 - radial + boundaryWeight * (broad * 0.030 + fine * 0.014 + edgeRipple);
	}

	/**
	 * Same shape as the sheet value in visualDelayTicks, with slightly different weights; depth is
	 * normalised by layerCount - 1 with a floor of 1 so a single layer does not divide by zero.
	 */
	private static double surfacePeelOrderScore(SurfaceColumn column, int depth, int seed, BlockPos center, int radius, int layerCount) {
		int dx = column.x() - center.getX();
		int dz = column.z() - center.getZ();
		double distance = Math.sqrt(dx * dx + dz * dz);
		double radial = distance / Math.max(1.0, radius);
		double depthNormalized = depth / Math.max(1.0, layerCount - 1.0);
		double angle = Math.atan2(dz, dx);
		double broad = valueNoise2D(seed + depth * 911, dx, dz, 38.0);
		double seam = Math.sin(angle * 4.0 + distance * 0.075 + seed * 0.00011) * 0.006;
		double surfaceWave = Math.pow(radial, 0.94) * 0.74;
		double craterDrop = depthNormalized * (0.16 + Math.pow(radial, 1.35) * 1.08);
		return surfaceWave + craterDrop + broad * 0.014 + seam;
	}

	/**
	 * Bilinear blend of four hashed lattice corners with smoothstep easing, so the result stays in
	 * [0, 1]; Math.floor keeps cells correct for negative coordinates.
	 */
	private static double valueNoise2D(int seed, int x, int z, double cellSize) {
		double gx = x / cellSize;
		double gz = z / cellSize;
		int x0 = (int) Math.floor(gx);
		int z0 = (int) Math.floor(gz);
		double tx = smoothstep(gx - x0);
		double tz = smoothstep(gz - z0);
		double a = hashUnit(seed, x0, 0, z0);
		double b = hashUnit(seed, x0 + 1, 0, z0);
		double c = hashUnit(seed, x0, 0, z0 + 1);
		double d = hashUnit(seed, x0 + 1, 0, z0 + 1);
		return lerp(lerp(a, b, tx), lerp(c, d, tx), tz);
	}

	private static double smoothstep(double t) {
		// Maps 0, 0.5 and 1 to themselves with zero slope at both ends.
		return t * t * (3.0 - 2.0 * t);
	}

	private static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Deepest layer index collected below each surface; e.g. SHALLOW_STRATA with radius 30 gives
	 * max(2, 6) = 6.
	 */
	private static int surfaceDepth(ChibakuProfile profile, int radius) {
		return switch (profile.sourceMode()) {
			case SURFACE_ONLY -> 0;
			case DEFAULT -> switch (profile.visualStyle()) {
				case 2 -> Math.max(8, radius / 2);
				case 1 -> Math.max(5, radius / 3);
				default -> Math.max(3, radius / 4);
			};
			case SHALLOW_STRATA -> Math.max(2, radius / 5);
		};
	}

	/**
	 * Rejects air, replaceable blocks, anything holding fluid, block entities, empty outline
	 * shapes, the listed command and structure blocks, and any block with negative destroy speed.
	 */
	private static boolean isMovableTerrain(ServerLevel level, BlockPos pos, BlockState state) {
		if (state.isAir() || state.canBeReplaced() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) {
			return false;
		}

		if (state.getShape(level, pos).isEmpty()) {
			return false;
		}

		if (state.is(Blocks.BEDROCK)
				|| state.is(Blocks.COMMAND_BLOCK)
				|| state.is(Blocks.CHAIN_COMMAND_BLOCK)
				|| state.is(Blocks.REPEATING_COMMAND_BLOCK)
				|| state.is(Blocks.STRUCTURE_BLOCK)
				|| state.is(Blocks.JIGSAW)) {
			return false;
		}

		return state.getDestroySpeed(level, pos) >= 0.0F;
	}

	/**
	 * Every mode returns exactly total offsets relative to the core; SHELL rounding can repeat an
	 * offset, and PlacementJob keeps only the first block for each target.
	 */
	private static List<BlockPos> buildTargetOffsets(int total, ChibakuProfile profile, int seed, int finalSphereScalePercent) {
		double radiusScale = profile.finalRadiusScale();
		if (profile.targetMode() == ChibakuProfile.TargetMode.SHELL) {
			List<BlockPos> offsets = new ArrayList<>(total);
			for (int i = 0; i < total; i++) {
				offsets.add(fibonacciSphereOffset(i, total, radiusScale));
			}
			return offsets;
		}

		if (profile.targetMode() == ChibakuProfile.TargetMode.RAGGED_SOLID) {
			return raggedSolidSphereOffsets(total, radiusScale, seed);
		}

		return solidSphereOffsets(total, radiusScale, seed);
	}

	/**
	 * Spreads points evenly in Y from +1 to -1 and turns each by the golden angle. Example: total
	 * 1000 with scale 1 gives radius 10, and index 0 maps to (0, 10, 0).
	 */
	private static BlockPos fibonacciSphereOffset(int index, int total, double radiusScale) {
		if (total <= 1) {
			return BlockPos.ZERO;
		}

		double finalRadius = Math.max(2.5, Math.cbrt(total) * radiusScale);
		double y = 1.0 - (index / (double) (total - 1)) * 2.0;
		double ringRadius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
		double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
		double theta = goldenAngle * index;

		int x = (int) Math.round(Math.cos(theta) * ringRadius * finalRadius);
		int offsetY = (int) Math.round(y * finalRadius);
		int z = (int) Math.round(Math.sin(theta) * ringRadius * finalRadius);

		return new BlockPos(x, offsetY, z);
	}

	/**
	 * The radius comes from volume; e.g. 1000 blocks gives cbrt(1000 / 4.19) ≈ 6.2 times the
	 * scale. It grows by 0.75 until the lattice holds enough points, then the points nearest the
	 * centre after noise are kept.
	 */
	private static List<BlockPos> solidSphereOffsets(int total, double radiusScale, int seed) {
		double sphereUnitVolume = 4.0 / 3.0 * Math.PI;
		double radius = Math.max(2.5, Math.cbrt(total / sphereUnitVolume) * radiusScale);
		List<BlockPos> offsets = collectSolidOffsets(radius);

		while (offsets.size() < total) {
			radius += 0.75;
			offsets = collectSolidOffsets(radius);
		}

		offsets.sort((a, b) -> Double.compare(solidSortScore(a, seed), solidSortScore(b, seed)));

		if (offsets.size() > total) {
			return new ArrayList<>(offsets.subList(0, total));
		}

		return offsets;
	}

	/**
	 * Every integer point within the radius, inclusive.
	 */
	private static List<BlockPos> collectSolidOffsets(double radius) {
		int ceil = (int) Math.ceil(radius);
		double radiusSquared = radius * radius;
		List<BlockPos> offsets = new ArrayList<>();

		for (int x = -ceil; x <= ceil; x++) {
			for (int y = -ceil; y <= ceil; y++) {
				for (int z = -ceil; z <= ceil; z++) {
					double distanceSquared = x * x + y * y + z * z;
					if (distanceSquared <= radiusSquared) {
						offsets.add(new BlockPos(x, y, z));
					}
				}
			}
		}

		return offsets;
	}

	/**
	 * Noise adds at most 2.2 to the squared distance, so only points with nearly equal distances
	 * swap order, which roughens the outer shell.
	 */
	private static double solidSortScore(BlockPos pos, int seed) {
		double distanceSquared = pos.getX() * pos.getX() + pos.getY() * pos.getY() + pos.getZ() * pos.getZ();
		double edgeNoise = hashUnit(seed, pos.getX(), pos.getY(), pos.getZ());
		return distanceSquared + edgeNoise * 2.2;
	}

	/**
	 * Same growth loop as the solid sphere, with a floor of 3.5 and steps of 0.85.
	 */
	private static List<BlockPos> raggedSolidSphereOffsets(int total, double radiusScale, int seed) {
		double sphereUnitVolume = 4.0 / 3.0 * Math.PI;
		double radius = Math.max(3.5, Math.cbrt(total / sphereUnitVolume) * radiusScale);
		List<BlockPos> offsets = collectRaggedOffsets(radius, seed);

		while (offsets.size() < total) {
			radius += 0.85;
			offsets = collectRaggedOffsets(radius, seed);
		}

		// Copied to a final local because the comparator lambda can capture only effectively final
		// variables.
		double sortRadius = radius;
		offsets.sort((a, b) -> Double.compare(raggedSortScore(a, sortRadius, seed), raggedSortScore(b, sortRadius, seed)));

		if (offsets.size() > total) {
			return new ArrayList<>(offsets.subList(0, total));
		}

		return offsets;
	}

	/**
	 * The search box reaches 1.34 × radius because the lumpy radius can reach 1.22 × radius.
	 * Points inside 0.62 × radius are always kept, and beyond that the cutoff varies per block of
	 * cells from integer division by 3, which truncates toward zero, so the cells touching the
	 * origin are five wide.
	 */
	private static List<BlockPos> collectRaggedOffsets(double radius, int seed) {
		int ceil = (int) Math.ceil(radius * 1.34);
		double innerRadius = radius * 0.62;
		List<BlockPos> offsets = new ArrayList<>();

		for (int x = -ceil; x <= ceil; x++) {
			for (int y = -ceil; y <= ceil; y++) {
				for (int z = -ceil; z <= ceil; z++) {
					double distance = Math.sqrt(x * x + y * y + z * z);
					if (distance <= innerRadius) {
						offsets.add(new BlockPos(x, y, z));
						continue;
					}

					double noise = hashUnit(seed, x / 3, y / 3, z / 3);
					double lumpyRadius = radius * (0.84 + noise * 0.38);
					if (distance <= lumpyRadius) {
						offsets.add(new BlockPos(x, y, z));
					}
				}
			}
		}

		return offsets;
	}

	/**
	 * Distance counts for 0.42 per block, points outside the inner core get an edge penalty, and
	 * high-noise cells are pulled up to 2.1 earlier, so lumps fill before smooth shell.
	 */
	private static double raggedSortScore(BlockPos pos, double radius, int seed) {
		double distance = Math.sqrt(pos.getX() * pos.getX() + pos.getY() * pos.getY() + pos.getZ() * pos.getZ());
		double noise = hashUnit(seed, pos.getX() / 3, pos.getY() / 3, pos.getZ() / 3);
		double lumpyRadius = radius * (0.84 + noise * 0.38);
		double edgeBias = Math.max(0.0, distance - radius * 0.62) / Math.max(1.0, lumpyRadius);
		return distance * 0.42 + edgeBias * 5.5 - noise * 2.1;
	}

	// Deterministic pseudo-random value in [0, 1] derived from a seed and integer coordinates.
	private static double hashUnit(int seed, int x, int y, int z) {
		// Only bits 16 to 25 are kept, so results take one of 1024 evenly spaced values.
		long hash = seed * 73_428_767L ^ x * 912_367L ^ y * 438_289L ^ z * 192_811L;
		return ((hash >>> 16) & 1023L) / 1023.0;
	}

	/**
	 * Waits until the earliest arrival, capped at max(8, duration), minus ticks already elapsed,
	 * and never less than 1. Example: arrivals 70..180 with 50 elapsed gives 20; an empty list
	 * uses the cap.
	 */
	private static int finalPlacementDelay(List<PlacedFragment> fragments, int elapsedTicks, int durationTicks) {
		int readyTick = Math.max(8, durationTicks);
		for (PlacedFragment fragment : fragments) {
			readyTick = Math.min(readyTick, fragment.arrivalTicks());
		}
		return Math.max(1, readyTick - Math.max(0, elapsedTicks));
	}

	/**
	 * Fragment count and message reported back for the cast or undo.
	 */
	public record Result(int fragmentCount, String message) {
	}

	/**
	 * Delay and arrival are ticks from the start of the cast; targetOffset is relative to the
	 * core.
	 */
	private record PreparedFragment(BlockPos source, BlockState state, BlockPos targetOffset, int pathSeed, int delayTicks,
									int arrivalTicks, int sourceDepth) {
	}

	/**
	 * State is the one read at removal time; arrivalTicks feeds finalPlacementDelay.
	 */
	private record PlacedFragment(BlockState state, BlockPos targetOffset, int arrivalTicks) {
	}

	/**
	 * depthLimit is 1 until planSurfaceColumns sets the real value.
	 */
	private record SurfaceColumn(int x, int z, int surfaceY, double selectionScore, int depthLimit) {
	}

	private record SurfaceCandidate(BlockPos pos, double orderScore) {
	}

	/**
	 * placed also counts entries skipped because their chunk was unloaded.
	 */
	private record PlacementTick(int placed, boolean done) {
	}

	/**
	 * Releases queued fragments in delay order as game time passes; each released batch gets its
	 * own visual wave, world removal and, if requested, PlacementJob.
	 */
	private static final class ExtractionJob {
		private final UUID owner;
		private final ServerLevel level;
		private final Vec3 core;
		private final Queue<PreparedFragment> pending;
		private final ChibakuProfile profile;
		private final int durationTicks;
		private final int effectSeed;
		private final boolean placeFinalSphere;
		private final UndoSnapshot undoSnapshot;
		/**
		 * Fixed at construction from the total size, profile cap and duration.
		 */
		private final int blocksPerTick;
		/**
		 * Elapsed ticks are measured from this game time rather than by counting tick calls.
		 */
		private final long startGameTime;
		/**
		 * Varies each batch seed and gives the sound cue only to the first batch.
		 */
		private int batchIndex;
		/**
		 * Running total of blocks actually removed.
		 */
		private int emitted;

		private ExtractionJob(
				UUID owner,
				ServerLevel level,
				Vec3 core,
				List<PreparedFragment> prepared,
				ChibakuProfile profile,
				int durationTicks,
				int effectSeed,
				boolean placeFinalSphere,
				UndoSnapshot undoSnapshot
		) {
			this.owner = owner;
			this.level = level;
			this.core = core;
			this.pending = new ArrayDeque<>(prepared);
			this.profile = profile;
			this.durationTicks = durationTicks;
			this.effectSeed = effectSeed;
			this.placeFinalSphere = placeFinalSphere;
			this.undoSnapshot = undoSnapshot;
			this.startGameTime = level.getGameTime();
			this.blocksPerTick = extractionBatchSize(prepared.size(), profile, durationTicks);
		}

		/**
		 * Returns true when nothing is pending, which makes removeIf drop the job on the tick its
		 * last fragment is released.
		 */
		private boolean tick() {
			int elapsedTicks = elapsedTicks();
			List<PreparedFragment> batch = new ArrayList<>(Math.max(1, blocksPerTick));
			int releaseCutoff = elapsedTicks + REMOVAL_LEAD_TICKS;

			// The queue is in delay order, so taking stops at the first fragment not yet due;
			// fragments held back by the batch cap go out on later ticks with delays raised by
			// alignReleasedFragments.
			while (batch.size() < blocksPerTick && !pending.isEmpty() && pending.peek().delayTicks() <= releaseCutoff) {
				batch.add(pending.remove());
			}

			if (!batch.isEmpty()) {
				List<PreparedFragment> releasedBatch = alignReleasedFragments(batch, elapsedTicks, durationTicks);
				List<PlacedFragment> batchFinalFragments = new ArrayList<>(releasedBatch.size());
				// Example: batch 3 uses effectSeed + 93.
				int batchSeed = effectSeed + batchIndex * 31;
				sendVisualWave(level, core, releasedBatch, profile, durationTicks, batchSeed, elapsedTicks, batchIndex == 0 ? 1 : 0);

				emitted += emitBatch(level, releasedBatch, batchFinalFragments, undoSnapshot);

				// Each batch gets its own PlacementJob with its own countdown, so the sphere fills
				// in the order batches arrive.
				if (placeFinalSphere && !batchFinalFragments.isEmpty()) {
					PLACEMENT_JOBS.add(new PlacementJob(
							owner,
							level,
							core,
							batchFinalFragments,
							finalPlacementDelay(batchFinalFragments, elapsedTicks, durationTicks),
							undoSnapshot,
							batchSeed
					));
				}

				batchIndex++;
			}

			return pending.isEmpty();
		}

		private int elapsedTicks() {
			long elapsed = Math.max(0L, level.getGameTime() - startGameTime);
			// Clamped to [0, Integer.MAX_VALUE] before narrowing to int.
			return elapsed > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) elapsed;
		}

		/**
		 * Example: 20000 blocks over 300 ticks: the extraction window is 198, the visual window
		 * 216, so the target is 198 ticks and the batch is ceil(20000 / 198) = 102, above the
		 * floor of 64 for this tier, then capped by the profile's blocksPerTick.
		 */
		private static int extractionBatchSize(int totalBlocks, ChibakuProfile profile, int durationTicks) {
			int targetTicks = Math.min(extractionWindowTicks(totalBlocks, durationTicks), visualExtractionWindowTicks(durationTicks));
			int dynamicBatch = Math.max(1, (totalBlocks + targetTicks - 1) / targetTicks);
			if (totalBlocks <= 12_000) {
				return Math.min(profile.blocksPerTick(), Math.max(16, dynamicBatch));
			}

			if (totalBlocks <= 50_000) {
				return Math.min(profile.blocksPerTick(), Math.max(64, dynamicBatch));
			}

			return Math.min(profile.blocksPerTick(), Math.max(384, dynamicBatch));
		}

		private static int visualExtractionWindowTicks(int durationTicks) {
			// 72% of the duration with a floor of 24.
			return Math.max(24, (int) Math.round(durationTicks * 0.72));
		}

		/**
		 * Reserves max(32, duration / 8) ticks at the end, wants a tier fraction of the duration
		 * with a tier minimum, and clamps the result to [24, duration - reserve].
		 */
		private static int extractionWindowTicks(int totalBlocks, int durationTicks) {
			int endReserve = Math.max(32, durationTicks / 8);
			int maxWindow = Math.max(24, durationTicks - endReserve);
			double fraction = totalBlocks >= 50_000 ? 0.74 : totalBlocks >= 12_000 ? 0.66 : 0.58;
			int minimumWindow = totalBlocks >= 50_000 ? 180 : totalBlocks >= 12_000 ? 140 : 110;
			int desired = Math.max(minimumWindow, (int) Math.round(durationTicks * fraction));
			return Math.max(24, Math.min(maxWindow, desired));
		}
	}

	/**
	 * Turns offsets into world positions around the core, keeps the first block for each position,
	 * and writes them closest to the core first so the sphere fills from the inside.
	 */
	private static final class PlacementJob {
		private final UUID owner;
		private final ServerLevel level;
		private final Queue<Map.Entry<BlockPos, BlockState>> placements;
		private final UndoSnapshot undoSnapshot;
		/**
		 * Counted down by tick before any placement happens.
		 */
		private int delayTicks;

		private PlacementJob(
				UUID owner,
				ServerLevel level,
				Vec3 core,
				List<PlacedFragment> fragments,
				int delayTicks,
				UndoSnapshot undoSnapshot,
				int seed
		) {
			this.owner = owner;
			this.level = level;
			this.delayTicks = delayTicks;
			this.undoSnapshot = undoSnapshot;

			Map<BlockPos, BlockState> uniqueTargets = new LinkedHashMap<>();
			for (PlacedFragment fragment : fragments) {
				// BlockPos.containing floors each coordinate; the core's .5 on X and Z makes
				// offset 0 land in the scan column.
				BlockPos target = BlockPos.containing(
						core.x + fragment.targetOffset.getX(),
						core.y + fragment.targetOffset.getY(),
						core.z + fragment.targetOffset.getZ()
				);
				// When several fragments share a target, only the first one's block is kept.
				uniqueTargets.putIfAbsent(target, fragment.state);
			}

			List<Map.Entry<BlockPos, BlockState>> orderedPlacements = new ArrayList<>(uniqueTargets.entrySet());
			orderedPlacements.sort((a, b) -> Double.compare(
					placementOrderScore(a.getKey(), core, seed),
					placementOrderScore(b.getKey(), core, seed)
			));

			this.placements = new ArrayDeque<>(orderedPlacements);
		}

		/**
		 * The budget is checked before the delay, so a job that gets no budget does not count
		 * down; with delay N the job idles N ticks before writing.
		 */
		private PlacementTick tick(int budget) {
			if (budget <= 0) {
				return new PlacementTick(0, false);
			}

			if (delayTicks-- > 0) {
				return new PlacementTick(0, false);
			}

			int placed = 0;
			while (placed < budget && !placements.isEmpty()) {
				Map.Entry<BlockPos, BlockState> placement = placements.remove();
				// Unloaded targets are still taken from the queue and counted in placed, so they
				// use budget and are not retried.
				if (level.isLoaded(placement.getKey())) {
					BlockState previous = level.getBlockState(placement.getKey());
					// The state being overwritten is saved so undo can put it back.
					undoSnapshot.recordFinal(placement.getKey(), previous);
					level.setBlock(placement.getKey(), placement.getValue(), WORLD_UPDATE_FLAGS);
				}
				placed++;
			}

			return new PlacementTick(placed, placements.isEmpty());
		}

		private static double placementOrderScore(BlockPos pos, Vec3 core, int seed) {
			double dx = pos.getX() + 0.5 - core.x;
			double dy = pos.getY() + 0.5 - core.y;
			double dz = pos.getZ() + 0.5 - core.z;
			double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// Jitter under 0.22 only reorders targets at nearly the same distance.
			double jitter = hashUnit(seed, pos.getX(), pos.getY(), pos.getZ()) * 0.22;
			return distance + jitter;
		}
	}

	/**
	 * Keeps the first state seen at each removed source and at each overwritten sphere target, in
	 * insertion order, for one level.
	 */
	private static final class UndoSnapshot {
		private final ServerLevel level;
		private final Map<BlockPos, BlockState> sourceBlocks = new LinkedHashMap<>();
		private final Map<BlockPos, BlockState> finalBlocks = new LinkedHashMap<>();

		private UndoSnapshot(ServerLevel level) {
			this.level = level;
		}

		private void recordSource(BlockPos pos, BlockState state) {
			sourceBlocks.putIfAbsent(pos.immutable(), state);
		}

		private void recordFinal(BlockPos pos, BlockState previousState) {
			finalBlocks.putIfAbsent(pos.immutable(), previousState);
		}

		/**
		 * Sphere targets are reverted first, newest first, then sources, so a position that was
		 * both ends with its original block. Example: stone at P removed (source stone), then dirt
		 * placed at P (final air): restore writes air, then stone. Unloaded positions are skipped
		 * and not counted.
		 */
		private int restore() {
			int changed = 0;

			List<Map.Entry<BlockPos, BlockState>> finalEntries = new ArrayList<>(finalBlocks.entrySet());
			Collections.reverse(finalEntries);
			for (Map.Entry<BlockPos, BlockState> entry : finalEntries) {
				if (level.isLoaded(entry.getKey())) {
					level.setBlock(entry.getKey(), entry.getValue(), WORLD_UPDATE_FLAGS);
					changed++;
				}
			}

			for (Map.Entry<BlockPos, BlockState> entry : sourceBlocks.entrySet()) {
				if (level.isLoaded(entry.getKey())) {
					level.setBlock(entry.getKey(), entry.getValue(), WORLD_UPDATE_FLAGS);
					changed++;
				}
			}

			return changed;
		}
	}
}
