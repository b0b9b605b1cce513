/*
 * Checks the rules a Gravity Core cast keeps by building a world with Worlds, typing gravitycore
 * commands into the Launcher, ticking it and comparing the level's recorded changes. Each test
 * keeps its Launcher in game so that the AfterEach step can undo the cast and leave the level
 * before the next test starts.
 */
package kr.brarevo.chibaku;

import static kr.brarevo.chibaku.Worlds.queued;
import static kr.brarevo.chibaku.Worlds.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The rules the casts rest on. */
class ChibakuSkillTest {
	private Launcher game;

	@AfterEach
	void leave() throws CommandSyntaxException {
		Worlds.leave(game);
	}

	@Test
	void fluidsCommandBlocksAndBlocksWithBlockEntitiesAreNeverMoved() throws CommandSyntaxException {
		// A chest breaks like any block, so only its block entity keeps it in place.
		Block chest = new Block("chest", Block.Form.SOLID, 2.5F, true);
		for (Block block : List.of(Blocks.WATER, Blocks.COMMAND_BLOCK, chest)) {
			// Every layer from the bottom up to y 63 is the same block, so the only terrain on
			// offer is that one block.
			game = Worlds.flat(63, y -> block);
			// The block's name is the assertion message, so a failure shows which of the three
			// blocks was moved.
			assertEquals("gravitycore: no movable terrain blocks found.", game.execute("gravitycore"), block.toString());
		}
	}

	@Test
	void belowTheSurfaceFallingBlocksAndWhatTheyRestOnStay() throws CommandSyntaxException {
		// Stone up to y 60, with three layers of sand on top at y 61 to 63.
		game = Worlds.flat(63, y -> y > 60 ? Blocks.SAND : Blocks.STONE);
		int queued = queued(game.execute("gravitycore 50"));
		tick(game, 250);
		assertEquals(queued, game.terrainGone());
		// Any change at or below the surface must be on y 63, so the sand at y 61 and 62 and the
		// stone under it all stay in place.
		assertTrue(game.level.changes().keySet().stream().filter(pos -> pos.getY() <= 63).allMatch(pos -> pos.getY() == 63));
	}

	@Test
	void aNewCastReplacesTheUndoOfThePreviousOne() throws CommandSyntaxException {
		game = Worlds.generated();
		game.execute("gravitycore 50");
		tick(game, 250);
		// A copy, so the later comparisons see the state after the first cast whatever changes()
		// holds later.
		Map<BlockPos, BlockState> afterFirst = new HashMap<>(game.level.changes());

		game.execute("gravitycore 50");
		tick(game, 250);
		assertNotEquals(afterFirst, game.level.changes());

		game.execute("gravitycore2");
		// Undo goes back only to the state after the first cast, not to the generated terrain,
		// because the second cast replaced the first cast's undo.
		assertEquals(afterFirst, game.level.changes());
		// A second undo finds nothing, so only the latest cast can be undone.
		assertEquals("gravitycore2: no recent Gravity Core cast to undo.", game.execute("gravitycore2"));
	}

	@Test
	void allPlacementJobsShareOneBudgetOf896BlocksATick() throws CommandSyntaxException {
		game = Worlds.generated();
		// Each extraction tick of this cast queues a placement job larger than the budget.
		int queued = queued(game.execute("gravitycore 200 40"));
		long placed = 0;
		long mostInOneTick = 0;
		for (int i = 0; i < 120; i++) {
			game.tick();
			long now = game.blocksAboveTerrain();
			// The rise in blocks above terrain during this tick is the number of blocks placed in
			// it.
			mostInOneTick = Math.max(mostInOneTick, now - placed);
			placed = now;
		}
		assertEquals(queued, placed);
		// Exactly 896 shows that the budget is reached but never exceeded, even while several
		// placement jobs wait at once.
		assertEquals(896, mostInOneTick);
	}
}
