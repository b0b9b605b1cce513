// Stand-in for the host (Minecraft): the client's view of the server's world; records what the client shows.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel extends Level {
	/** The entities in the level, held until they are removed. */
	public final List<Entity> entities = new ArrayList<>();
	/** Every particle spawned, in order. */
	public final List<ParticleOptions> particles = new ArrayList<>();
	/** Every sound played, in order. */
	public final List<SoundEvent> sounds = new ArrayList<>();

	private final Level world;

	/** Blocks and game time follow the given world, as the server keeps its clients in step. */
	public ClientLevel(Level world) {
		this.world = world;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return world.getBlockState(pos);
	}

	@Override
	public int getHeight(Heightmap.Types type, int x, int z) {
		return world.getHeight(type, x, z);
	}

	@Override
	public long getGameTime() {
		return world.getGameTime();
	}

	public void addEntity(Entity entity) {
		entities.add(entity);
	}

	public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
		particles.add(particle);
	}

	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
		sounds.add(sound);
	}
}
