// Stand-in for the host (Minecraft's renderer): the damage-flash overlay a model is drawn with.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	public static final int NO_OVERLAY = 0;

	private OverlayTexture() {
	}
}
