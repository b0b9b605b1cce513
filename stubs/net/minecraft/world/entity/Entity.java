// Stand-in for the host (Minecraft): something with a place and a facing in a level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
	public int tickCount;

	private final Level level;
	private double x;
	private double y;
	private double z;
	private float yRot;
	private float xRot;
	private boolean removed;

	public Entity(Level level) {
		this.level = level;
	}

	public Level level() {
		return level;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Vec3 position() {
		return new Vec3(x, y, z);
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Facing in degrees: yaw 0 looks toward +z. */
	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	/** Pitch in degrees: positive looks down. */
	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	/** The stand-in moves no entity by itself, so there is no gravity to turn off. */
	public void setNoGravity(boolean noGravity) {
	}

	public boolean isRemoved() {
		return removed;
	}

	public void remove(RemovalReason reason) {
		removed = true;
	}

	public enum RemovalReason {
		DISCARDED
	}
}
