// Stand-in for the host (Minecraft): why an entity was made.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
	TRIGGERED
}
