// Stand-in for the host (Fabric API): finds the players near a point.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PlayerLookup {
	private PlayerLookup() {
	}

	public static List<ServerPlayer> around(ServerLevel level, Vec3 pos, double distance) {
		return level.players().stream().filter(player -> player.position().subtract(pos).length() <= distance).toList();
	}
}
