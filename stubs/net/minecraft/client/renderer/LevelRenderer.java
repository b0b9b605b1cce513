// Stand-in for the host (Minecraft's renderer): the light a block position is drawn with.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LevelRenderer {
	private LevelRenderer() {
	}

	/** Full sky light at or above the column's heightmap, none below; no block in this world gives light. */
	public static int getLightCoords(Level level, BlockPos pos) {
		int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
		return LightCoordsUtil.pack(0, pos.getY() >= height ? 15 : 0);
	}
}
