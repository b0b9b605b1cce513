// Stand-in for the host (Minecraft): builds command tree nodes for command sources.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public final class Commands {
	/** The permission level of an operator who may change the world with commands. */
	public static final int LEVEL_GAMEMASTERS = 2;

	private Commands() {
	}

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	/** Which kind of server the commands are registered on: here one that runs beside its own client. */
	public enum CommandSelection {
		INTEGRATED
	}
}
