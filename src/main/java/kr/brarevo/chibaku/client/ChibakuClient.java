/*
 * Connects one ChibakuVisualEffects instance to the client: start payloads from the network begin
 * effects, and end-of-tick and level-render events advance and draw them.
 */
package kr.brarevo.chibaku.client;

import kr.brarevo.chibaku.ChibakuStartPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

public class ChibakuClient implements ClientModInitializer {
	private final ChibakuVisualEffects visualEffects = new ChibakuVisualEffects();

	@Override
	public void onInitializeClient() {
		// The receiver hands start to the client's executor, the thread where the tick and render
		// handlers also use the shared effect lists.
		ClientPlayNetworking.registerGlobalReceiver(
				ChibakuStartPayload.TYPE,
				(payload, context) -> context.client().execute(() -> visualEffects.start(context.client(), payload)));
		ClientTickEvents.END_CLIENT_TICK.register(visualEffects::tick);
		LevelRenderEvents.COLLECT_SUBMITS.register(visualEffects::collectSubmits);
	}
}
