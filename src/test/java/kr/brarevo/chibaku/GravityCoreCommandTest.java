/*
 * Runs the gravitycore and gravitycore2 commands the way a player types them, then ticks the world
 * and checks what was queued, placed, refused or restored. Each test works on a fresh world and
 * undoes its cast in the AfterEach step, so no cast carries on into the next test.
 */
package kr.brarevo.chibaku;

import static kr.brarevo.chibaku.Worlds.queued;
import static kr.brarevo.chibaku.Worlds.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The commands' jobs, run as the launcher runs them. */
class GravityCoreCommandTest {
	private static final String NOTHING_TO_UNDO = "gravitycore2: no recent Gravity Core cast to undo.";

	private Launcher game;

	@AfterEach
	void leave() throws CommandSyntaxException {
		Worlds.leave(game);
	}

	@Test
	void theModLoadsFromFabricModJsonAndRegistersItsCommands() throws CommandSyntaxException {
		game = Worlds.generated();
		game.execute("gravitycore2");
		// The first call has no slash and the second has one, so both forms are accepted, and the
		// reply shows that the first undo found nothing either.
		assertEquals(NOTHING_TO_UNDO, game.execute("/gravitycore2"));
	}

	@Test
	void defaultCastPullsTheTerrainIntoASphereAboveTheGround() throws CommandSyntaxException {
		game = Worlds.generated();
		int queued = queued(game.execute("/gravitycore"));
		// The queued count is read from the command's reply, and a default cast moves more than
		// 1000 blocks.
		assertTrue(queued > 1000, "queued " + queued);

		tick(game, 300);
		assertEquals(queued, game.terrainGone());
		// After 300 ticks every block taken from the terrain has been placed above it, with none
		// lost or added.
		assertEquals(queued, game.blocksAboveTerrain());
		int lowestPlaced = game.level.changes().entrySet().stream()
				.filter(change -> !change.getValue().isAir())
				.mapToInt(change -> change.getKey().getY())
				.min().orElseThrow();
		// Only non-air changes count, because taking a block away also records a change, as air,
		// at ground level.
		assertTrue(lowestPlaced > game.player.getY() + 30, "sphere bottom at " + lowestPlaced);
	}

	@Test
	void sizeAndDurationScaleTheCastAndOutOfRangeValuesAreRefused() throws CommandSyntaxException {
		game = Worlds.generated();
		int small = queued(game.execute("gravitycore 50"));
		int large = queued(game.execute("gravitycore 200"));
		int quick = queued(game.execute("gravitycore 100 40"));
		// Size matters more than duration here: size 100 at 40 ticks lies between size 50 and size
		// 200 at the default duration.
		assertTrue(small < quick && quick < large, small + " < " + quick + " < " + large);

		// Only the last cast runs, and its 40 ticks are over long before the default 220.
		tick(game, 70);
		assertEquals(quick, game.blocksAboveTerrain());

		Map<BlockPos, BlockState> before = new HashMap<>(game.level.changes());
		// Duration 40 was accepted above, so 39 is just past the lower edge; 10 and 421 are sizes,
		// and 1801 is a duration.
		for (String refused : List.of("gravitycore 10", "gravitycore 421", "gravitycore 100 39", "gravitycore 100 1801")) {
			assertThrows(CommandSyntaxException.class, () -> game.execute(refused), refused);
		}
		tick(game, 10);
		// The refused lines left the running cast and the world as they were, even after more
		// ticks.
		assertEquals(before, game.level.changes());
	}

	@Test
	void undoCancelsTheCastAndRestoresTheTerrainAsGenerated() throws CommandSyntaxException {
		game = Worlds.generated();
		game.execute("gravitycore");
		tick(game, 120);
		assertTrue(game.terrainGone() > 0 && game.blocksAboveTerrain() > 0);

		assertTrue(game.execute("gravitycore2").startsWith("gravitycore2: restored "));
		// Undo restores everything at once rather than over later ticks.
		assertTrue(game.level.changes().isEmpty());
		tick(game, 200);
		// The ticks add nothing back, so undo also cancelled the rest of the cast.
		assertTrue(game.level.changes().isEmpty());
		assertEquals(NOTHING_TO_UNDO, game.execute("gravitycore2"));
	}

	@Test
	void aCastOverBedrockFindsNothingMovableAndChangesNothing() throws CommandSyntaxException {
		// Only y 0 holds terrain, and all of it is bedrock.
		game = Worlds.flat(0, y -> Blocks.BEDROCK);
		assertEquals("gravitycore: no movable terrain blocks found.", game.execute("gravitycore"));
		tick(game, 20);
		assertTrue(game.level.changes().isEmpty());
	}

	@Test
	void onlyAPlayerWhoIsAnOperatorMayCastOrUndo() throws CommandSyntaxException {
		game = Worlds.generated();
		// The console has no entity, so even permission 4 does not let it cast; its feedback sink
		// fails the test if the command ever replies.
		CommandSourceStack console = new CommandSourceStack(null, 4, message -> fail(message.getString()));
		CommandSourceStack moderator = new CommandSourceStack(game.player, 1, message -> fail(message.getString()));
		for (CommandSourceStack source : List.of(console, moderator)) {
			for (String command : List.of("gravitycore", "gravitycore 200", "gravitycore2")) {
				// Each source is refused before anything runs, since the dispatcher treats a node
				// the source can't use as unknown.
				assertThrows(CommandSyntaxException.class, () -> game.server.getCommandDispatcher().execute(command, source), command);
			}
		}
		tick(game, 20);
		assertTrue(game.level.changes().isEmpty());

		List<String> feedback = new ArrayList<>();
		CommandSourceStack operator = new CommandSourceStack(game.player, Commands.LEVEL_GAMEMASTERS,
				message -> feedback.add(message.getString()));
		game.server.getCommandDispatcher().execute("gravitycore2", operator);
		// The operator gets exactly one message, the nothing-to-undo reply.
		assertEquals(List.of(NOTHING_TO_UNDO), feedback);
	}
}
