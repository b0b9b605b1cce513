// Stand-in for the host (Minecraft): the sounds the mod plays.
package net.minecraft.sounds;

public final class SoundEvents {
	public static final SoundEvent BEACON_ACTIVATE = new SoundEvent("block.beacon.activate");
	public static final SoundEvent WARDEN_SONIC_BOOM = new SoundEvent("entity.warden.sonic_boom");

	private SoundEvents() {
	}
}
