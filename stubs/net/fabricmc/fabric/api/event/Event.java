// Stand-in for the host (Fabric API): an event holder. Mods register listeners; the host fires them all.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();

	public void register(T listener) {
		listeners.add(listener);
	}

	/** Host side: calls every listener, in the order they were registered. */
	public void fire(Consumer<? super T> call) {
		listeners.forEach(call);
	}
}
