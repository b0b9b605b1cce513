// Stand-in for the host (Brigadier): holds the registered command trees and runs typed command lines.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
	private final Map<String, LiteralArgumentBuilder<S>> roots = new HashMap<>();

	public void register(LiteralArgumentBuilder<S> command) {
		roots.put(command.getLiteral(), command);
	}

	/** Parses the line word by word down the tree and runs the command of the node it ends on. */
	public int execute(String input, S source) throws CommandSyntaxException {
		String[] words = input.strip().split(" +");
		ArgumentBuilder<S, ?> node = roots.get(words[0]);
		if (node == null || !node.canUse(source)) {
			throw new CommandSyntaxException("Unknown command: " + words[0]);
		}

		Map<String, Object> arguments = new HashMap<>();
		for (int i = 1; i < words.length; i++) {
			node = node.child(words[i], arguments);
			if (!node.canUse(source)) {
				throw new CommandSyntaxException("Incorrect argument for command: " + words[i]);
			}
		}
		if (node.getCommand() == null) {
			throw new CommandSyntaxException("Unknown or incomplete command: " + input.strip());
		}
		return node.getCommand().run(new CommandContext<>(source, arguments));
	}
}
