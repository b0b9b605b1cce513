// Stand-in for the host (Brigadier): a node of a command tree, with its children and the command it runs.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
	private Command<S> command;

	public T then(ArgumentBuilder<S, ?> argument) {
		children.add(argument);
		return getThis();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public Command<S> getCommand() {
		return command;
	}

	/** The child that takes the next word, after it has stored what it parsed. */
	public ArgumentBuilder<S, ?> child(String word, Map<String, Object> arguments) throws CommandSyntaxException {
		for (ArgumentBuilder<S, ?> child : children) {
			if (child.accept(word, arguments)) {
				return child;
			}
		}
		throw new CommandSyntaxException("Incorrect argument for command: " + word);
	}

	protected abstract boolean accept(String word, Map<String, Object> arguments) throws CommandSyntaxException;

	protected abstract T getThis();
}
