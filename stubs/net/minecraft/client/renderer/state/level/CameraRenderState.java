// Stand-in for the host (Minecraft's renderer): the camera of one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
	public Vec3 pos;
}
