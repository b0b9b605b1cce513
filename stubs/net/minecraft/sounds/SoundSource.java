// Stand-in for the host (Minecraft): the volume slider a sound falls under.
package net.minecraft.sounds;

public enum SoundSource {
	PLAYERS
}
