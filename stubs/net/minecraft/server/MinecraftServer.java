// Stand-in for the host (Minecraft): the game's server, reduced to one level, its commands and its tick.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
	private final ServerLevel level;

	/** Builds the command dispatcher, letting every mod register its commands. */
	public MinecraftServer(ServerLevel level) {
		this.level = level;
		CommandRegistrationCallback.EVENT.fire(callback ->
				callback.register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.INTEGRATED));
	}

	public CommandDispatcher<CommandSourceStack> getCommandDispatcher() {
		return dispatcher;
	}

	public void tickServer() {
		level.tick();
		ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.onEndTick(this));
	}
}
