// Stand-in for the host (Minecraft's renderer): the level as one frame sees it.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
	public final CameraRenderState cameraRenderState = new CameraRenderState();
}
