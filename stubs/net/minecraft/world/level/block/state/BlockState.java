// Stand-in for the host (Minecraft): a block as it stands in the world, answering as the game does for it.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
	private final Block block;
	private final Block.Form form;
	private final float destroySpeed;
	private final boolean hasBlockEntity;

	public BlockState(Block block, Block.Form form, float destroySpeed, boolean hasBlockEntity) {
		this.block = block;
		this.form = form;
		this.destroySpeed = destroySpeed;
		this.hasBlockEntity = hasBlockEntity;
	}

	public Block getBlock() {
		return block;
	}

	public boolean is(Block other) {
		return block == other;
	}

	public boolean isAir() {
		return form == Block.Form.AIR;
	}

	/** Air, fluids and plants give way to a block placed into them. */
	public boolean canBeReplaced() {
		return form != Block.Form.SOLID;
	}

	public boolean blocksMotion() {
		return form == Block.Form.SOLID;
	}

	public FluidState getFluidState() {
		return form == Block.Form.FLUID ? FluidState.WATER : FluidState.EMPTY;
	}

	public boolean hasBlockEntity() {
		return hasBlockEntity;
	}

	public VoxelShape getShape(Level level, BlockPos pos) {
		return form.shape;
	}

	public float getDestroySpeed(Level level, BlockPos pos) {
		return destroySpeed;
	}

	public RenderShape getRenderShape() {
		return form.renderShape;
	}

	@Override
	public String toString() {
		return block.toString();
	}
}
