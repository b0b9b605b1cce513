// Stand-in for the host (the game's launcher): loads the mods named in fabric.mod.json, builds a world with one
// player and that player's client, then runs each line of standard input as a chat command the player typed.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Launcher {
	private static final long SEED = 20260801L;
	private static final long TICK_NANOS = 50_000_000L;
	/** A command's work is done once this many ticks pass with no block set and nothing shown. */
	private static final int QUIET_TICKS = 40;
	/** Room for the longest cast: 1800 ticks, then up to 300000 blocks placed 896 a tick. */
	private static final int MAX_TICKS = 2400;
	private static boolean modsLoaded;

	public final ServerLevel level;
	public final MinecraftServer server;
	public final ServerPlayer player;
	public final Minecraft client = new Minecraft();
	public int payloadsReceived;
	public int mostModelsInFrame;

	/** A server on the level, with one player standing at 0, 0 and looking at the ground ahead, and its client. */
	public Launcher(ServerLevel level) {
		loadMods();
		this.level = level;
		server = new MinecraftServer(level);
		player = new ServerPlayer(level, UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(UTF_8)));
		player.setPos(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
		player.setXRot(10.0F);
		level.players().add(player);
		client.level = new ClientLevel(level);
		player.connection = (type, bytes) -> {
			payloadsReceived++;
			ClientPlayNetworking.receive(client, type, bytes);
		};
	}

	/** Creates and calls each entrypoint fabric.mod.json names, main then client; once a JVM, as the game does. */
	public static synchronized void loadMods() {
		if (modsLoaded) {
			return;
		}
		modsLoaded = true;
		try (Reader reader = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), UTF_8)) {
			JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
			for (JsonElement name : entrypoints.getAsJsonArray("main")) {
				((ModInitializer) create(name)).onInitialize();
			}
			for (JsonElement name : entrypoints.getAsJsonArray("client")) {
				((ClientModInitializer) create(name)).onInitializeClient();
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot load the mod named in fabric.mod.json", e);
		}
	}

	private static Object create(JsonElement className) throws ReflectiveOperationException {
		return Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
	}

	/** Runs a chat line (the slash is optional) as the player, an operator of level 4; returns the feedback. */
	public String execute(String line) throws CommandSyntaxException {
		String command = line.strip();
		StringJoiner feedback = new StringJoiner("\n");
		server.getCommandDispatcher().execute(command.startsWith("/") ? command.substring(1) : command,
				new CommandSourceStack(player, 4, message -> feedback.add(message.getString())));
		return feedback.toString();
	}

	/** One server tick, the client's tick and one frame; true when a block was set or the client showed anything. */
	public boolean tick() {
		long blockChanges = level.blockChanges();
		int particles = client.level.particles.size();
		server.tickServer();
		client.tick();
		int models = client.renderFrame(player.getEyePosition()).blockModels.size();
		mostModelsInFrame = Math.max(mostModelsInFrame, models);
		return models > 0 || blockChanges != level.blockChanges() || particles != client.level.particles.size()
				|| !client.level.entities.isEmpty();
	}

	public long terrainGone() {
		return countChanged((generated, now) -> !generated.isAir() && now.isAir());
	}

	public long blocksAboveTerrain() {
		return countChanged((generated, now) -> generated.isAir() && !now.isAir());
	}

	private long countChanged(BiPredicate<BlockState, BlockState> generatedAndNow) {
		return level.changes().entrySet().stream().filter(change -> {
			BlockPos pos = change.getKey();
			return generatedAndNow.test(level.terrain().blockAt(pos.getX(), pos.getY(), pos.getZ()), change.getValue());
		}).count();
	}

	/** Ticks in real time, 20 a second as the game does, until the command's work is done. */
	private void tickUntilQuiet() throws InterruptedException {
		long next = System.nanoTime();
		for (int ticks = 0, quiet = 0; ticks < MAX_TICKS && quiet < QUIET_TICKS; ticks++) {
			quiet = tick() ? 0 : quiet + 1;
			next += TICK_NANOS;
			long wait = next - System.nanoTime();
			if (wait > 0) {
				Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		Launcher game = new Launcher(new ServerLevel(SEED, new GeneratedTerrain(SEED)));
		PrintStream out = System.out;
		game.player.overlay = message -> out.println("[overlay] " + message.getString());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.isBlank()) {
				continue;
			}
			out.println("> " + line.strip());
			int payloads = game.payloadsReceived;
			int particles = game.client.level.particles.size();
			game.mostModelsInFrame = 0;
			try {
				out.println(game.execute(line));
			} catch (CommandSyntaxException e) {
				out.println("Error: " + e.getMessage());
			}
			game.tickUntilQuiet();
			out.printf("client: %d payloads received, at most %d block models in one frame, %d particles spawned%n",
					game.payloadsReceived - payloads, game.mostModelsInFrame, game.client.level.particles.size() - particles);
			out.printf("world: %d terrain blocks gone, %d blocks above the terrain%n", game.terrainGone(), game.blocksAboveTerrain());
		}
	}
}
