// Stand-in for the host (Minecraft's renderer): where a block model is shown; the stand-in draws all alike.
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
	private BlockDisplayContext() {
	}

	public static BlockDisplayContext create() {
		return new BlockDisplayContext();
	}
}
