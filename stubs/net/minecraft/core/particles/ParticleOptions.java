// Stand-in for the host (Minecraft): a kind of particle, by name.
package net.minecraft.core.particles;

public record ParticleOptions(String name) {
}
