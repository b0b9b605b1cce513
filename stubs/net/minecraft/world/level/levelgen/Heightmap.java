// Stand-in for the host (Minecraft): the kinds of per-column height a level keeps.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
	private Heightmap() {
	}

	public enum Types {
		MOTION_BLOCKING,
		MOTION_BLOCKING_NO_LEAVES;

		/** Whether a block counts toward the height: it blocks motion or holds fluid. This world grows no leaves, so both types agree. */
		public boolean counts(BlockState state) {
			return state.blocksMotion() || !state.getFluidState().isEmpty();
		}
	}
}
