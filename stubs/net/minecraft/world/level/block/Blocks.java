// Stand-in for the host (Minecraft): the blocks of this world, registered in id order (air is 0).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block.Form;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
	/**
	 * Ids are indices in this list, with one state per block in registration order; Minecraft
	 * numbers every state of every block through its own registry.
	 */
	static final List<BlockState> STATES = new ArrayList<>();

	public static final Block AIR = register(new Block("air", Form.AIR, 0.0F, false));
	public static final Block STONE = register(new Block("stone", Form.SOLID, 1.5F, false));
	public static final Block GRASS_BLOCK = register(new Block("grass_block", Form.SOLID, 0.6F, false));
	public static final Block DIRT = register(new Block("dirt", Form.SOLID, 0.5F, false));
	public static final Block SAND = register(new FallingBlock("sand", 0.5F));
	public static final Block WATER = register(new Block("water", Form.FLUID, 100.0F, false));
	public static final Block SHORT_GRASS = register(new Block("short_grass", Form.PLANT, 0.0F, false));
	public static final Block BEDROCK = register(new Block("bedrock", Form.SOLID, -1.0F, false));
	public static final Block COMMAND_BLOCK = register(new Block("command_block", Form.SOLID, -1.0F, true));
	public static final Block CHAIN_COMMAND_BLOCK = register(new Block("chain_command_block", Form.SOLID, -1.0F, true));
	public static final Block REPEATING_COMMAND_BLOCK = register(new Block("repeating_command_block", Form.SOLID, -1.0F, true));
	public static final Block STRUCTURE_BLOCK = register(new Block("structure_block", Form.SOLID, -1.0F, true));
	public static final Block JIGSAW = register(new Block("jigsaw", Form.SOLID, -1.0F, true));

	private Blocks() {
	}

	private static Block register(Block block) {
		STATES.add(block.defaultBlockState());
		return block;
	}
}
