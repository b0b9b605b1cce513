// Stand-in for the host (Minecraft): entities that only show something, such as a block.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
	protected Display(Level level) {
		super(level);
	}

	public static class BlockDisplay extends Display {
		private BlockState blockState;

		public BlockDisplay(Level level) {
			super(level);
		}

		public void setBlockState(BlockState blockState) {
			this.blockState = blockState;
		}
	}
}
