// Stand-in for the host (Minecraft's renderer): a block model ready to draw; empty until a resolver fills it.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class BlockModelRenderState {
	/** The block whose model this is; the stand-in draws the state itself. */
	BlockState model;

	public boolean isEmpty() {
		return model == null;
	}

	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
		collector.blockModels.add(new SubmitNodeCollector.BlockModelSubmit(model, new Matrix4f(poseStack.last()), light));
	}
}
