/*
 * Checks what the client shows of a cast: the payload reaching the client, display entities for
 * the lower styles, batched block models drawn each frame, sounds and particles, and the packet
 * codec. Payloads go through ServerPlayNetworking to the player, and each game.tick lets the
 * client pick them up and update its effects. Some tests sleep between ticks because block
 * movement follows the wall clock.
 */
package kr.brarevo.chibaku.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import kr.brarevo.chibaku.ChibakuFragment;
import kr.brarevo.chibaku.ChibakuStartPayload;
import kr.brarevo.chibaku.Worlds;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** What the client shows of a cast, run as the launcher runs it. */
class ChibakuClientTest {
	private static final int STONE = Block.getId(Blocks.STONE.defaultBlockState());

	private Launcher game;

	@AfterEach
	void leave() throws CommandSyntaxException {
		// The codec test never builds a world, so game can still be null here.
		if (game != null) {
			Worlds.leave(game);
		}
	}

	@Test
	void aCastReachesTheClientAndItsBlocksFlyUpToTheSphere() throws Exception {
		game = Worlds.generated();
		game.execute("gravitycore 50 40");
		double ground = game.player.getY();
		List<Double> frameHeights = new ArrayList<>();
		int lastFrameModels = -1;
		long next = System.nanoTime();
		// Block movement follows the wall clock, so the ticks come 20 a second as in the game.
		for (int tick = 0; tick < 80; tick++) {
			// The server ticks before the client so that payloads sent this tick reach the client
			// in the same loop step.
			game.server.tickServer();
			game.client.tick();
			Vec3 camera = game.player.getEyePosition();
			SubmitNodeCollector frame = game.client.renderFrame(camera);
			lastFrameModels = frame.blockModels.size();
			if (lastFrameModels > 0) {
				frameHeights.add(frame.blockModels.stream()
						.mapToDouble(model -> model.pose().transformPosition(new Vector3f(0.5F, 0.5F, 0.5F)).y + camera.y)
						.average().orElseThrow());
			}
			next += 50_000_000L;
			// The sleep waits until the next 50 ms deadline; if a step overran, it is zero, and
			// the fixed deadlines let later steps catch up.
			Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
		}

		// A single cast arrives as more than one payload.
		assertTrue(game.payloadsReceived > 1, "payloads " + game.payloadsReceived);
		ClientLevel level = game.client.level;
		assertEquals(List.of(SoundEvents.BEACON_ACTIVATE), level.sounds);
		assertTrue(level.particles.containsAll(List.of(ParticleTypes.DUST_PLUME, ParticleTypes.CLOUD, ParticleTypes.REVERSE_PORTAL)));
		// The first drawn frame sits within 10 blocks of the ground, where the blocks start out.
		assertTrue(frameHeights.get(0) < ground + 10, "first frame at " + frameHeights.get(0));
		assertTrue(frameHeights.stream().anyMatch(height -> height > ground + 40), "frames at " + frameHeights);
		// By tick 80 the 40-tick cast is over and the last frame draws no blocks.
		assertEquals(0, lastFrameModels);
	}

	@Test
	void stylesBelowFourFlyDisplayEntitiesTowardTheirTargetsAndDiscardThem() throws Exception {
		game = Worlds.generated();
		Vec3 core = game.player.position().add(0, 40, 0);
		// Eight fragments that arrive over 20 ticks.
		List<ChibakuFragment> fragments = fragments(8, 20);
		send(core, 2, 1, fragments);
		game.tick();
		List<Entity> displays = List.copyOf(game.client.level.entities);
		// Style 2 makes one display entity for each fragment.
		assertEquals(fragments.size(), displays.size());
		double startDistance = distanceToTargets(displays, core, fragments);

		for (int tick = 0; tick < 10; tick++) {
			Thread.sleep(50);
			game.tick();
		}
		// Ten real 50 ms ticks have passed, half the 20-tick flight, so the total distance to the
		// targets must have at least halved.
		assertTrue(distanceToTargets(displays, core, fragments) < startDistance / 2);

		Worlds.tick(game, 60);
		assertTrue(displays.stream().allMatch(Entity::isRemoved));
		assertTrue(game.client.level.entities.isEmpty());
	}

