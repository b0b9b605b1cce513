// Stand-in for the host (Minecraft): who runs a command, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
	private final ServerPlayer player;
	private final int permissionLevel;
	private final Consumer<Component> feedback;

	/**
	 * The player is null for a source that is no player, such as the server console. The permission level is 0 for
	 * a player who is no operator, up to 4 for the server's owner.
	 */
	public CommandSourceStack(ServerPlayer player, int permissionLevel, Consumer<Component> feedback) {
		this.player = player;
		this.permissionLevel = permissionLevel;
		this.feedback = feedback;
	}

	public boolean hasPermission(int level) {
		return permissionLevel >= level;
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) {
			throw new CommandSyntaxException("A player is required to run this command here");
		}
		return player;
	}

	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
		feedback.accept(message.get());
	}
}
