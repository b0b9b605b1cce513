// Stand-in for the host (Fabric API): the codec each clientbound payload type is encoded and decoded with.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
	private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry();

	private final Map<CustomPacketPayload.Type<?>, StreamCodec<RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();

	private PayloadTypeRegistry() {
	}

	public static PayloadTypeRegistry clientboundPlay() {
		return CLIENTBOUND_PLAY;
	}

	public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
		codecs.put(type, codec);
	}

	/** Host side: the codec registered for the type; an unregistered type is an error. */
	@SuppressWarnings("unchecked")
	public StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(CustomPacketPayload.Type<?> type) {
		StreamCodec<RegistryFriendlyByteBuf, ?> codec = codecs.get(type);
		if (codec == null) {
			throw new IllegalArgumentException("Payload type " + type.id() + " is not registered");
		}
		return (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec;
	}
}
