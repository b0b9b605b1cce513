// Stand-in for the host (Minecraft): a block that falls when nothing holds it up, such as sand.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
	public FallingBlock(String name, float destroySpeed) {
		super(name, Form.SOLID, destroySpeed, false);
	}
}
