// Stand-in for the host (Minecraft): a kind of block, with one state, and the block state id registry.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
	/** setBlock flag: send the change to the clients. */
	public static final int UPDATE_CLIENTS = 2;

	private final String name;
	private final BlockState defaultState;

	/** A negative destroy speed makes the block unbreakable. */
	public Block(String name, Form form, float destroySpeed, boolean hasBlockEntity) {
		this.name = name;
		this.defaultState = new BlockState(this, form, destroySpeed, hasBlockEntity);
	}

	public BlockState defaultBlockState() {
		return defaultState;
	}

	public static int getId(BlockState state) {
		return Blocks.STATES.indexOf(state);
	}

	/** Unknown ids read as air. */
	public static BlockState stateById(int id) {
		return id >= 0 && id < Blocks.STATES.size() ? Blocks.STATES.get(id) : Blocks.AIR.defaultBlockState();
	}

	@Override
	public String toString() {
		return name;
	}

	/** What a block is made of: its outline and how it is drawn follow from that. */
	public enum Form {
		AIR(VoxelShape.EMPTY, RenderShape.INVISIBLE),
		SOLID(VoxelShape.BLOCK, RenderShape.MODEL),
		FLUID(VoxelShape.EMPTY, RenderShape.INVISIBLE),
		PLANT(new VoxelShape(0.125, 0, 0.125, 0.875, 0.8125, 0.875), RenderShape.MODEL);

		public final VoxelShape shape;
		public final RenderShape renderShape;

		Form(VoxelShape shape, RenderShape renderShape) {
			this.shape = shape;
			this.renderShape = renderShape;
		}
	}
}
