// Stand-in for the host (Minecraft's world generation): the blocks a level starts with.
package standin;

import net.minecraft.world.level.block.state.BlockState;

public interface Terrain {
	BlockState blockAt(int x, int y, int z);

	/** The column's height as generated: one above the highest block that blocks motion or holds fluid. */
	int height(int x, int z);
}
