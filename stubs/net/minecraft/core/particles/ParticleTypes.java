// Stand-in for the host (Minecraft): the particles the mod spawns.
package net.minecraft.core.particles;

/**
 * Unlike Minecraft's, these are plain named records rather than registered particle types.
 */
public final class ParticleTypes {
	public static final ParticleOptions REVERSE_PORTAL = new ParticleOptions("reverse_portal");
	public static final ParticleOptions DUST_PLUME = new ParticleOptions("dust_plume");
	public static final ParticleOptions POOF = new ParticleOptions("poof");
	public static final ParticleOptions CLOUD = new ParticleOptions("cloud");
	public static final ParticleOptions EXPLOSION = new ParticleOptions("explosion");

	private ParticleTypes() {
	}
}
