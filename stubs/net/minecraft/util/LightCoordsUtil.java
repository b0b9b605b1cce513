// Stand-in for the host (Minecraft): block light and sky light (0 to 15 each) packed in one int.
package net.minecraft.util;

public final class LightCoordsUtil {
	private LightCoordsUtil() {
	}

	public static int pack(int blockLight, int skyLight) {
		return blockLight << 4 | skyLight << 20;
	}

	/** The brighter of each part. */
	public static int max(int first, int second) {
		return pack(Math.max(first >>> 4 & 15, second >>> 4 & 15), Math.max(first >>> 20 & 15, second >>> 20 & 15));
	}
}
