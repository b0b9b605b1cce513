// Stand-in for the host (Minecraft): what the server's and the client's view of a world both answer.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Level {
	public abstract BlockState getBlockState(BlockPos pos);

	public abstract int getHeight(Heightmap.Types type, int x, int z);

	public abstract long getGameTime();

	/** The lowest buildable y. */
	public int getMinY() {
		return -64;
	}

	/** The highest buildable y. */
	public int getMaxY() {
		return 319;
	}
}
