// Stand-in for the host (Minecraft): the server's world, its terrain as generated plus every block set since.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import standin.Terrain;

public class ServerLevel extends Level {
	/** Chunks at most this many chunks from a player are loaded. */
	private static final int VIEW_DISTANCE_CHUNKS = 10;
	/** Points tried per block of a ray's length. */
	private static final int CLIP_STEPS_PER_BLOCK = 32;

	private final long seed;
	private final Terrain terrain;
	private final Map<BlockPos, BlockState> changes = new HashMap<>();
	private final Map<Long, Integer> heights = new HashMap<>();
	private final List<ServerPlayer> players = new ArrayList<>();
	private long gameTime;
	private long blockChanges;

	public ServerLevel(long seed, Terrain terrain) {
		this.seed = seed;
		this.terrain = terrain;
	}

	public long getSeed() {
		return seed;
	}

	@Override
	public long getGameTime() {
		return gameTime;
	}

	/** Host side: one tick of game time for the level and its players. */
	public void tick() {
		gameTime++;
		players.forEach(player -> player.tickCount++);
	}

	public List<ServerPlayer> players() {
		return players;
	}

	public boolean isLoaded(BlockPos pos) {
		if (pos.getY() < getMinY() || pos.getY() > getMaxY()) {
			return false;
		}
		for (ServerPlayer player : players) {
			int playerChunkX = (int) Math.floor(player.getX()) >> 4;
			int playerChunkZ = (int) Math.floor(player.getZ()) >> 4;
			if (Math.abs((pos.getX() >> 4) - playerChunkX) <= VIEW_DISTANCE_CHUNKS
					&& Math.abs((pos.getZ() >> 4) - playerChunkZ) <= VIEW_DISTANCE_CHUNKS) {
				return true;
			}
		}
		return false;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		if (pos.getY() < getMinY() || pos.getY() > getMaxY()) {
			return Blocks.AIR.defaultBlockState();
		}
		BlockState changed = changes.get(pos);
		return changed != null ? changed : terrain.blockAt(pos.getX(), pos.getY(), pos.getZ());
	}

	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		int x = pos.getX();
		int y = pos.getY();
		int z = pos.getZ();
		if (y < getMinY() || y > getMaxY()) {
			return false;
		}
		if (state == terrain.blockAt(x, y, z)) {
			changes.remove(pos);
		} else {
			changes.put(pos.immutable(), state);
		}
		blockChanges++;

		Heightmap.Types heightmap = Heightmap.Types.MOTION_BLOCKING;
		int height = getHeight(heightmap, x, z);
		if (heightmap.counts(state) && y >= height) {
			heights.put(column(x, z), y + 1);
		} else if (!heightmap.counts(state) && y == height - 1) {
			BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
			int top = y - 1;
			while (top >= getMinY() && !heightmap.counts(getBlockState(below.set(x, top, z)))) {
				top--;
			}
			heights.put(column(x, z), top + 1);
		}
		return true;
	}

	/** One above the highest block that blocks motion or holds fluid; the lowest y for an empty column. */
	@Override
	public int getHeight(Heightmap.Types type, int x, int z) {
		return heights.computeIfAbsent(column(x, z), key -> terrain.height(x, z));
	}

	/** Walks the ray in small steps and stops in the first block outline it enters. */
	public BlockHitResult clip(ClipContext context) {
		Vec3 from = context.getFrom();
		Vec3 path = context.getTo().subtract(from);
		int steps = Math.max(1, (int) Math.ceil(path.length() * CLIP_STEPS_PER_BLOCK));
		for (int i = 0; i <= steps; i++) {
			Vec3 point = from.add(path.scale(i / (double) steps));
			BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
			if (getBlockState(pos).getShape(this, pos).contains(point.x - pos.getX(), point.y - pos.getY(), point.z - pos.getZ())) {
				return new BlockHitResult(HitResult.Type.BLOCK, pos);
			}
		}
		Vec3 to = context.getTo();
		return new BlockHitResult(HitResult.Type.MISS, BlockPos.containing(to.x, to.y, to.z));
	}

	/** The stand-in host has no audio device: sounds are heard by no one. */
	public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
	}

	/** Host side: every block set since the terrain was generated, with its state now. */
	public Map<BlockPos, BlockState> changes() {
		return Collections.unmodifiableMap(changes);
	}

	public Terrain terrain() {
		return terrain;
	}

	/** Host side: how many times a block was set. */
	public long blockChanges() {
		return blockChanges;
	}

	private static long column(int x, int z) {
		return (long) x << 32 | z & 0xFFFFFFFFL;
	}
}
