// Stand-in for the host (Minecraft's world generation): gently rolling ground from a seed, grass and dirt over
// stone over a bedrock floor, sand and water in the hollows below sea level, and tufts of short grass.
package standin;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class GeneratedTerrain implements Terrain {
	private static final int FLOOR_Y = -64;
	private static final int SEA_LEVEL = 62;

	private final long seed;

	public GeneratedTerrain(long seed) {
		this.seed = seed;
	}

	@Override
	public BlockState blockAt(int x, int y, int z) {
		int ground = ground(x, z);
		Block block;
		if (y == FLOOR_Y) {
			block = Blocks.BEDROCK;
		} else if (y > ground) {
			boolean tuft = y == ground + 1 && ground > SEA_LEVEL && unit(x, z, 3) < 0.12;
			block = y <= SEA_LEVEL ? Blocks.WATER : tuft ? Blocks.SHORT_GRASS : Blocks.AIR;
		} else if (y < ground - 3) {
			block = Blocks.STONE;
		} else if (ground <= SEA_LEVEL + 1) {
			block = Blocks.SAND;
		} else {
			block = y == ground ? Blocks.GRASS_BLOCK : Blocks.DIRT;
		}
		return block.defaultBlockState();
	}

	@Override
	public int height(int x, int z) {
		return Math.max(ground(x, z), SEA_LEVEL) + 1;
	}

	/** The y of the column's top solid block: two layers of smooth noise, broad and fine. */
	private int ground(int x, int z) {
		return 59 + (int) Math.round(smoothNoise(x, z, 48.0, 1) * 8.0 + smoothNoise(x, z, 16.0, 2) * 3.0);
	}

	private double smoothNoise(int x, int z, double cellSize, int salt) {
		double cellX = x / cellSize;
		double cellZ = z / cellSize;
		int x0 = (int) Math.floor(cellX);
		int z0 = (int) Math.floor(cellZ);
		double tx = ease(cellX - x0);
		double tz = ease(cellZ - z0);
		double north = unit(x0, z0, salt) + (unit(x0 + 1, z0, salt) - unit(x0, z0, salt)) * tx;
		double south = unit(x0, z0 + 1, salt) + (unit(x0 + 1, z0 + 1, salt) - unit(x0, z0 + 1, salt)) * tx;
		return north + (south - north) * tz;
	}

	private static double ease(double t) {
		return t * t * (3.0 - 2.0 * t);
	}

	/** A value in [0, 1) fixed by the seed, the two coordinates and the salt. */
	private double unit(int a, int b, int salt) {
		long hash = seed + salt * 0x632BE59BD9B4E019L + a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL;
		hash = (hash ^ hash >>> 31) * 0xBF58476D1CE4E5B9L;
		hash = (hash ^ hash >>> 29) * 0x94D049BB133111EBL;
		return (hash >>> 11) * 0x1.0p-53;
	}
}
