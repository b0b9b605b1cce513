// Stand-in for the host (Brigadier): a command line that can't run, with the reason shown to the player.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
