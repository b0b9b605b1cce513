// Stand-in for the host (Minecraft): the packet buffer payload codecs read and write, over a Netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf {
	private final ByteBuf source;

	public RegistryFriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	public int readInt() {
		return source.readInt();
	}

	public double readDouble() {
		return source.readDouble();
	}

	public void writeInt(int value) {
		source.writeInt(value);
	}

	public void writeDouble(double value) {
		source.writeDouble(value);
	}
}
