// Stand-in for the host (Fabric API): hands the payloads that reach the client to their receivers.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
	private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<CustomPacketPayload>> RECEIVERS = new HashMap<>();

	private ClientPlayNetworking() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type, (PlayPayloadHandler<CustomPacketPayload>) handler) == null;
	}

	/** Host side: decodes the bytes the server sent with the registered codec and hands the payload to its receiver. */
	public static void receive(Minecraft client, CustomPacketPayload.Type<?> type, ByteBuf bytes) {
		CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().codec(type).decode(new RegistryFriendlyByteBuf(bytes));
		PlayPayloadHandler<CustomPacketPayload> receiver = RECEIVERS.get(type);
		if (receiver != null) {
			receiver.receive(payload, new Context(client));
		}
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public record Context(Minecraft client) {
	}
}
