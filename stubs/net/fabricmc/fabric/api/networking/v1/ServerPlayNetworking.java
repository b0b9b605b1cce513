// Stand-in for the host (Fabric API): sends a payload to one player's client as encoded bytes.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
	private ServerPlayNetworking() {
	}

	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		ByteBuf bytes = Unpooled.buffer();
		PayloadTypeRegistry.clientboundPlay().codec(payload.type()).encode(new RegistryFriendlyByteBuf(bytes), payload);
		player.connection.accept(payload.type(), bytes);
	}
}
