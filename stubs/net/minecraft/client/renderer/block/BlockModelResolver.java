// Stand-in for the host (Minecraft's renderer): finds the model a block state is drawn with.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
	public BlockModelResolver(ModelManager modelManager) {
	}

	/** Fills the render state for states drawn as a model and leaves it empty for the rest. */
	public void update(BlockModelRenderState renderState, BlockState state, BlockDisplayContext context) {
		renderState.model = state.getRenderShape() == RenderShape.MODEL ? state : null;
	}
}
