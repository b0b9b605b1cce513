// Stand-in for the host (Minecraft's renderer): the loaded block models; the stand-in draws block states as they are.
package net.minecraft.client.resources.model;

public class ModelManager {
}
