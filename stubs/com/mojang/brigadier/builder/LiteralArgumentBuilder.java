// Stand-in for the host (Brigadier): a node that matches one fixed word.
package com.mojang.brigadier.builder;

import java.util.Map;

/**
 * Unlike Brigadier's, this builder has no build(), so the builder itself serves as the tree node
 * that the dispatcher walks.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
	private final String literal;

	private LiteralArgumentBuilder(String literal) {
		this.literal = literal;
	}

	public static <S> LiteralArgumentBuilder<S> literal(String name) {
		return new LiteralArgumentBuilder<>(name);
	}

	public String getLiteral() {
		return literal;
	}

	@Override
	protected boolean accept(String word, Map<String, Object> arguments) {
		return literal.equals(word);
	}

	@Override
	protected LiteralArgumentBuilder<S> getThis() {
		return this;
	}
}