	@Test
	void anOpeningPayloadClearsRunningEffectsAndLeavingTheLevelDropsThemAll() {
		game = Worlds.generated();
		Vec3 core = game.player.position().add(0, 40, 0);
		send(core, 2, 1, fragments(4, 200));
		// A payload with sound cue 0 adds to the running effects instead of clearing them, so all
		// eight displays exist.
		send(core, 2, 0, fragments(4, 200));
		game.tick();
		List<Entity> earlier = List.copyOf(game.client.level.entities);
		assertEquals(8, earlier.size());

		send(core, 2, 1, fragments(4, 200));
		// The cue-1 payload cleared the earlier eight, and the style 4 payload after it is drawn
		// as block models rather than entities: four entities plus four models.
		send(core, 4, 0, fragments(4, 200));
		game.tick();
		assertTrue(earlier.stream().allMatch(Entity::isRemoved));
		List<Entity> latest = List.copyOf(game.client.level.entities);
		assertEquals(4, latest.size());
		assertEquals(4, game.mostModelsInFrame);

		ClientLevel level = game.client.level;
		game.client.level = null;
		// A client tick with no level drops every effect.
		game.client.tick();
		assertTrue(latest.stream().allMatch(Entity::isRemoved));
		game.client.level = level;
		// With the level back, nothing is drawn, so the dropped effects were not kept to be shown
		// again.
		assertEquals(0, game.client.renderFrame(game.player.getEyePosition()).blockModels.size());
	}

	@Test
	void theCodecCapsFragmentsAt4096AndStillConsumesTheWholePacket() {
		ChibakuStartPayload payload = new ChibakuStartPayload(1.5, 70.0, -2.5, 100, 3, 42, 4, 1, fragments(5000, 30));
		ByteBuf bytes = Unpooled.buffer();
		ChibakuStartPayload.CODEC.encode(new RegistryFriendlyByteBuf(bytes), payload);
		ChibakuStartPayload decoded = ChibakuStartPayload.CODEC.decode(new RegistryFriendlyByteBuf(bytes));
		// 5000 fragments go in, and only the first 4096 come back.
		assertEquals(new ChibakuStartPayload(1.5, 70.0, -2.5, 100, 3, 42, 4, 1, payload.fragments().subList(0, 4096)), decoded);

		// A packet that claims more fragments than the cap: the rest are read past, not kept.
		bytes.clear();
		ChibakuStartPayload.CODEC.encode(new RegistryFriendlyByteBuf(bytes), payload);
		// The count is the int after the three doubles and five ints of the header; it is raised
		// from the 4096 the encoder wrote to 5000.
		bytes.setInt(3 * Double.BYTES + 5 * Integer.BYTES, 5000);
		// 904 zeroed fragments of ten ints each make the packet really carry 5000 fragments.
		bytes.writeZero(904 * 10 * Integer.BYTES);
		decoded = ChibakuStartPayload.CODEC.decode(new RegistryFriendlyByteBuf(bytes));
		assertEquals(4096, decoded.fragments().size());
		// Decoding read past the 904 fragments beyond the cap, so none of the packet's bytes are
		// left unread.
		assertFalse(bytes.isReadable());
	}

	@Test
	void batchedEffectsHoldAtMost14000ActiveBlocks() {
		game = Worlds.generated();
		Vec3 core = game.player.position().add(0, 40, 0);
		for (int i = 0; i < 5; i++) {
			// Only the first payload clears earlier effects, so five batches of 4096, 20480 blocks
			// in all, compete for the 14000 active blocks.
			send(core, 4, i == 0 ? 1 : 0, fragments(4096, 100));
		}
		game.tick();
		assertTrue(game.mostModelsInFrame > 13_000 && game.mostModelsInFrame <= 14_000, "drawn " + game.mostModelsInFrame);
	}

	private void send(Vec3 core, int visualStyle, int soundCue, List<ChibakuFragment> fragments) {
		ServerPlayNetworking.send(game.player, new ChibakuStartPayload(core.x, core.y, core.z, 40, 0, 17, visualStyle, soundCue, fragments));
	}

	/** Stone fragments in a row along x from the player's feet, each bound for a place a little above the core. */
	private static List<ChibakuFragment> fragments(int count, int arrivalTicks) {
		List<ChibakuFragment> fragments = new ArrayList<>(count);
		// 64 fragments to a row along x, from -32 to 31; each further row is one step along z, so
		// fragment 70 starts at x -26, z 1.
		for (int i = 0; i < count; i++) {
			fragments.add(new ChibakuFragment(STONE, i % 64 - 32, 64, i / 64, i % 5 - 2, i % 3, i % 7 - 3, i * 7349, 0, arrivalTicks));
		}
		return fragments;
	}

	private static double distanceToTargets(List<Entity> displays, Vec3 core, List<ChibakuFragment> fragments) {
		double total = 0;
		for (int i = 0; i < displays.size(); i++) {
			ChibakuFragment fragment = fragments.get(i);
			Vec3 target = core.add(fragment.targetOffsetX(), fragment.targetOffsetY(), fragment.targetOffsetZ());
			total += displays.get(i).position().subtract(target).length();
		}
		// The sum of every display's distance to its fragment's target, with displays and
		// fragments matched by index.
		return total;
	}
}
