package kr.brarevo.chibaku;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import standin.GeneratedTerrain;
import standin.Launcher;
import standin.Terrain;

/** Worlds for the tests, each joined to the mod as the launcher joins it. */
public final class Worlds {
	private static final long SEED = 7L;
	private static final Pattern QUEUED = Pattern.compile("queued (\\d+) terrain blocks");

	private Worlds() {
	}

	public static Launcher generated() {
		return new Launcher(new ServerLevel(SEED, new GeneratedTerrain(SEED)));
	}

	/** A flat world: up to topY the block each y gets, air above. */
	public static Launcher flat(int topY, IntFunction<Block> layers) {
		return new Launcher(new ServerLevel(SEED, new Terrain() {
			@Override
			public BlockState blockAt(int x, int y, int z) {
				return (y <= topY ? layers.apply(y) : Blocks.AIR).defaultBlockState();
			}

			@Override
			public int height(int x, int z) {
				return topY + 1;
			}
		}));
	}

	public static void tick(Launcher game, int ticks) {
		for (int i = 0; i < ticks; i++) {
			game.tick();
		}
	}

	public static int queued(String feedback) {
		Matcher matcher = QUEUED.matcher(feedback);
		if (!matcher.find()) {
			throw new AssertionError("No blocks queued: " + feedback);
		}
		return Integer.parseInt(matcher.group(1));
	}

	/** Cancels and undoes the player's cast and leaves the level, so nothing runs on into the next test. */
	public static void leave(Launcher game) throws CommandSyntaxException {
		game.execute("gravitycore2");
		game.client.level = null;
		game.client.tick();
	}
}
