// Stand-in for the host (Minecraft): a player on the server, and the way to that player's client.
package net.minecraft.server.level;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Entity {
	private static final double EYE_HEIGHT = 1.62;

	/** Where the payloads for this player's client go, each as its type and encoded bytes. */
	public BiConsumer<CustomPacketPayload.Type<?>, ByteBuf> connection = (type, bytes) -> {
	};
	/** Where this player's overlay messages go. */
	public Consumer<Component> overlay = message -> {
	};

	private final UUID uuid;

	public ServerPlayer(ServerLevel level, UUID uuid) {
		super(level);
		this.uuid = uuid;
	}

	@Override
	public ServerLevel level() {
		return (ServerLevel) super.level();
	}

	public UUID getUUID() {
		return uuid;
	}

	public Vec3 getEyePosition() {
		return position().add(0, EYE_HEIGHT, 0);
	}

	/** The unit vector the player looks along, from its pitch and yaw. */
	public Vec3 getLookAngle() {
		double pitch = Math.toRadians(getXRot());
		double yaw = Math.toRadians(getYRot());
		return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	public void sendOverlayMessage(Component message) {
		overlay.accept(message);
	}
}
