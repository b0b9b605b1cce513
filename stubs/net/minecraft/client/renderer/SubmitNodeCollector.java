// Stand-in for the host (Minecraft's renderer): collects what one frame draws.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class SubmitNodeCollector {
	/** Each block model submitted, with its transform and light. */
	public final List<BlockModelSubmit> blockModels = new ArrayList<>();

	public record BlockModelSubmit(BlockState model, Matrix4f pose, int light) {
	}
}
