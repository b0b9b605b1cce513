// Stand-in for the host (Minecraft): the registries a command tree may look things up in; this world needs none.
package net.minecraft.commands;

public final class CommandBuildContext {
}
