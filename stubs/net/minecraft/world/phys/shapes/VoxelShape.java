// Stand-in for the host (Minecraft): a block's outline, one box in the block's own 0..1 space.
package net.minecraft.world.phys.shapes;

public record VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
	public static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);
	public static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);

	public boolean isEmpty() {
		return minX >= maxX || minY >= maxY || minZ >= maxZ;
	}

	/** Whether a point, given relative to the block's lowest corner, lies inside. */
	public boolean contains(double x, double y, double z) {
		return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
	}
}
